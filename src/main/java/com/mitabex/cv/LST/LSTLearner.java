/*
 * Learns a template of active bases from a set of filtered training images restricted to a window
 * of the bounding box. The intended call order is maxPooling, then binChain, then lstLearn.
 * maxPooling stores each image's local maximum for every orientation and every second pixel, and
 * sums these across images. binChain sorts the positive sums into bins held as doubly linked
 * lists. lstLearn then repeatedly takes the strongest entry from the top bin, inhibits correlated
 * responses in every image, re-pools and re-bins the neighbourhood, and adds the entry as an
 * active base until the gain stops exceeding minGain.
 */
package com.mitabex.cv.LST;

import com.mitabex.cv.LST.HoG.HoGOperator;
import com.mitabex.cv.filter.FilterOperator;

import java.io.IOException;
import java.util.ArrayList;

public class LSTLearner {
	
	/**
	 * store the filtered images in advance
	 */
	public FilteredImages filteredImages=null;
	
	/**
	 * the list storing the active basis
	 */
	ArrayList<ActiveBase> basis = new ArrayList<ActiveBase>();
	
	/**
	 * Threshold on the per-base gain; learning stops after the first base whose gain is not above
	 * it.
	 */
	double minGain = 0;
	
	/**
	 * Built only at the end of lstLearn, so it stays null before that method runs.
	 */
	LSTemplate lst=null;
	
	/**
	 * Window bounds in image coordinates: the bounding-box offset from Configurations plus the
	 * window bounds given relative to the box.
	 */
	int topInImg;
	
	int leftInImg;
	
	int bottomInImg;
	
	int rightInImg;
	
	/**
	 * Window bounds relative to the bounding box, as passed in; copied into the learned template.
	 */
	int topInBBox;
	
	int leftInBBox;
	
	int bottomInBBox;
	
	int rightInBBox;
	
	/**
	 * Number of bins used by binChain; binsize is 6.0/binnum, so bins cover mean pooled responses
	 * from 0 to 6, and anything above lands in the last bin.
	 */
	int binnum;
	
	double binsize;
	
	/**
	 * Filter half size; inhibit touches a square reaching 2*halfSize around the selected response.
	 */
	int halfSize = 0;
	
	/**
	 * Tables of length M indexed together: e holds mean-response levels searched in ascending
	 * order, and lam and lz give the values interpolated at a given level.
	 */
	double lam[] = null;
	
	double e[]  = null;
	
	double lz[] = null;
	
	int M = 0;
	
	/**
	 * the number of images of training
	 */
	int images = 0;
	
	
	/**
	 * E<sub>i,o</sub>(<b>x</b>)=E(<b>x</b>, &theta;<sub>o</sub>)\dia L(<b>x</b>)*{@link #maxPooled}
	 */
	double maxPooled[][][][] = null;
	
	/**
	 * <b><a href="LSTLearner.html#deltaF">&Delta;</a><sub>i,o,0</sub><sup>x</sup><b>(<b>x</b>)</b></b>={@link #corresX}
	 */
	int corresX[][][][] = null;
	
	/**
	 * <b><a href="LSTLearner.html#deltaF">&Delta;</a><sub>i,o,0</sub><sup>y</sup><b>(<b>x</b>)</b></b>={@link #corresY}
	 */
	int corresY[][][][] = null;
	
	/**
	 * <b><a href="LSTLearner.html#deltaF">&Delta;</a><sub>i,o,0</sub><sup>&theta;</sup><b>(<b>x</b>)</b></b>={@link #corresOri}
	 */
	int corresOri[][][][] = null;
	
	/**
	 * <b><a href="LSTLearner.html">f</a><sub>o</sub>(x)</b>=E<sub>o</sub>(x)=<b><a href="FilteredImages.html">&sum;</a><sub>i</sub>I(x);=&sum;{@link #maxPooled}</b>
	 */
	double sumPooled[][][] = null;
	
	/**
	 * Head of each bin's chain; an x equal to the window width marks an empty bin.
	 */
	int headX[]=null;
	
	int headY[]=null;
	
	int headOri[]=null;
	
	/**
	 * Backward links of the bin chains, indexed [orientation][y][x]; -1 marks the head of a chain.
	 */
	int prevX[][][]=null;
	
	int prevY[][][]=null;
	
	int prevOri[][][]=null;
	
