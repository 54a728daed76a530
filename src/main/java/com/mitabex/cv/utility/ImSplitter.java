/*
 * Cuts the image into non-overlapping height-by-width tiles in row-major order, copying each
 * tile's three colour channels into a new double lattice wrapped in a Patch.
 */
package com.mitabex.cv.utility;

import java.util.ArrayList;
import java.util.List;

public class ImSplitter {
	public List<Patch> splitImage(MyImage im,int width, int height){
		int rows = im.getRows();
		int cols = im.getCols();
		// Integer division drops edge remainders: 100 rows with height 30 gives 3 patch rows, and
		// the last 10 rows are never copied.
		int patchRows = rows/height;
		int patchCols = cols/width;
		List<Patch> patches = new ArrayList<Patch>();
		short[][][] imColorLattice = im.getColorLattice();
		for(int i=0;i<patchRows;i++){			
			for(int j=0;j<patchCols;j++){
				Patch patch = new Patch();
				double[][][] lattice = new double[height][width][3];
				for(int k=0;k<height;k++){
					for(int l=0;l<width;l++){
						lattice[k][l][0] = imColorLattice[i*height+k][j*width+l][0];
						lattice[k][l][1] = imColorLattice[i*height+k][j*width+l][1];
						lattice[k][l][2] = imColorLattice[i*height+k][j*width+l][2];
					}
				}
				patch.setLattice(lattice);
				patches.add(patch);
			}
		}
		return patches;
	}
}
