/*
 * Renders maps of per-cell orientation weights as images. loadBasis reads nine basis images, one
 * per orientation, and sets the cell size. visualizeCell sums those bases, weighted by one cell's
 * values, and visualizePart tiles the resulting cells into one image. loadBasis must run before
 * any rendering, because the basis array and cellSize are shared instance state. saveVisualModel
 * unpacks flat part and root filters into grids, normalizes them, renders them and writes each one
 * to disk.
 */
package com.mitabex.cv.detection.partmodel;

import com.mitabex.cv.utility.MyImage;

import java.io.File;
import java.io.IOException;

public class FeaVisualizer {
	/**
	 * Each uu/vv pair is the cosine and sine of one of nine directions 20 degrees apart, from 0 to
	 * 160; genBasis uses vv/uu as the slope of its line.
	 */
	double[] uu = {1.0000, 0.9397, 0.7660, 0.5000, 0.1736, -0.1736, -0.5000, -0.7660, -0.9397};
	double[] vv = {0.0000, 0.3420, 0.6428, 0.8660, 0.9848, 0.9848, 0.8660, 0.6428, 0.3420};
	
	/**
	 * One color lattice per orientation, indexed [channel][row][col]; filled by loadBasis and read
	 * by visualizeCell.
	 */
	short[][][][] basisManual = new short[9][][][];
	int oris = 9;
	/**
	 * Default side of a square cell in pixels; loadBasis replaces it with the height of the loaded
	 * images.
	 */
	int cellSize = 39;
	
	//return coordinate relative to the center of the image
	int imOrder2CartX(double x){
		// cellSize / 2 is integer division, so with 39 the center is 19; x=0.75 gives
		// (int)(-18.25) = -18, truncated toward zero.
		return (int) (x - cellSize / 2);
	}
	
	public void loadBasis(String dirName) throws IOException{
		
		for(int i = 0; i < oris; i++){
			String fileName = String.format("%s/%d.png", dirName, i);
			MyImage image = new MyImage();
			image.loadFromFile(new File(fileName));
			basisManual[i] = image.getColorLattice();
		}
		
		// Taken from the row count of the first basis; visualizeCell indexes every basis over
		// cellSize rows and columns, so all nine must be square and this size.
		cellSize= basisManual[0][0].length;
	}
	
	int imOrder2CartY(int y){
		return cellSize /2 - y;
	}
	
	int cart2ImOrderX(int x){
		return x + cellSize / 2;
	}
	
	int cart2ImOrderY(int y){
		return cellSize /2 - y;
	}
	
	//visualize basis X orientation
	short[][][] genBasis(int ori){
		if(ori < 0 || ori >= oris){
			System.out.println("orienation does not match");
			return null;
		}
		
		short[][][] cell = new short[3][cellSize][cellSize];
		// ori 0 gives slope 0, a horizontal line on row cellSize/2; ori 4 and 5 give slopes near
		// ±5.67, so the line is steep and sparse because only x is sampled.
		double tan = vv[ori]/ uu[ori];
		
		int cartX;
		int cartY;
		int imOrderY;
		for(int x = 0; x < cellSize; x++){
			// Four sub-column samples per x; e.g. with cellSize 39 and ori 2 (slope about 0.839),
			// x=0 gives cartX -19, cartY -15 and row 34.
			for(int k = 0; k < 4; k++){
				cartX = imOrder2CartX(x + 0.25 * k);
				cartY = (int)(cartX * tan);
				imOrderY = cart2ImOrderY(cartY);
				// Row 0 is skipped along with out-of-range rows; only channel 0 is drawn.
				if(imOrderY > 0 && imOrderY < cellSize)
				cell[0][imOrderY][x] = 255;
			}
			
			
			
		}
		
		return cell;
		
	}
	
	/**
	 * Renders the cellRows by cellCols block of hogMap starting at (topCell, leftCell); the block
	 * must lie inside hogMap.
	 */
	short[][][] visualizePart(double[][][] hogMap, int topCell, int leftCell, int cellRows, int cellCols){
		int imRows = cellRows * cellSize;
		int imCols = cellCols * cellSize;
		
		short[][][] part = new short[3][imRows][imCols];
	
		short[][][] cell;
		double[] hog;
		for(int cellRow = 0; cellRow < cellRows; cellRow++){
			for(int cellCol = 0; cellCol < cellCols; cellCol++){
				hog = hogMap[cellRow + topCell][cellCol + leftCell];
				cell = visualizeCell(hog);
				for(int i = 0; i < cellSize; i++){
					for(int j = 0; j < cellSize; j++){
						part[0][cellRow * cellSize + i][ cellCol * cellSize + j ] = cell[0][i][j];
						part[1][cellRow * cellSize + i][ cellCol * cellSize + j ] = cell[1][i][j];
						part[2][cellRow * cellSize + i][ cellCol * cellSize + j ] = cell[2][i][j];
					}
				}
			}
		}
		
		return part;
	}
	
	/**
	 * Same tiling over the whole of partHog, taking the column count from its first row.
	 */
	public short[][][] visualizePart(double[][][] partHog){
		int cellRows = partHog.length;
		int cellCols = partHog[0].length;
		
		int imRows = cellRows * cellSize;
		int imCols = cellCols * cellSize;
		
		short[][][] part = new short[3][imRows][imCols];
	
		short[][][] cell;
		double[] hog;
		for(int cellRow = 0; cellRow < cellRows; cellRow++){
			for(int cellCol = 0; cellCol < cellCols; cellCol++){
				hog = partHog[cellRow][cellCol];
				cell = visualizeCell(hog);
				for(int i = 0; i < cellSize; i++){
					for(int j = 0; j < cellSize; j++){
						part[0][cellRow * cellSize + i][ cellCol * cellSize + j ] = cell[0][i][j];
						part[1][cellRow * cellSize + i][ cellCol * cellSize + j ] = cell[1][i][j];
						part[2][cellRow * cellSize + i][ cellCol * cellSize + j ] = cell[2][i][j];
					}
				}
			}
		}
		
		return part;
	}
	