	/**
	 * Forward links of the bin chains; the triple (width, height, 16) marks the end of a chain.
	 */
	int nextX[][][]=null;
	
	int nextY[][][]=null;
	
	int nextOri[][][]=null;
	
	/**
	 * Bin currently holding each pooled entry, or -1 when its sum is not positive.
	 */
	int binPos[][][]=null;
	
	/**
	 * Highest bin that is not empty, or -1 once every bin is empty.
	 */
	int topbin=0;
	
	public LSTemplate getLST() {
		return lst;
	}
	
	
	/**
	 * One normalised histogram per active base, filled by the no-argument learnCellHoG.
	 */
	double[][] hogs=null;
	
	int cellHogLength=9;
	
	/**
	 * used to calculate the cell hog vector
	 */
	private double[] learnCellHoG(int mx,int my,int mori) {
		// Accumulates a HoG of cellHogLength bins around the matched position in every training
		// image, using corresX/corresY for orientation mori. It then divides by the total over all
		// images and bins, so the result sums to 1.
		System.out.printf("\nlearn hog at:%d,%d",mx,my);
		double[] hog=new double[cellHogLength];
		double sum=0;
		for(int i=0;i<filteredImages.getImageNum();i++){
			int x=corresX[i][mori][my][mx];
			int y=corresY[i][mori][my][mx];
			double[] hogTemp=HoGOperator.calHoG(x, y, halfSize, halfSize, cellHogLength,filteredImages.getUnfilteredImage(i));
			for(int j=0;j<cellHogLength;j++) {
				hog[j]+=hogTemp[j];
				sum+=hogTemp[j];
			}
		}
		System.out.println();
		System.out.printf("%d:",mori);
		for(int j=0;j<cellHogLength;j++) {
			hog[j]/=sum;
			System.out.printf("%.4f,",hog[j]);
		}
		System.out.println();
		for(int j=0;j<16;j++) {
			System.out.printf("%.4f,",sumPooled[j][my][mx]/10.0);
		}
		return hog;
	}
	
	
	/**
	 * Needs lst, so it can only run after lstLearn; it produces one histogram per active base, in
	 * the order the bases were learned.
	 */
	private void learnCellHoG() {
		hogs=new double[basis.size()][cellHogLength];
		lst.cellHoGLength=cellHogLength;
		for(int i=0;i<basis.size();i++) {
			ActiveBase base=basis.get(i);
			int x=base.xInBBox;
			int y=base.yInBBox;
			int ori=base.ori;
			System.out.print("\n"+base.energy);
			hogs[i]=learnCellHoG(x, y, ori);
		}
		lst.hogs=hogs;
	}
	
	public LSTLearner(int topInBBox,int leftInBBox,int bottomInBBox,int rightInBBox,int binnum,FilteredImages images,int M,double[] lam,double[] e,double[] lz,int halfSize,double minGain) {
		this.topInBBox=topInBBox;
		this.leftInBBox=leftInBBox;
		this.bottomInBBox=bottomInBBox;
		this.rightInBBox=rightInBBox;
		this.minGain=minGain;
		this.M=M;
		this.lam=lam;
		this.e=e;
		this.lz=lz;
		this.halfSize=halfSize;
		
		filteredImages=images;
		
		// All per-image arrays are sized once here; the FilteredImages instance must not gain
		// images afterwards.
		this.images=images.getImageNum();
		maxPooled=new double[this.images][16][][];
		
		topInImg=Configurations.boundingBox.getTop()+topInBBox;
		leftInImg=Configurations.boundingBox.getLeft()+leftInBBox;
		bottomInImg=Configurations.boundingBox.getTop()+bottomInBBox;
		rightInImg=Configurations.boundingBox.getLeft()+rightInBBox;
		this.binnum=binnum;
		
		
		// rows and cols equal the window height and width used as sy and sx elsewhere, so
		// window-relative coordinates index these grids directly.
		int rows=bottomInBBox-topInBBox+1;
		int cols=rightInBBox-leftInBBox+1;
		// Example: binnum 50 gives a bin width of 0.12.
		this.binsize=6.0/binnum;
		headX=new int[binnum];
		headY=new int[binnum];
		headOri=new int[binnum];
		prevX=new int[16][rows][cols];
		prevY=new int[16][rows][cols];
		prevOri=new int[16][rows][cols];
		nextX=new int[16][rows][cols];
		nextY=new int[16][rows][cols];
		nextOri=new int[16][rows][cols];
		binPos=new int[16][rows][cols];
		corresX=new int[this.images][16][][];
		corresY=new int[this.images][16][][];
		corresOri=new int[this.images][16][][];
		for(int i=0;i<this.images;i++){
			for(int j=0;j<16;j++){
				maxPooled[i][j]=new double[rows][cols];
				corresX[i][j]=new int[rows][cols];
				corresY[i][j]=new int[rows][cols];
				corresOri[i][j]=new int[rows][cols];
			}
		}
		sumPooled=new double[16][rows][cols];
	}
	
