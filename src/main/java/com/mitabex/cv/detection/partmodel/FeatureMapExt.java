/*
 * Builds a map of 9-bin gradient-orientation histograms over 4-pixel cells from a three-channel
 * image, then cuts flattened feature vectors out of it. extractFeaMap must run first, because it
 * fills hogMap and norm, and every feature getter reads hogMap. Root windows are a fixed 38 rows
 * by 36 columns around an anchor. Part windows use a Part's cell extents around either a given
 * position or the best location recorded with storeBestPartLocInMap. Positions convert between map
 * and image by a factor of 4, and vectors are flattened row, then column, then the nine bins.
 */
package com.mitabex.cv.detection.partmodel;

import com.mitabex.cv.utility.MyImage;

import java.io.File;
import java.io.IOException;

public class FeatureMapExt{
	public String fileName = null; 
	/**
	 * Added under each square root in block normalization, so an all-zero block divides by
	 * sqrt(eps) rather than by zero.
	 */
	public double eps = 0.0001;
	
	/**
	 * Paired with vv by index: uu[o] and vv[o] are the two components of the direction that a
	 * gradient is projected onto for bin o.
	 */
	double[] uu = {1.0000, 0.9397, 0.7660, 0.5000, 0.1736, -0.1736, -0.5000, -0.7660, -0.9397};
	double[] vv = {0.0000, 0.3420, 0.6428, 0.8660, 0.9848, 0.9848, 0.8660, 0.6428, 0.3420};
	/**
	 * Indexed [cellRow][cellCol][bin] and filled by extractFeaMap; while it is null the row and
	 * column counts read 0.
	 */
	public double[][][] hogMap = null;
	public double[][] mapScore = null;
	
	public double[][][] partRespMap = null;
	public double[][][] maxPartScore = null;
	
	/**
	 * Per-cell sum of squared bin values, taken before normalization and read only by the block
	 * normalization step.
	 */
	public double[][] norm = null;
	
	
	/**
	 * Best location of each part in map cells, indexed by partID; it holds 4 parts unless the
	 * partNum constructor is used.
	 */
	public int[] bestPartLocXInFeaMap = new int[4];
	
	public int[] bestPartLocYInFeaMap = new int[4];
	
	//true for positive
	//false for negative
	public boolean isPositive = false;
	
	
	/**
	 * Anchor in image pixels; its map position is this value divided by 4 with integer division.
	 */
	public int anchorXInImg = 0;
	public int anchorYInImg = 0;
	
	public double bestScore = 0;
	public FeatureMapExt(){
		
	}
	
	public FeatureMapExt(int partNum){
		bestPartLocXInFeaMap = new int[partNum];
		bestPartLocYInFeaMap = new int[partNum];
	}
	
	/**
	 * Pixel offset of the part's recorded best position from anchor plus part offset; a positive
	 * value means it lies to the right.
	 */
	public int getDeformX(Part part){
		int partID = part.partID;
		return getBestPartLocXInImage(partID) - (part.toAnchorXInImg + this.anchorXInImg);
	}
	
	public int getDeformY(Part part){
		int partID = part.partID;
		return getBestPartLocYInImage(partID) - (part.toAnchorYInImg + this.anchorYInImg);
	}
	
	//dx^2 dy^2: cost
	//dx dy
	public double[] getDeform(Part part){
		// Each deformation is negated and divided by 4 as an int, truncating toward zero, before
		// it becomes a double. For example, -6 gives 6/4 = 1, so deform[0] is 1.0 and deform[2] is
		// -1.0; the squared entries are never positive.
		double[] deform = new double[4];
		deform[0] = (getDeformX(part) * -1)/ 4;
		deform[1] = (getDeformY(part) * -1) / 4;
		deform[2] = deform[0]  * deform[0] * -1;
		deform[3] = deform[1] * deform[1] * -1;
		return deform;
	}
	
