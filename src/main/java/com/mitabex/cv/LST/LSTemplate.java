/*
 * Holds one template as a list of active bases, each a position, an orientation and the numbers
 * Mm, Mm1 and gain, plus optional per-base cell histograms and one whole-box histogram.
 * stringToLST and lstToString read and write a single comma-separated line in the same field
 * order, so a change to one needs the same change to the other. Most scoring and feature methods
 * share one pattern: shift each base by the window's top-left corner, reject windows that fall
 * outside the image, then either combine the max-pooled responses as response*Mm - Mm1 or compare
 * histograms.
 */
package com.mitabex.cv.LST;

import com.mitabex.cv.LST.HoG.HoGOperator;
import com.mitabex.math.prob.KLDistUtl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.StringTokenizer;

public class LSTemplate {
	
	/**
	 * While false, the per-base histogram values are neither parsed from nor printed to the line,
	 * so a line must be read with the same setting it was written with.
	 */
	boolean cellHoG = false;
	
	int lstID = 0;
	/**
	 * Extent in image coordinates with both ends inclusive; getWidht, getHight and the window
	 * bound checks read these.
	 */
	int leftInImg = 0;
	int topInImg = 0;
	int rightInImg = 0;
	int bottomInImg = 0;
	/**
	 * Extent in box coordinates, carried through the line format and used by the histogram scores
	 * to place the box inside a scanned window.
	 */
	int leftInBBox = 0;
	int topInBBox = 0;
	int rightInBBox = 0;
	int bottomInBBox = 0;
	double evaluatedScore = 0.0;
	
	ArrayList<ActiveBase> activeBasis = null;
	
	/**
	 * Bins per cell histogram; also the row length of hogs and the bin count passed to
	 * calBlockHoG.
	 */
	int cellHoGLength = 9;
	
	/**
	 * Row i belongs to base i, so rows must stay in the same order as activeBasis.
	 */
	double[][] hogs = null; // hog on cells for each filter
	
	/**
	 * When null, lstToString writes a length of 0 and no values.
	 */
	double[] globalHoG = null; // hog on all filters
	
	int cellRows = 5;
	int cellCols = 5;
	int cellSizeForGlobalHoG = 8;
	int cellHalfSizeForHoG = 8;
	
	
	public int getLSTID(){
		return this.lstID;
	}
	
	public void setLSTID(int id){
		this.lstID = id;
	}
	
	/**
	 * Creates the list on first use because activeBasis starts null; getABase and getBasisNum
	 * throw NullPointerException until a base is added or a line is parsed.
	 */
	public void addBase(ActiveBase ab){
		if ( this.activeBasis == null ){
			this.activeBasis = new ArrayList<ActiveBase>();
		}
		this.activeBasis.add(ab);
	}
	
	public ActiveBase getABase(int at){
		return this.activeBasis.get(at);
	}
	
	public int getBasisNum(){
		return this.activeBasis.size();
	}
	
	
	/**
	 * Inclusive extent: left 10 and right 19 give a width of 10.
	 */
	public int getWidht(){
		return this.rightInImg - this.leftInImg + 1;
	}
	
	public int getTopInImg(){
		return this.topInImg;
	}
	
	public int getLeftInImg(){
		return this.leftInImg;
	}
	
	public int getHight(){
		return this.bottomInImg - this.topInImg + 1;
	}
	
	/**
	 * Parses fields in this order: id, base count, cell histogram length, global histogram length,
	 * box top, left, bottom and right. Next come six fields per base (x, y, orientation, Mm, Mm1,
	 * gain), followed by cellHoGLength values when cellHoG is set, and then the global histogram
	 * values. The parse replaces the base list and throws if there are too few tokens or a number
	 * is malformed.
	 */
	public void stringToLST(String str){
		this.activeBasis = new ArrayList<ActiveBase>();
		StringTokenizer st = new StringTokenizer(str, ",");
		this.lstID = Integer.parseInt(st.nextToken());
		int baseNum = Integer.parseInt(st.nextToken());
		this.cellHoGLength = Integer.parseInt(st.nextToken());		
		// The declared length alone sizes globalHoG, so a length of 0 gives an empty array rather
		// than null.
		this.globalHoG = new double[ Integer.parseInt(st.nextToken()) ];
		this.topInBBox = Integer.parseInt(st.nextToken());
		this.leftInBBox = Integer.parseInt(st.nextToken());
		this.bottomInBBox = Integer.parseInt(st.nextToken());
		this.rightInBBox = Integer.parseInt(st.nextToken());
		
		if ( cellHoG ){
			this.hogs = new double[baseNum][this.cellHoGLength];
		}
		
		for(int i=0;i<baseNum;i++){
			ActiveBase ab = new ActiveBase();
			ab.xInBBox = Integer.parseInt(st.nextToken());
			ab.yInBBox = Integer.parseInt(st.nextToken());
			ab.ori = Integer.parseInt(st.nextToken());
			ab.Mm = Double.parseDouble(st.nextToken());
			ab.Mm1 = Double.parseDouble(st.nextToken());
			ab.gain = Double.parseDouble(st.nextToken());
			this.activeBasis.add(ab);
			
			if ( cellHoG ){
				for(int j=0;j<this.cellHoGLength;j++){
					this.hogs[i][j] = Double.parseDouble(st.nextToken());
				}
			}
		}
		
		for(int i=0;i<this.globalHoG.length;i++){
			this.globalHoG[i] = Double.parseDouble(st.nextToken());
		}
	}
	