	/**
	 * 
	 * <p>
	 * implement the shifted inhibit algorithm of the LST learning paper
	 * </p>
	 * @param i
	 * the index of the image
	 * @param mi
	 * the orientation of <b>x</b><sub>0</sub>
	 * @param mx
	 * x position <b>x</b><sub>0</sub>
	 * @param my
	 * y position of <b>x</b><sub>0</sub>
	 */
	public void inhibit(int i,int mi,int mx,int my){
		int sx=this.rightInImg-this.leftInImg+1;
		int sy=this.bottomInImg-this.topInImg+1;
		int h=this.halfSize;
		int N=16;
		int sub=2;
		int L=2;
		int ind;
		double mm=0;
		for(ind=0;ind<N;ind++){
			// First step: multiply every orientation's filtered energy, in the 4h by 4h square
			// around (mx,my), by the correlation map of orientation mi, which damps responses that
			// overlap the selected one.
			for(int x=Math.max(0, mx-2*h);x<Math.min(sx, mx+2*h);x++){
				for(int y=Math.max(0, my-2*h);y<Math.min(sy, my+2*h);y++){
					filteredImages.filteredEnergy[i][0][ind][y+topInImg][x+leftInImg]*=CorrelationMap.corrMap[mi][ind][y-my+2*h][x-mx+2*h];
				}
			}
		}
		int x0,y0,x,y;
		int x1,y1,ind1;
		for(ind=0;ind<N;ind++){
			// Second step: revisit the pooled grid points (odd coordinates x0*2-1) near the
			// square, with an extra margin of L*sub pixels. The bound max(1, ...) and the x!=-1
			// test keep x0=0 from producing index -1.
			for(x0=(int)Math.floor(Math.max(1, mx-h*2-L*sub)/sub);x0<Math.floor(Math.min(sx, mx+2*h+L*sub)/sub);x0++){
				for(y0=(int)Math.floor(Math.max(1, my-2*h-L*sub)/sub);y0<Math.floor(Math.min(sy, my+2*h+L*sub)/sub);y0++){
					x=x0*sub-1;
					y=y0*sub-1;
					if(x!=-1 && y!=-1 && sumPooled[ind][y][x]>0){
						mm=maxPooled[i][ind][y][x];
						x1=corresX[i][ind][y][x];
						y1=corresY[i][ind][y][x];
						ind1=corresOri[i][ind][y][x];
						// Only entries whose recorded maximum now sits where the correlation map
						// is zero are pooled again; sumPooled changes by the difference, so it
						// stays the sum over images of maxPooled.
						if(x1-mx>=-2*h && x1-mx<=2*h && y1-my>=-2*h && y1-my<=2*h && CorrelationMap.corrMap[mi][ind1][y1-my+2*h][x1-mx+2*h]==0){
							PosRecord pos=shiftmax(i, ind, x, y);
							corresX[i][ind][y][x]=pos.x;
							corresY[i][ind][y][x]=pos.y;
							corresOri[i][ind][y][x]=pos.ori;
							maxPooled[i][ind][y][x]=pos.energy;
							sumPooled[ind][y][x]+=(pos.energy-mm);
						}
					}
				}
			}
		}
	}
	
	
	/**
	 * <p>
	 * implement the maxpooling algorithm of the LST learning paper
	 * </p>
	 * so we can initialize the <b><a href="LSTLearner.html">f</a><sub>o</sub>(x)</b>=E<sub>i</sub>(x)=<b><a href="FilteredImages.html">&sum;</a><sub>i</sub>I(x);=&sum;{@link #maxPooled}
	 */
	public void maxPooling(){
		int h=this.halfSize;
		int sub=2;
		int L=2;
		int sx=this.rightInImg-this.leftInImg+1;
		int sy=this.bottomInImg-this.topInImg+1;
		int N=16;
		int n=this.images;
		int i,x,y;
		PosRecord pos=null;
		// Visits only odd pixel positions x0*2-1, with a margin of L grid steps beyond the filter
		// half size. For example, h=8 makes x0 start at 4+2=6, which is pixel 11.
		for(x=(int)Math.floor((h+1)/sub)+L;x<Math.floor((sx-h)/sub)-1-L;x++){
			for(y=(int)Math.floor((h+1)/sub)+L;y<Math.floor((sy-h)/sub)-1-L;y++){
				for(int ind=0;ind<N;ind++){
					for(i=0;i<n;i++){
						pos=shiftmax(i, ind, x*sub-1, y*sub-1);
						maxPooled[i][ind][y*sub-1][x*sub-1]=pos.energy;
						sumPooled[ind][y*sub-1][x*sub-1]+=pos.energy;
						corresOri[i][ind][y*sub-1][x*sub-1]=pos.ori;
						corresX[i][ind][y*sub-1][x*sub-1]=pos.x;
						corresY[i][ind][y*sub-1][x*sub-1]=pos.y;
					}
					// Sums whose average over images is negative are clamped to 0, which leaves
					// them out of the bin chains.
					if(sumPooled[ind][y*sub-1][x*sub-1]/n<0){
						sumPooled[ind][y*sub-1][x*sub-1]=0;
					}
				}
			}
		}
	}
	
	
	/**
	 * 
	 * <p>
	 * finds the shiftmax in the region of [h:sx-h,h:sy-h]
	 * </p>
	 * <br><b>ESE<sub>j,h</sub>(x)=max<sub>&Delta;<sub>x</sup>&isin;{-l,...,l}</sub>{E<sub>j,h-1</sub>(x+&Delta;)dia A<sub>h</sub>(&Delta;<sub>x</sub>)}</b>
	 * <br><b><a href="LSTLearner.html#deltaO">&Delta;</a><sub>j,h</sub><sup>&theta;</sup>(x)=<a href="LSTLearner.html#deltaF">&Delta;</a><sub>j,h-1</sub><sup>&theta;</sup>(x+&Delta;)
	 * <br>&Delta;=argmax<sub>&Delta;<sub>x</sub>&isin;{-l,...,l}</sub>{E<sub>j,h-1</sub>(x+&Delta;)dia A<sub>h</sub>(&Delta;<sub>x</sub>)}
	 * @param i
	 * index of the image
	 * @param ind
	 * orientation index
	 * @param x
	 * x position in image
	 * @param y
	 * y position in image
	 */
	public PosRecord shiftmax(int i,int ind,int x,int y){
		// Coordinates are window-relative; reading the energy adds topInImg/leftInImg, while the
		// bounds checked here are those of the whole filtered image.
		int sy=this.filteredImages.filteredEnergy[i][0][ind].length;
		int sx=this.filteredImages.filteredEnergy[i][0][ind][0].length;
		PosRecord pos=new PosRecord();
		// If every shifted position falls outside the image, no candidate beats this start value
		// and the default PosRecord is returned.
		double m=-65535;
		int L=2;
		int ore=1;
		int N=16;
		for(int l=-L;l<=L;l++){
			// The L=2 shifts run along a direction given by the ShiftMap tables for this
			// orientation; each shift also tries the neighbouring orientations ±1.
			int x1=x+ShiftMap.sinsh[ind][l+L];
			int y1=y+ShiftMap.cossh[ind][l+L];
			if(x1<0 || x1>=sx || y1<0 || y1>=sy){
				continue;
			}
			for(int de=-ore;de<=ore;de++){
				int d=de+ind;
				int d1=d;
				// Orientation wraps around: for ind=15 and de=+1, d=16 becomes d1=0; for ind=0 and
				// de=-1, d=-1 becomes 15.
				if(d<0){
					d1=d+N;
				}
				if(d>=N){
					d1=d-N;
				}
				if(this.filteredImages.filteredEnergy[i][0][d1][y1+this.topInImg][x1+this.leftInImg]>m){
					m=this.filteredImages.filteredEnergy[i][0][d1][y1+this.topInImg][x1+this.leftInImg];
					pos.x=x1;
					pos.y=y1;
					pos.ori=d1;
					pos.energy=m;
					pos.de=de;
				}
			}
		}
		return pos;
	}
	
	
	