	//top, bottom, left, right in feature map
	//including those boundaries
	public double[] getFeature(int top, int bottom, int left, int right){
		// Bounds are inclusive and unchecked, so they must lie inside hogMap; for example,
		// top=bottom=2 with left=3 and right=4 covers 2 cells, which is 18 values.
		int dim = (bottom - top + 1) * (right - left + 1) * 9;
		double[] fea = new double[dim];
		int index = 0;
		for(int i = top; i <= bottom; i++){
			for(int j = left; j <= right; j++){
				for(int k = 0; k < 9; k++){
					fea[index++] = hogMap[i][j][k];
				}
			}
		}
		
		return fea;
	}
	
	public double[] getRootFeature( int xInMap, int yInMap){
		// Covers 18 rows above to 19 below (38 rows) and 18 columns left to 17 right (36 columns),
		// giving 12312 values.
		int topInMap = yInMap - 18;
		int bottomInMap = yInMap + 20 - 1;
		
		int leftInMap = xInMap - 18;
		int rightInMap = xInMap + 18 - 1;
	
		// If any part of the window falls outside the map, null is returned instead of reading out
		// of range.
		if(topInMap < 0 || leftInMap < 0 || bottomInMap > getFeaMapRows() - 1 || rightInMap > getFeaMapCols()-1)
			return null;
		
		int dim = (bottomInMap - topInMap + 1) * (rightInMap - leftInMap + 1) * 9;
		double[] fea = new double[dim];
		int index = 0;
		
		
		
		for(int row = topInMap; row <= bottomInMap; row++){
			for(int col = leftInMap; col <= rightInMap; col++){
				for(int ori = 0; ori < 9; ori++){
					fea[index++] = hogMap[row][col][ori];
				}
			}
		}
		
		return fea;
	}
	
	public double[] getPartFeature(Part part, int xInMap, int yInMap){
		// Covers topCells rows above to bottomCells-1 below, and leftCells columns left to
		// rightCells-1 right. Nothing is checked, so the caller must keep the window inside
		// hogMap.
		int topInMap = yInMap - part.topCells;
		int bottomInMap = yInMap + part.bottomCells - 1;
		
		int leftInMap = xInMap - part.leftCells;
		int rightInMap = xInMap + part.rightCells - 1;
	
		
		int dim = (part.topCells + part.bottomCells) * (part.leftCells +part.rightCells) * 9;
		double[] fea = new double[dim];
		int index = 0;
		
		
		
		for(int row = topInMap; row <= bottomInMap; row++){
			for(int col = leftInMap; col <= rightInMap; col++){
				for(int ori = 0; ori < 9; ori++){
					fea[index++] = hogMap[row][col][ori];
				}
			}
		}
		
		return fea;
	}
	
	public double[] getPartFeature(Part part){
		// Same window shape, centred on the best location stored for this part's partID.
		int topInMap = bestPartLocYInFeaMap[part.partID] - part.topCells;
		int bottomInMap = bestPartLocYInFeaMap[part.partID]  + part.bottomCells - 1;
		
		int leftInMap = bestPartLocXInFeaMap[part.partID]- part.leftCells;
		int rightInMap = bestPartLocXInFeaMap[part.partID] + part.rightCells - 1;
	
		
		int dim = (part.topCells + part.bottomCells) * (part.leftCells +part.rightCells) * 9;
		double[] fea = new double[dim];
		int index = 0;
		
		
		
		for(int row = topInMap; row <= bottomInMap; row++){
			for(int col = leftInMap; col <= rightInMap; col++){
				if(row == -5 || col == -5)
					System.out.printf("");
				for(int ori = 0; ori < 9; ori++){
					fea[index++] = hogMap[row][col][ori];
				}
			}
		}
		
		return fea;
	}
	
	
	public int getAnchorXInMap(){
		// Integer division truncates, so anchorXInImg 10 gives map column 2.
		return anchorXInImg / 4;
	}
	
	
	public int getAnchorYInMap(){
		return anchorYInImg / 4;
	}
	
	public int getBestPartLocXInFeaMap(int partIndex){
		return this.bestPartLocXInFeaMap[partIndex];
	}
	