	/**
	 * Each record ends in a comma, which StringTokenizer skips when parsing, so the output reads
	 * back through stringToLST. Values are printed to four decimals with Locale.ROOT, which keeps
	 * a decimal point under any default locale; a round trip loses precision past four places.
	 */
	public String lstToString(){
		LSTemplate lst = this;
		String line = "";
		
		String str = String.format("%d,%d,%d,%d,%d,%d,%d,%d,", 
					lst.getLSTID(), lst.activeBasis.size(),
				lst.cellHoGLength, this.globalHoG==null?0:this.globalHoG.length, 
				lst.topInBBox, lst.leftInBBox, lst.bottomInBBox, lst.rightInBBox);
		line += str;
		for(int i=0;i<lst.activeBasis.size();i++){
			ActiveBase ab = lst.activeBasis.get(i);
			str = String.format(Locale.ROOT, "%d,%d,%d,%.4f,%.4f,%.4f", 
					ab.xInBBox, ab.yInBBox, ab.ori, ab.Mm, ab.Mm1, ab.gain);
			// Requires hogs to have one row per base whenever cellHoG is true.
			if ( cellHoG ){
				for(int j=0;j<lst.hogs[i].length;j++){
					str += String.format(Locale.ROOT, ",%.4f", lst.hogs[i][j]);
				}
			}
			str += ",";
			line += str;
		}
		
		if ( this.globalHoG != null ){
			for(int i=0;i<this.globalHoG.length;i++){
				line += String.format(Locale.ROOT, "%.4f,", this.globalHoG[i]);
			}
		}else{
			return line;
		}
		
		return line;
	}
	
	
	/**
	 * Sets each base to a uniform random integer position, x in [0, 96) and y in [0, 160), and
	 * keeps its orientation and weights.
	 */
	public void randPosition(){

		Iterator<ActiveBase> it = activeBasis.iterator();
		while ( it.hasNext() ){
			ActiveBase ab = it.next();
			ab.xInBBox = (int)( Math.random() * 96);
			ab.yInBBox = (int)( Math.random() * 160);			
		}
	}
	
	/**
	 * Returns one value per base, in list order. If the window's right or bottom edge goes past
	 * the image, or top or left is negative, it prints a message and returns null. For example,
	 * with rightInImg 40 and left 30, the image needs at least 71 columns.
	 */
	public double[] gaborScoreAsVector(int top, int left, MaxPooledImages mpis){
		double[] vec = new double[this.activeBasis.size()];
		
		int sx = mpis.getCols();
		int sy = mpis.getRows();
		
		if ( this.rightInImg + left < sx 
		     && this.bottomInImg + top < sy 
		     && top >= 0
		     && left >= 0){
			int index = 0;
			for( ActiveBase ab : this.activeBasis ){
				int x = ab.xInBBox+left;
				int y = ab.yInBBox+top;
				int ori = ab.ori;
				
				vec[index++] 
				= mpis.getMaxPooled(0)[ori][y][x]*ab.Mm - ab.Mm1; 
				
			}
			
			return vec;
			
		}else{
			System.out.println("scan windowd exceeds the window bound!");
			return null;
		}
	}

	
	public ArrayList<Rectangle> selectEDenseRegions(int regionNum, int blockH, int blockW ){
		ArrayList<Rectangle> rects = new ArrayList<>();
		
		double bboxArea = (this.bottomInBBox-this.topInBBox+1)*(this.rightInBBox-this.leftInBBox+1);
		double patchArea = blockH*blockW;
		double patchCoverage = patchArea/bboxArea;
		int minPatchGabors = (int)(patchCoverage*this.getBasisNum());
		
		return rects;
	}
	
