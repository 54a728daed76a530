package com.midadex.isimilar.feature.mser;

import com.midadex.isimilar.util.MyImage;

import java.io.File;
import java.io.IOException;

//this is a simple sift descriptor, try to re-implement Lowe's sift algorithm
public class SiftDescriptor {

	int patch[][] = null;		//the image patch
	int rows = 0;
	int cols = 0;
	
	//define the gradient
	class Gradient{
		public double mag;
		public double angle;
	}
	
	//used for storing result of cart2Polor
	class Coordinate{
		public double radius;
		public double angle;
	}
	
	//calculate gradient according to the position
	public Gradient calGradient(int row,int col)
	{
		// test our assumption
		if(row<=0||row>=rows-1||col<=0||col>=cols-1)
			return null;
		
		int dx = patch[row][col+1] - patch[row][col-1];
		int dy = patch[row-1][col] - patch[row+1][col];
		
		//translate to polor
		Gradient grad = new Gradient();
		Coordinate coord = cart2Polor(dx,dy);
		grad.mag = coord.radius;
		grad.angle = coord.angle;
		
		return grad;
	}
	
	public void setPath(int patch[][]){
		if(patch==null)
			throw new RuntimeException("the patch is empty");
		this.patch = patch;
		this.rows = patch.length;
		if(rows>0)
			this.cols = patch[0].length;
	}
	
	public boolean inBoundary(int row,int col){
		if(row<0||row>= rows || col<0||col>=cols)
			return false;
		return true;
	}
	

	
	public double[] calFeature(int row,int col,int radius,int d,int oris){
		int maxOriBin = findMajorOri(row,col,radius,36);
		
		double ori = 0.17453292519943295*maxOriBin;
		
		double cos = Math.cos(ori);
		double sin = Math.sin(ori);
		double r_rot = 0;
		double c_rot = 0;
		double hist_width = radius/(d/2);
		double rbin = 0;
		double cbin = 0;
		double expDenom = d*d*0.5;
		
		//create the hist, and init it to zero
		double hist[][][] = new double[d][d][oris]; 
		
		//i and j are enough to represent the position
		for(int i = -radius;i<=radius;i++)
			for(int j = -radius;j<=radius;j++)
			{
				// calculate sample's histogram array coords
				c_rot = (j * cos - i * sin) / hist_width;
				r_rot = (j * sin + i * cos) / hist_width;
				rbin = r_rot + d / 2 - 0.5f;
				cbin = c_rot + d / 2 - 0.5f;
				
				// calculate gradient values at sample point
				Gradient grad = calGradient(i+row,j+col);
				if(grad!=null){
					// calculate the local orientation relative to the keypoint orientation.
					double gradOri = grad.angle - ori;
		 
					// PI<=>-PI. Work in positive domain.
					while(gradOri < 0)
						gradOri += 2 * Math.PI;
					while(gradOri >= 2 * Math.PI)
						gradOri -= 2 * Math.PI;
					
					
					// calculate bin positions
					double obin = gradOri / ((2 * Math.PI) / oris);
					// calculate Gaussian weight
					// use gaussian weight to scale the magnitude
					double weight = Math.exp(-(c_rot * c_rot + r_rot * r_rot) / expDenom);
					
					interpHistEntry(hist,rbin,cbin,obin,weight*grad.mag,d,oris);
				}
				
				//else continue to get the gradient for next point
			}
		
		//write the hist feature into the buffer
		//size of the feature buffer: d*d*oris
		int index = 0;
		double histFinal[] = new double[d*d*oris];
		for(int i = 0;i<d;i++)
			for(int j=0;j<d;j++)
				for(int k=0;k<oris;k++)
					histFinal[index++] = hist[i][j][k];
		
		//normalization
		normalizeHist(histFinal);
		
		return histFinal;
		
	}
	
	//normalize the histogram
	public void normalizeHist(double[] hist){
		
		if(hist==null)
			throw new RuntimeException("null hist for normalization");
		
		//normalize the hist
		double sum = 0;
		for(int i = 0;i<hist.length;i++)
			sum += hist[i]*hist[i];
		
		sum = Math.sqrt(sum);
		if(sum==0)
			return;

		for(int i = 0;i<hist.length;i++)
			hist[i] /=sum;
	}
	