	public void extractFeaMap(short[][][] rgb){
		// rgb is indexed [channel][row][col] and needs at least three channels; pixels beyond the
		// last full 4-pixel cell are dropped.
		int imRows = rgb[0].length;
		int imCols = rgb[0][0].length;
		int sbin = 4;
		
		int cellRows = (int) Math.floor((double)imRows / sbin);
		int cellCols = (int) Math.floor((double)imCols / sbin);

	
		norm = new double[cellRows][cellCols];
		hogMap = new double[cellRows][cellCols][9];
		mapScore = new double[cellRows][cellCols];
		
		double v;
		double dy, dx;
		int imRow, imCol;
		double dy2, dx2, v2;
		double dy3, dx3, v3;
		int best_o;
		double dot;
		double best_dot;
		int o;
		double xp,yp;
		
		int ixp, iyp,cellRow,cellCol;
		double vx0, vy0, vx1, vy1;
		
		int imTruncatedWidth = cellCols * sbin;
		int imTruncatedHeight = cellRows * sbin;
		//read each pixels in the input image and cast vote according to its gradients
		//proportionally to neighboring 4 cells according to the displacements to those 4 
		//cells, within the voting area whose length is four pixels (defalt)
		
		double n1, n2, n3, n4;
		double h1,h2,h3,h4;
		// Starts and stops one pixel inside the truncated image so the central differences stay in
		// range.
		for(imRow = 1; imRow < imTruncatedHeight - 1; imRow++){
			for(imCol = 1; imCol < imTruncatedWidth - 1; imCol++){
				//get color inverse gradient of the pixel
				dy = rgb[0][imRow - 1][imCol] - rgb[0][imRow + 1][imCol];
				dx = rgb[0][imRow][imCol + 1] - rgb[0][imRow][imCol - 1];
				v = dx * dx + dy * dy;
				dy2 = rgb[1][imRow-1][imCol] - rgb[1][imRow+1][imCol];
				dx2 = rgb[1][imRow][imCol+1] - rgb[1][imRow][imCol-1];
				v2 = dx2 * dx2 + dy2 * dy2;
				dy3 = rgb[2][imRow-1][imCol] - rgb[2][imRow+1][imCol];
				dx3 = rgb[2][imRow][imCol+1] - rgb[2][imRow][imCol-1];
				v3 = dx3 * dx3 + dy3 * dy3;
				// Keeps the channel with the largest squared gradient; on a tie the earlier
				// channel wins.
				if(v2 > v){
					v = v2;
					dx = dx2;
					dy = dy2;
				}
				
				if(v3 > v){
					v = v3;
					dx = dx3;
					dy = dy3;
				}
				
				// Compares absolute projections, so opposite gradients fall into the same bin. A
				// zero gradient stays in bin 0 but adds nothing, because v is 0.
				best_o = 0;
				best_dot = 0;
				for(o = 0; o < 9; o++){
					dot = uu[o] * dx + vv[o] * dy;
					if(dot > best_dot){
						best_dot = dot;
						best_o = o;
					}
					else if (-dot> best_dot){
						best_dot = -dot;
						best_o = o;
					}
				} //find the orientation whose projection direction is most similar with gradient vector
				
				//get the four surronding cells and cast vote
				xp = ((double)imCol + 0.5) / (double)sbin - 0.5;
				// Pixel centres map to cell coordinates. For imCol 6, xp = 6.5/4 - 0.5 = 1.125, so
				// cells 1 and 2 get weights 0.875 and 0.125; for imCol 1, xp = -0.125, so only
				// cell 0 gets 0.875.
				yp = ((double)imRow + 0.5) / (double)sbin - 0.5;
				ixp = (int)Math.floor(xp); 
				iyp = (int)Math.floor(yp);
				
				
				vx0 = xp - ixp;
				vy0 = yp - iyp;
				vx1 = 1.0 - vx0;
				vy1 = 1.0 - vy0;
				// Votes are weighted by the gradient magnitude, not by its square.
				v = Math.sqrt(v);
				
				// Neighbours outside the map are skipped, so votes near the border lose the share
				// that falls outside.
				if (ixp >= 0 && iyp >= 0) {
					hogMap[iyp][ixp][best_o] += vx1 * vy1 * v;
				}
				
				if (ixp + 1 < cellCols && iyp >= 0) {
					hogMap[iyp][ixp + 1][best_o] += vx0 * vy1 * v;
				}
				
				if (ixp >= 0 && iyp + 1 < cellRows) {
					hogMap[iyp + 1][ixp][best_o] += vx1 * vy0 * v;
				}
				
				if (ixp + 1 < cellCols && iyp + 1 < cellRows) {
					hogMap[iyp + 1][ixp + 1][best_o] += vx0 * vy0 * v;
				}
			}
			
					
		}
		
		//squared energy of each cell over all orientations
		for(cellRow = 0; cellRow < cellRows; cellRow++){
			for(cellCol = 0; cellCol < cellCols; cellCol++){
				// norm starts at zero from allocation, so this accumulates each cell's energy
				// exactly once.
				for(o = 0; o < 9; o++){
					norm[cellRow][cellCol] += hogMap[cellRow][cellCol][o] * 
												hogMap[cellRow][cellCol][o];
				}
			}
		}
		
		//truncate quantization, normalize the value matrix
		for(cellRow =1; cellRow < cellRows-1; cellRow++){
			// Only interior cells are normalized, and border cells keep their raw votes. Each
			// interior cell is divided by the energy of each of the four 2x2 blocks that contain
			// it. Only norm is read, so earlier in-place writes to hogMap do not affect
			// neighbouring cells.
			for(cellCol = 1; cellCol < cellCols - 1; cellCol++){
				n1 = Math.sqrt( norm[cellRow-1][cellCol-1] + norm[cellRow-1][cellCol] + 
								norm[cellRow][cellCol-1] + norm[cellRow][cellCol] + eps);
				n2 = Math.sqrt( norm[cellRow-1][cellCol] + norm[cellRow-1][cellCol+1] + 
								norm[cellRow][cellCol] + norm[cellRow][cellCol+1] + eps);
				n3 = Math.sqrt( norm[cellRow][cellCol-1] + norm[cellRow][cellCol] + 
								norm[cellRow+1][cellCol-1] + norm[cellRow+1][cellCol] + eps);
				n4 = Math.sqrt( norm[cellRow][cellCol] + norm[cellRow][cellCol+1] + 
								norm[cellRow+1][cellCol] + norm[cellRow+1][cellCol+1] + eps);
				
				for(o = 0; o < 9; o++){
					// Each of the four ratios is clipped at 0.2, then they are summed and halved,
					// so each bin ends up between 0 and 0.4.
					h1 = Math.min(hogMap[cellRow][cellCol][o] / n1, 0.2);
					h2 = Math.min(hogMap[cellRow][cellCol][o] / n2, 0.2);
					h3 = Math.min(hogMap[cellRow][cellCol][o] / n3, 0.2);
					h4 = Math.min(hogMap[cellRow][cellCol][o] / n4, 0.2);
					hogMap[cellRow][cellCol][o] = 0.5 * (h1 + h2 + h3 + h4);
				}
			}
		}
	}
	