	/**
	 * The result is three times the base count long. The displacement terms come from the level-0
	 * correspondence arrays for the base's orientation; for example, y 20 with corresY 23 gives 9.
	 */
	public double[] gaborScoreAsVectorWithCompensation(int top, int left, MaxPooledImages mpis){
		double[] vec = new double[this.activeBasis.size()*3];
		
		int sx = mpis.getCols();
		int sy = mpis.getRows();
		
		if ( this.rightInImg + left < sx 
		     && this.bottomInImg + top < sy 
		     && top >= 0
		     && left >= 0){
			int index = 0;
			for( ActiveBase ab : this.activeBasis ){
				int x = ab.xInBBox+left;
				int y = ab.yInBBox+top;
				int ori = ab.ori;
				
				// score followed by the squared displacement in y and x
				vec[index++] 
				= mpis.getMaxPooled(0)[ori][y][x]*ab.Mm - ab.Mm1; 
				vec[index++] = Math.pow( mpis.corresY[0][ori][y][x] - y, 2);
				vec[index++] = Math.pow( mpis.corresX[0][ori][y][x] - x, 2);
			}
			
			return vec;
			
		}else{
			System.out.println("scan windowd exceeds the window bound!");
			return null;
		}
	}

	
	/**
	 * Per-base scores, each divided by 300, fill the first indices, and a soft histogram of the
	 * level-0 unfiltered image follows them. The histogram's arguments do not depend on top or
	 * left.
	 */
	public double[] getHybridFeature(int top, int left, MaxPooledImages mpis){
		double[] vec = new double[this.activeBasis.size()];
		
		int sx = mpis.getCols();
		int sy = mpis.getRows();
		
		if ( this.rightInImg + left < sx 
		     && this.bottomInImg + top < sy 
		     && top >= 0
		     && left >= 0){
			int index = 0;
			for( ActiveBase ab : this.activeBasis ){
				int x = ab.xInBBox+left;
				int y = ab.yInBBox+top;
				int ori = ab.ori;
				
				vec[index++] 
				= (mpis.getMaxPooled(0)[ori][y][x]*ab.Mm - ab.Mm1)/300f; 
				
			}
			
			short[][] simImage = mpis.getUnfilteredImage(0);
			double[] hog = HoGOperator.calSoftHoG(16, 16, 8, 16, 8, 9, simImage);
			
			double[] finalVec = new double[hog.length+vec.length];
			for(int i=0;i<vec.length;i++){
				finalVec[i]=vec[i];
			}
			
			for(int i=0;i<hog.length;i++){
				finalVec[i+vec.length] = hog[i];
			}
			
			return finalVec;
			
		}else{
			System.out.println("scan windowd exceeds the window bound!");
			return null;
		}
	}

	/**
	 * Unlike the other window methods, this one does no bound check. It shifts the window corner
	 * by 16 in both directions and passes the same fixed size arguments as getHybridFeature.
	 */
	public double[] getGlobalHoGFeature(int top, int left, MaxPooledImages mpis){
		double[] hog = HoGOperator.calSoftHoG(top + 16, left + 16, 8, 16, 8, 9, mpis.getUnfilteredImage(0));
		
		return hog;
	}
	
	/**
	 * Computes a histogram at each shifted base position, normalizes them together, and adds up
	 * HoGOperator.product of each stored hogs row with its window histogram. hogs must therefore
	 * have one row per base. The image size is read from the first orientation plane, so every
	 * plane must share it, and an out-of-bounds window returns 0 like a zero score.
	 */
	public double scoreByCellHoGs(int top, int left, double[][][] maxPooled, short[][] simImage){
		int sx = maxPooled[0][0].length;
		int sy = maxPooled[0].length;
		
		if ( this.rightInImg + left < sx 
		     && this.bottomInImg + top < sy 
		     && top >= 0
		     && left >= 0){
			double score = 0f;
			double[][] hogs2 = new double[this.activeBasis.size()][];
			for(int i=0;i<this.activeBasis.size();i++){
				ActiveBase ab = this.activeBasis.get(i);
				int x = ab.xInBBox+left;
				int y = ab.yInBBox+top;
				int ori = ab.ori;
				
				hogs2[i] = HoGOperator.calHoG(x, y, 
						  8, 8, 16, 
						  simImage);
			}
			
			// One sum is taken across all bases rather than per base, so the rows together sum to
			// 1 and keep their relative sizes; a zero sum leaves them unscaled.
			double sum = 0;
			for(int i=0;i<this.activeBasis.size();i++){
				for(int j=0;j<hogs2[i].length;j++){
					sum += hogs2[i][j];
				}
			}
			for(int i=0;i<this.activeBasis.size();i++){
				for(int j=0;j<hogs2[i].length;j++){					
					if ( sum != 0 ){
						hogs2[i][j] /= sum;
					}
				}
			}
			
			for(int i=0;i<this.activeBasis.size();i++){				
				score += HoGOperator.product(this.hogs[i], hogs2[i]);
			}
			
			return score;			
		}else{
			System.out.println("scan windowd exceeds the window bound!");
			return 0f;
		}
	}
	