	//interpolation on the sample
	public void interpHistEntry(double hist[][][],double rbin,double cbin
								,double obin,double mag,int d,int n){
		 // calculate nearest histogram element indices
		 int r0 = (int) Math.floor(rbin);
		 int c0 = (int) Math.floor(cbin);
		 int o0 = (int) Math.floor(obin);
		 double d_r = rbin - r0;
		 double d_c = cbin - c0;
		 double d_o = obin - o0;
		
		 // interpolate 8 histogram entries
		 for(int r = 0; r <= 1; r++) {
			  int rb = r0 + r;
			 if(rb >= 0 && rb < d) {
			 	double v_r = mag * ((r == 0) ? 1.0f - d_r : d_r);
			 	double[][] row = hist[rb];
			
			 	for(int c = 0; c <= 1; c++) {
			 		int cb = c0 + c;
			 		if(cb >= 0 && cb < d) {
	
			 			double v_c = v_r * ((c == 0) ? 1.0f - d_c : d_c);
			 			double[] h = row[cb];
	
			 			for(int o = 0; o <= 1; o++) {
			 				int ob = (o0 + o) % n;
			 				double v_o = v_c * ((o == 0) ? 1.0f - d_o : d_o);
			 				h[ob] += v_o;
		 				}
			 		}
			 	}
			  }
		 }
	}
	
	//from Cartesian coordinate to polar coordinate
	public Coordinate cart2Polor(int x,int y){
		Coordinate coord = new Coordinate();
		double r = Math.sqrt(x*x+y*y);
		if(r==0)
			return coord;
		double cos = x/r;
		double temp = Math.acos(cos);	//this returns a value ranged from 0 to pi
		double ang = 0;
		if(y>=0)
			ang =  temp;
		else
			ang = 2*Math.PI -temp;
		
		coord.radius = r;
		coord.angle = ang;
		
		return coord;
	}
	
	
	//find the major orientation around this pixel
	//ori such as:0,360/bins,2*360/bins, ... ,
	//@return the index of the orientation histogram
	public int findMajorOri(int row,int col,int radius,int oriBins){
		//weight factor
		double sigma = radius*0.2;
		
		//accumulate the weight for each orientation
		double hist[] = new double[oriBins];
		int maxOriBin = 0;
		for(int i = -radius;i<=radius;i++)
			for(int j = -radius;j<=radius;j++){
				int r = row+i;
				int c = col+j;
				// test our assumption
				if(r<=0||r>=rows-1||c<=0||c>=cols-1)
					continue;
				
				int dx = patch[r][c+1] - patch[r][c-1];
				int dy = patch[r-1][c] - patch[r+1][c];
				
				//get the orientation of the gradient on the current point
				Coordinate coord = cart2Polor(dx,dy);
				
				//correspond to which bin
				int bin = (int)(coord.angle/(2*Math.PI/oriBins));
				//an angle of exactly 2*pi falls into the last bin
				if(bin==oriBins)
					bin = oriBins-1;
				
				//weight of the current bin, weight should be proportional to the |gradient|
				double weight = Math.exp(-(i*i+j*j)/(2*sigma*sigma));
				hist[bin] += coord.radius*weight;
			}
		
		//smooth the hist
		double h0 = hist[0];
		double prev = hist[oriBins-1];
		for(int i = 0;i<oriBins;i++){
			double tmp = hist[i];
			hist[i] = 0.25*prev+0.5*hist[i]+0.25*(i+1==oriBins ? h0:hist[i+1]);
			prev = tmp;
		}
		
		//find the most likely peak in the hist
		double histMax = 0.0f;
		for(int i = 0;i<oriBins;i++){
			if(hist[i]>histMax){
				histMax = hist[i];
				maxOriBin = i;
			}
		}
		
		return maxOriBin;
		
	}
	
	//test the sift feature
	public static void main(String[] args){
	
		MyImage image = new MyImage();
		try {
			image.loadFromFile(new File("/Users/imageuser/temp/images/compare5.jpg"));
		} catch (IOException e) {
			e.printStackTrace();
		}
		double[][] content = image.getGrayLattice();
		
		SiftDescriptor sift = new SiftDescriptor();
		int[][] patch = new int[image.getRows()][image.getCols()];
		for(int i = 0;i<image.getRows();i++)
			for(int j=0;j<image.getCols();j++)
				patch[i][j] = (int)content[i][j];
		sift.setPath(patch);

		double[] hist1 =  sift.calFeature(304, 271, 40, 4, 8);
		for(int i=0;i<hist1.length;i++)
			System.out.printf(" %.2f", hist1[i]);
			
		double[] hist2 = sift.calFeature(304, 271, 40, 4, 8);
		System.out.println();
		for(int i=0;i<hist2.length;i++)
			System.out.printf(" %.2f", hist2[i]);
		
		double dist = 0;
		for(int i=0;i<hist1.length;i++)
			dist += (hist1[i]-hist2[i])*(hist1[i]-hist2[i]);
		System.out.printf("\nThe dist is:%.4f", Math.sqrt(dist));
	}
}