	/**
	 * inserts the response (x,y,ind) at the head of the chain of bin b
	 */
	void putfront(int b,int x,int y,int ind){
		int sx=this.rightInImg-this.leftInImg+1;
		int sy=this.bottomInImg-this.topInImg+1;
		int N=16;
		// If the bin is empty, the new entry becomes the whole chain and points to the end marker.
		// Otherwise it is linked in front of the old head, and the old head's back link is set to
		// point to it.
		if(headX[b]==sx){
			headX[b]=x;
			headY[b]=y;
			headOri[b]=ind;
			nextX[ind][y][x]=sx;
			nextY[ind][y][x]=sy;
			nextOri[ind][y][x]=N;
			prevX[ind][y][x]=-1;
			prevY[ind][y][x]=-1;
			prevOri[ind][y][x]=-1;
		}
		else{
			 int hx0=headX[b];
			 int hy0=headY[b];
			 int hi0=headOri[b];
			 headX[b]=x;
			 headY[b]=y;
			 headOri[b]=ind;
			 nextX[ind][y][x]=hx0;
			 nextY[ind][y][x]=hy0;
			 nextOri[ind][y][x]=hi0;
			 prevX[ind][y][x]=-1;
			 prevY[ind][y][x]=-1;
			 prevOri[ind][y][x]=-1;
			 prevX[hi0][hy0][hx0]=x;
			 prevY[hi0][hy0][hx0]=y;
			 prevOri[hi0][hy0][hx0]=ind;
		}
	}
	