	/**
	 * Computes one block histogram over the template's box shifted by the window corner and scores
	 * it against globalHoG with HoGOperator.product.
	 */
	public double scoreByGlobalHoG(int top, int left, double[][][] maxPooled, short[][] simImage){
		int sx = maxPooled[0][0].length;
		int sy = maxPooled[0].length;
		
		if ( this.rightInImg + left < sx 
		     && this.bottomInImg + top < sy 
		     && top >= 0
		     && left >= 0){
			double score = 0f;
			double[] hog = HoGOperator.calBlockHoG( 
					top+this.topInBBox, left+this.leftInBBox, top+this.bottomInBBox, left+this.rightInBBox,
					this.cellHoGLength, simImage );
			
			score += HoGOperator.product(this.globalHoG, hog);
			return score;
			
		}else{
			System.out.println("scan windowd exceeds the window bound!");
			return 0f;
		}
	}
	
	/**
	 * Returns 1.0 when KLDistUtl.dist between the window's soft histogram and globalHoG is at most
	 * 0.3, and 0.0 otherwise. The box is cut into 8-pixel cells by integer division, so a
	 * 70-pixel-tall box gives 8 rows and its last 6 pixel rows are not covered.
	 */
	public double scoreByEBallHoG(int top, int left, short[][] simImage){
		int sx = simImage[0].length;
		int sy = simImage.length;
		
		if ( this.rightInImg + left < sx 
		     && this.bottomInImg + top < sy 
		     && top >= 0
		     && left >= 0){
			double score = 0f;

			int cellSize = 8;
			int rows = (this.bottomInBBox-this.topInBBox+1)/cellSize;
			int cols = (this.rightInBBox-this.leftInBBox+1)/cellSize;
			
			double[] hog = HoGOperator.calSoftHoG(
					top+this.topInBBox, left+this.leftInBBox, cellSize, rows, cols,
					9, simImage );
			
			if ( KLDistUtl.dist( hog, this.globalHoG ) > 0.3 ) {
				return 0.0;
			} else {
				return 1.0;
			}
			
		}else{
			System.out.println("scan windowd exceeds the window bound!");
			return 0f;
		}
	}
	
	
	
	
	/**
	 * Sums the same per-base terms that gaborScoreAsVector returns as a vector, reading maxPooled
	 * directly as [orientation][row][column].
	 */
	public double scoreByGabor(int top, int left, double[][][] maxPooled){
		int sx = maxPooled[0][0].length;
		int sy = maxPooled[0].length;
		
		if ( this.rightInImg + left < sx 
		     && this.bottomInImg + top < sy 
		     && top >= 0
		     && left >= 0){
			double score = 0f;
			
			for( ActiveBase ab : this.activeBasis ){
				int x = ab.xInBBox+left;
				int y = ab.yInBBox+top;
				int ori = ab.ori;
				
				score += 
						maxPooled[ori][y][x]*ab.Mm
						- ab.Mm1; 
			}
			
			return score;
			
		}else{
			System.out.println("scan windowd exceeds the window bound!");
			return 0f;
		}
	}

	/**
	 * Removes every base whose gain is below T and reports whether at least minimalRegion bases
	 * remain; only activeBasis is changed.
	 */
	public boolean prone(double T, int minimalRegion) {
		
		for (int i=0;i<activeBasis.size();i++){
			ActiveBase ab = this.activeBasis.get(i);
			if ( ab.gain < T ){
				this.activeBasis.remove(i);
				// Stepping back re-examines the index the next base has shifted into, so adjacent
				// low-gain bases are all removed.
				i--;
			}
		}
		
		if ( this.activeBasis.size() >= minimalRegion ){
			return true;
		}else{
			return false;
		}
	}

	public int getCellHoGLength() {
		return cellHoGLength;
	}

	public void setCellHoGLength(int cellHoGLength) {
		this.cellHoGLength = cellHoGLength;
	}
	
}