	/**
	 * Weighted sum of the bases, one weight per orientation; hog may have at most nine entries.
	 * The compound assignment narrows each sum back to short, dropping fractions.
	 */
	short[][][] visualizeCell(double[] hog){
		short[][][] basis;
		short[][][] cell = new short[3][cellSize][cellSize];
		
		for(int i = 0; i < hog.length; i++){
			basis = basisManual[i];
			for(int row = 0; row < cellSize; row++){
				for(int col = 0; col < cellSize; col++){
					for(int channel = 0; channel < 3; channel++){
						cell[channel][row][col] += (basis[channel][row][col] * hog[i]);
					}
				}
			}
			
		}
		return cell;
	}
	
	/**
	 * Shifts values so the minimum is zero, then scales them to total rows*cols, an average of 1
	 * per cell; e.g. a 1x2 map whose shifted values total 4 is multiplied by 2/4. If every value
	 * is equal the total is zero and all become NaN.
	 */
	public static void normalize(double[][][] hogMap){
		int rows = hogMap.length;
		int cols = hogMap[0].length;
		double min = 65535;
		for(int row = 0; row < rows; row++){
			for(int col = 0; col < cols; col++){
				for(int ori = 0; ori < ObjectModel.CELL_HOG_ORIS; ori++){
					if(hogMap[row][col][ori] < min)
						min = hogMap[row][col][ori];
				}
			}
		}
		
		for(int row = 0; row < rows; row++){
			for(int col = 0; col < cols; col++){
				for(int ori = 0; ori < ObjectModel.CELL_HOG_ORIS; ori++){
					hogMap[row][col][ori] -= min;
				}
			}
		}
		
		
		
		double sum = 0;
		for(int row = 0; row < rows; row++){
			for(int col = 0; col < cols; col++){
				for(int ori = 0; ori < ObjectModel.CELL_HOG_ORIS; ori++){
					sum += hogMap[row][col][ori]; 
				}
			}
		}
		
		for(int row = 0; row < rows; row++){
			for(int col = 0; col < cols; col++){
				for(int ori = 0; ori < ObjectModel.CELL_HOG_ORIS; ori++){
					hogMap[row][col][ori] /= sum;
					hogMap[row][col][ori] *= (rows * cols);
				}
			}
		}
	}
	
	
	/**
	 * Writes part-<id>-<round>.jpg for parts 0 to 3, and the root filter under id 1000.
	 */
	public static void saveVisualModel(String dirName, FeaVisualizer feaVisulizer, int round, ObjectModel objModel) throws IOException{
		//save parts learnt in this round
				for(int partID = 0; partID < 4; partID++){
					double[] hog = objModel.getPart(partID).feaFilter;
					
					Part part = objModel.getPart(partID);
					double[][][] partHog = new double[part.topCells + part.bottomCells][part.leftCells + part.rightCells][ObjectModel.CELL_HOG_ORIS]; 
					
					
					int index = 0;
					// Flat filters run row, then column, then orientation, so index advances
					// fastest over k.
					for(int i = 0; i < part.topCells + part.bottomCells; i++){
						for(int j = 0; j < part.leftCells + part.rightCells; j++){
							for(int k = 0; k < ObjectModel.CELL_HOG_ORIS; k++){
								partHog[i][j][k] = hog[index++];
							}	
						}
					}
					
					normalize(partHog);
					
					
					short[][][] partIm = feaVisulizer.visualizePart(partHog);
					String fileName = String.format("%s/part-%d-%d.jpg", dirName, partID, round);
					MyImage.writeImage(partIm, fileName);
				}
				
				//save root filter
				
				double[][][] rootHog = new double[38][36][ObjectModel.CELL_HOG_ORIS];
				// The root grid is fixed at 38 by 36 cells, so rootFilter must hold at least
				// 38*36*CELL_HOG_ORIS values.
				int index = 0;
				double[] rootFilter = objModel.rootFilter;
				for(int i = 0; i < 38; i++){
					for(int j = 0; j < 36; j++){
						for(int k = 0; k < ObjectModel.CELL_HOG_ORIS; k++){
							rootHog[i][j][k] = rootFilter[index++];
						}	
					}
				}
				normalize(rootHog);
				short[][][] root = feaVisulizer.visualizePart(rootHog);
				String fileName = String.format("%s/part-%d-%d.jpg", dirName, 1000, round);
				MyImage.writeImage(root, fileName);
	}
	
	public static void main(String[] args) throws IOException{
		
		FeaVisualizer feaVisulizer = new FeaVisualizer();
		
		feaVisulizer.loadBasis("/Users/sample/temp/hogMap2");
		
		MyImage image1 = new MyImage();
		image1.loadFromFile(new File("/Users/sample/Documents/temp/triangle.jpg"));
		
		FeatureMapExt feaMap = new FeatureMapExt();
		feaMap.extractFeaMap(image1.getColorLattice());
		
		
		// Renders every cell except those in the first row and column.
		short[][][] hogCell = feaVisulizer.visualizePart(feaMap.hogMap, 1, 1, feaMap.getFeaMapRows() - 1, feaMap.getFeaMapCols() -1);
		MyImage.writeImage(hogCell, "/Users/sample/Documents/temp/hogFea2.png");
	}
}