	public int getBestPartLocYInFeaMap(int partIndex){
		return this.bestPartLocYInFeaMap[partIndex];
	}
	
	/**
	 * x is the column and y the row, the reverse of getFea; the returned array is the map's own,
	 * so writing to it changes the map.
	 */
	public double[] getFeaInMap(int x, int y){
		return hogMap[y][x];
	}
	
	public int getBestPartLocXInImage(int partIndex){
		return this.bestPartLocXInFeaMap[partIndex] * 4;
	}
	
	public int getBestPartLocYInImage(int partIndex){
		return this.bestPartLocYInFeaMap[partIndex] * 4;
	}
	
	public int getFeaMapRows(){
		if(hogMap != null)
			return this.hogMap.length;
		else
			return 0;
	}
	
	public int getFeaMapCols(){
		// Reads row 0, so a non-null map must have at least one row.
		if(hogMap != null)
			return this.hogMap[0].length;
		else
			return 0;
	}
	
	public double[] getFea(int row, int col){
		return this.hogMap[row][col];
	}
	
	public double[] getRootFeature(){
		int dim = 38 * 36 * 9;
		
		double[] rootFea = new double[dim];
		int index = 0;
		
		// Uses the same 38 by 36 window as the positional overload; at the first bound that falls
		// outside, it prints a message and returns null.
		int anchorXInMap = Math.round(anchorXInImg / 4);
		int anchorYInMap = Math.round(anchorYInImg / 4);
		
		
		int top;
		int bottom;
		int left;
		int right;
		
		
		top = anchorYInMap - 18;
		if(top < 0){
			System.out.println("illegal boundary for root fea");
			return null;
		}
		bottom = (int)anchorYInMap + 20 - 1;
		if(bottom > this.getFeaMapRows() - 1){
			System.out.println("illegal boundary for root fea");
			return null;
		}
		
		left = (int) anchorXInMap - 18;
		if(left < 0){
			System.out.println("illegal boundary for root fea");
			return null;
		}
		right = (int)anchorXInMap + 18 - 1;
		if(right > this.getFeaMapCols() - 1){
			System.out.println("illegal boundary for root fea");
			return null;
		}
		
		for(int row = top; row <= bottom; row++){
			for(int col = left; col <= right; col++){
				for(int k = 0; k < 9; k++){
					rootFea[index++] = hogMap[row][col][k];
				}
			}
		}
		
		return rootFea;
	}
	