	/**
	 * 
	 * <p>
	 * use bin chain method described in the LST learning paper to speed up the binning process
	 * <p>
	 * we store the data in sumPooled
	 * <p>
	 * <b><a href="LSTLearner.html">f</a><sub>o</sub>(<b>x</b>),o &isin; [1,<a href="FilterOperator.html#orientNum">orientNum</a>]</b>
	 * <p>
	 * there are 5 useful array: headX,headY,headOri...
	 * 
	 */
	public void binChain(){
		int sx=this.rightInImg-this.leftInImg+1;
		int sy=this.bottomInImg-this.topInImg+1;
		int N=16;
		int h=this.halfSize;
		int sub=2;
		int L=2;
		int x0,y0,x,y,b;
		int SHUTUP=0;
		int n=this.images;
		// Resets every bin to empty before rebuilding, so binChain can run again over freshly
		// pooled sums.
		for(b=0;b<binnum;b++)  {
			headX[b]=sx;
			headY[b]=sy;
			headOri[b]=N;
		}
		
		for(x0=(int)Math.floor((h+1)/sub)+L;x0<Math.floor((sx-h)/sub)-1-L;x0++){
			// The loop bounds match maxPooling's positions, except that the y bound is inclusive.
			for(y0=(int)Math.floor((h+1)/sub)+L;y0<=Math.floor((sy-h)/sub)-1-L;y0++){
				x=x0*sub-1;
				y=y0*sub-1;
				for(int ind=0;ind<N;ind++){
					if(this.sumPooled[ind][y][x]>0){
						// Bin = floor(mean/binsize), capped at the last bin. Example: binsize 0.12
						// and mean 0.5 give floor(4.17) = 4.
						b=(int)Math.min(Math.floor((sumPooled[ind][y][x]/(double)n-SHUTUP)/binsize), binnum-1);
						binPos[ind][y][x]=b;
						putfront(b, x, y, ind);
					}
					else{
						binPos[ind][y][x]=-1;
					}
				}
			}
		}
		// Steps down to the highest bin that is not empty; topbin becomes -1 when every bin is
		// empty.
		topbin=binnum-1;
		while(headX[topbin]==sx){
			if(--topbin==-1){
				break;
			}
		}
	}
	