	public int getXInImg(int xInMap){
		return xInMap * 4;
	}
	
	public int getYInImg(int yInMap){
		return yInMap * 4;
	}
	
	/**
	 * partID must be below the array length set at construction.
	 */
	public void storeBestPartLocInMap(int partID, int x, int y){
		this.bestPartLocXInFeaMap[partID] = x;
		this.bestPartLocYInFeaMap[partID] = y;
	}
	
	
	/**
	 * Extracts a map from an image file and prints every bin above 1. It then prints the Euclidean
	 * distance between two 4x4-cell patches.
	 */
	public static void main(String[] args) throws IOException {
		
		int a = (int)Math.floor(-0.3);
		MyImage image = new MyImage();
		image.loadFromFile(new File("/Users/sample/Documents/images/trainning/images5/1.jpg"));
		
		FeatureMapExt feaMap = new FeatureMapExt();
		feaMap.extractFeaMap(image.getColorLattice());
		int row, col;
		
		
		for( row = 0; row < feaMap.getFeaMapRows(); row++){
			for(col = 0; col < feaMap.getFeaMapCols(); col++){
				for(int k = 0; k < 9; k++){
					if(feaMap.getFea(row, col)[k] > 1)
				 System.out.printf("\n%d,%d,%.4f", row, col, feaMap.getFea(row, col)[k]);
				 }
			}
		}
		int index = 0;
		
		int top1 = 21;
		int left1 = 13;
		int top2 = 25;
		int left2 = 18;
		
		int cellRows = 4;
		int cellCols = 4;
		
		double[] fea1 = new double[cellRows * cellCols * 9];
		double[] fea2 = new double[cellRows * cellCols * 9];
		
		for( row = top1; row <top1 + cellRows; row++){
			for(col = left1; col < left1 + cellCols; col++){
				for(int o = 0; o < 9; o++ ){
					fea1[index++] = feaMap.hogMap[row][col][o];
				}
			}
		}
		
		
		
		index = 0; 
		for( row = top2; row < top2 + cellRows; row++){
			for(col = left2; col < left2 + cellCols; col++){
				for(int o = 0; o < 9; o++ ){
					fea2[index++] = feaMap.hogMap[row][col][o];
				}
			}
		}
		double sum = 0;
		
		for(int i =0; i < fea1.length; i++){
			sum += ((fea1[i] - fea2[i]) * (fea1[i] - fea2[i]));
		}
		
		System.out.printf("dist:%.4f\n", Math.sqrt(sum));
		
		for(row =1; row < feaMap.getFeaMapRows()-1; row++){
			for(col = 1; col < feaMap.getFeaMapCols() - 1; col++){
				for(int o = 0; o < 9; o++){
					if(feaMap.hogMap[row][col][o] > 5.4749){
						int i = 5;
						i += 5;
					}
				}
			}
		}
	}
}