	public void printBinChain(){
		int sx=this.rightInImg-this.leftInImg+1;
		for(int i=0;i<binnum;i++){
			System.out.printf("\nbegin to output %dth bin",i);
			if(headX[i]!=sx){
				int x=headX[i];
				int y=headY[i];
				int ori=headOri[i];
				while(x!=sx){
					System.out.printf("<%d,%d,%d,%.4f> ",x,y,ori,sumPooled[ori][y][x]);
					int tempx=x;
					int tempy=y;
					int tempori=ori;
					x=nextX[tempori][tempy][tempx];
					y=nextY[tempori][tempy][tempx];
					ori=nextOri[tempori][tempy][tempx];
				}
			}
			// Walks each bin's forward links until the end marker, printing position, orientation
			// and summed response.
			while(headX[topbin]==sx){
				if(--topbin==-1){
					break;
				}
			}
		}
		
	}
	
	
	/**
	 * 
	 * 
	 * <p>
	 * implement the algorithm proposed in the LST learning paper
	 */
	public void lstLearn(){
		double SHUTUP=0;
		int h=this.halfSize;
		int sub=2;
		int L=2;
		int N=16;
		int sx=this.rightInImg-this.leftInImg+1;
		int sy=this.bottomInImg-this.topInImg+1;
		int n=this.images;
		int t = 0;
		int my=0,mx=0,mi=0,b=0,b0=0,x=0,y=0,ind=0,nx=0,ny=0,nind=0,bx=0,by=0,bind=0;
		double mm=0;
		double ehat=0;
		double gain=0;
		
		//nothing to learn when all bins are empty
		if(topbin==-1){
			return;
		}
		
		
		// Each pass picks one active base; pooled sums are updated in place, so later passes see
		// the responses left after inhibition.
		do{
			double m=-65535;
			//find the maximal pooled sums
			x=headX[topbin];
			y=headY[topbin];
			ind=headOri[topbin];
			// Assumes the top bin holds at least one entry, which the topbin checks guarantee. The
			// whole chain is scanned, because a bin is not ordered by value.
			do{
				if(m<sumPooled[ind][y][x]){
					m=sumPooled[ind][y][x];
					mi=ind;
					mx=x;
					my=y;
				}
				int tempx=x;
				int tempy=y;
				int tempori=ind;
				x=nextX[tempori][tempy][tempx];
				y=nextY[tempori][tempy][tempx];
				ind=nextOri[tempori][tempy][tempx];
			}while(x!=sx);
			//construct a new active base
			ActiveBase base=new ActiveBase();
			base.xInLST=mx;
			base.yInLST=my;
			base.xInBBox=mx+this.leftInBBox;
			base.yInBBox=my+this.topInBBox;
			base.ori=mi;
			base.energy=sumPooled[mi][my][mx];
			//calc mmk and mmk1
			ehat=m/(double)n;
			int j=0;
			// Finds the largest j with e[j] <= ehat. If even e[0] exceeds the mean response,
			// learning stops without adding this base.
			for(j=this.M-1;j>=0&&e[j]>ehat;j--);
			if(j==-1){
				break;
			}
			
			if(j==this.M-1){
				base.Mm=lam[j];
				base.Mm1=lz[j];
			}
			else{
				// Linear interpolation between table rows. Example: e[j]=0.2, e[j+1]=0.4,
				// ehat=0.25 give ov=0.25, so Mm = lam[j] + 0.25*(lam[j+1]-lam[j]).
				double ov=(ehat-e[j])/(e[j+1]-e[j]);
				base.Mm=lam[j]+(lam[j+1]-lam[j])*ov;
				base.Mm1=lz[j]+(lz[j+1]-lz[j])*ov;
			}
			
			for(int i=0;i<n;i++){
				mm=maxPooled[i][mi][my][mx];
				int xi=corresX[i][mi][my][mx];
				int yi=corresY[i][mi][my][mx];
				int indi=corresOri[i][mi][my][mx];
				// Each image is inhibited around its own matched position and orientation, not the
				// template position.
				if(mm>0){
					this.inhibit(i, indi, xi, yi);
				}
			}
			
			// The re-binning margin is L*sub*2 pixels, twice the one inhibit uses, so it covers
			// every entry that inhibit may have re-pooled.
			for(int x0=(int)Math.floor(Math.max(1, mx-h*2-L*sub*2)/sub);x0<Math.floor(Math.min(sx, mx+2*h+L*sub*2)/sub);x0++){
				for(int y0=(int)Math.floor(Math.max(1, my-2*h-L*sub*2)/sub);y0<Math.floor(Math.min(sy, my+2*h+L*sub*2)/sub);y0++){
					x=x0*sub-1;
					y=y0*sub-1;
					
					if(x==-1 || y==-1){
						continue;
					}
					for(ind=0;ind<N;ind++){
						// Non-positive sums are zeroed and moved out of every chain (bin -1).
						if(sumPooled[ind][y][x]/n<=SHUTUP){
							b=-1;
							sumPooled[ind][y][x]=0;
						}
						else{
							b=(int)Math.min(Math.floor((sumPooled[ind][y][x]/n-SHUTUP)/binsize), binnum-1);
						}
						b0=binPos[ind][y][x];
						// An entry whose bin changed is unlinked by joining its neighbours (or by
						// moving the head when it was first) and is then pushed to the front of
						// its new bin.
						if(b!=b0){
							binPos[ind][y][x]=b;
							int tempx=x;
							int tempy=y;
							int tempori=ind;
							nx=nextX[tempori][tempy][tempx];
							ny=nextY[tempori][tempy][tempx];
							nind=nextOri[tempori][tempy][tempx];
							bx=prevX[tempori][tempy][tempx];
							by=prevY[tempori][tempy][tempx];
							bind=prevOri[tempori][tempy][tempx];
							if(bx!=-1){
								if(bx!=0){
									nextX[bind][by][bx]=nx;
									nextY[bind][by][bx]=ny;
									nextOri[bind][by][bx]=nind;
								}
							}
							else{
								headX[b0]=nx;
								headY[b0]=ny;
								headOri[b0]=nind;
								
							}
							if(nx!=sx && nx!=0){
								prevX[nind][ny][nx]=bx;
								prevY[nind][ny][nx]=by;
								prevOri[nind][ny][nx]=bind;
							}
							if(b!=-1){
								putfront(b, x, y, ind);
							}
						}
						
					}
				}
			}
			//remove empty bins
			while(headX[topbin]==sx){
				if(--topbin==-1){
					break;
				}
			}
			
			// The gain uses the interpolated table values at the mean response; a base is added
			// even when this gain ends the loop.
			gain=base.Mm*ehat-base.Mm1;
			base.gain=base.Mm*ehat-base.Mm1;
			
			basis.add(base);
			System.out.printf("\ngain:%.4f response:%.4f\n",base.gain,base.energy);
		}while ((++t) < 100 && gain > minGain && topbin!=-1);
		lst=new LSTemplate();
		lst.topInBBox=topInBBox;
		lst.leftInBBox=leftInBBox;
		lst.rightInBBox=rightInBBox;
		lst.bottomInBBox=bottomInBBox;
		lst.activeBasis=basis;
	}
	
	public void print(){
		//find the maximal pooled sums
		for(int i=0;i<bottomInImg-topInImg+1;i++){
			for(int j=0;j<rightInImg-leftInImg+1;j++){
				int maxInd=0;
				double maxE=-255;
				for(int ind=0;ind<16;ind++){
					if(sumPooled[ind][i][j]>maxE){
						maxInd=ind;
						maxE=sumPooled[ind][i][j];
					}
				}
			}
		}
		
		int i;
		int tempx,tempy,tempori;
		int sx=rightInImg-leftInImg+1;
		int sy=bottomInImg-topInImg+1;
		int x,y,ind;
		for (i = 0; i < binnum; i++) {
			x = headX[i];
			y = headY[i];
			ind = headOri[i];
			while ((x != sx) && (y != sy) && (ind != 16)) {
				tempx = x;
				tempy = y;
				tempori = ind;
				x = nextX[tempori][tempy][tempx];
				y = nextY[tempori][tempy][tempx];
				ind = nextOri[tempori][tempy][tempx];
				if((x == sx) || (y == sy) || (ind == 16)) {
					break;
				}
			}
		}
		
		for(ActiveBase base:basis){
		}
	}
	
	/**
	 * Runs the full pipeline: filter a directory with 16 orientations at one scale, load the
	 * natural statistics, and learn over a 160x160 window with 50 bins. The correlation map is
	 * built before pooling because inhibit reads it.
	 */
	public static void main(String[] args) throws IOException {
		System.out.println(Math.floor(1.0));
		double[] scales=new double[1];
		scales[0]=0.7;
		FilterOperator operator=new FilterOperator(scales, 16);
		operator.filterDir("/Volumes/Work/Papers/LSTLearning/Images/other");
		
		NaturalStatEstimator stat=new NaturalStatEstimator("", 50, 50);
		stat.loadFromFile("/Users/sampleuser/nat_stat.data");
		LSTLearner win=new LSTLearner(0,0,159,159,50,operator.filteredImages,stat.M,stat.lam,stat.e,stat.lz,operator.filters[0][0].harfSize(),0);
		CorrelationMap.construct(operator.filters[0]);
		win.maxPooling();
		win.binChain();
		win.lstLearn();
		win.print();
	}

}
