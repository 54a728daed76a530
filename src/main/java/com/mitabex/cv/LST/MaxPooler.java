/*
 * Records, for each image and each of 16 orientations, the strongest filter energy near every
 * second pixel of a window. maxPooling stores the filtered images and the window bounds in fields,
 * and shiftmax reads those fields, so shiftmax gives meaningful results only after maxPooling has
 * set them. Each pooled value, with its orientation and position, is written to per-image arrays.
 * Its energy is also added to a sum over all images.
 */
package com.mitabex.cv.LST;

public class MaxPooler{

	FilteredImages filteredImages = null;
	int top = 0;
	int left = 0;
	int bottom = 0;
	int right = 0;
	
	public MaxPooledImages maxPooling( FilteredImages filtered, int halfSize, int top, int left, int bottom, int right ) {
		MaxPooledImages maxPooled = new MaxPooledImages();
		filteredImages = filtered;
		
		int h = halfSize;
		int sub = 2;
		int L = 2;
		int sx = right - left + 1;
		int sy = bottom - top + 1;
		int N = 16;
		int n = filtered.getImageNum();
		
		this.top = top;
		this.left = left;
		this.right = right;
		this.bottom = bottom;
		
		maxPooled.allocate(n, N, filtered.getImageRows(0), filtered.getImageCols(0));
		maxPooled.setUnfilteredImages(filtered.getUnfilteredImages());
		
		// The grid runs over window-relative pixel (x*2-1, y*2-1), and integer division already
		// floors. Example: with h=8 and sx=100, x runs from 4+2=6 while below 46-3=43, so columns
		// 11 to 83.
		for( int x = (int) Math.floor((h + 1) / sub) + L; x < Math.floor((sx - h) / sub) - 1 - L; x++ ) {
			for( int y = (int) Math.floor((h + 1) / sub) + L; y < Math.floor((sy - h) / sub) - 1 - L; y++ ) {
				for( int ind = 0; ind < N; ind++ ) {
					for( int i = 0; i < n; i++ ) {
						PosRecord pos = shiftmax( i, ind, x * sub - 1, y * sub - 1 );
						maxPooled.maxPooled[i][ind][y * sub - 1][x * sub - 1] = pos.energy;
						maxPooled.sumPooled[ind][y * sub - 1][x * sub - 1] += pos.energy;
						maxPooled.corresOri[i][ind][y * sub - 1][x * sub - 1] = pos.ori;
						maxPooled.corresX[i][ind][y * sub - 1][x * sub - 1] = pos.x;
						maxPooled.corresY[i][ind][y * sub - 1][x * sub - 1] = pos.y;
					}
					// A sum whose mean over the n images is negative is clamped to zero.
					if( maxPooled.sumPooled[ind][y * sub - 1][x * sub - 1] / n < 0 )
						maxPooled.sumPooled[ind][y * sub - 1][x * sub - 1] = 0;
				}
			}
		}
		
		return maxPooled;
	}
	
	
	/**
	 * Searches five positions shifted along orientation ind, and at each one tries orientations
	 * ind-1, ind and ind+1, wrapping so that 15+1 becomes 0. The search keeps the first strictly
	 * largest energy. The returned x and y are window-relative. If every shifted position is out
	 * of bounds, the returned record keeps its default zero fields.
	 */
	public PosRecord shiftmax( int i, int ind, int x, int y ) {
		int sy = filteredImages.filteredEnergy[i][0][ind].length;
		int sx = filteredImages.filteredEnergy[i][0][ind][0].length;
		PosRecord pos = new PosRecord();
		double m = -65535;
		int L = 2;
		int ore = 1;
		int N = 16;
		
		for( int l = -L; l <= L; l++ ) {
			int x1 = x + ShiftMap.sinsh[ind][l + L];
			int y1 = y + ShiftMap.cossh[ind][l + L];
			
			if( x1 < 0 || x1 >= sx || y1 < 0 || y1 >= sy )
				continue;
			
			for( int de = -ore; de <= ore; de++ ) {
				int d = de + ind;
				int d1 = d;
				if( d < 0 ) d1 = d + N;
				if( d >= N ) d1 = d - N;
				
				if( filteredImages.filteredEnergy[i][0][d1][y1 + top][x1 + left] > m ) {
					m = filteredImages.filteredEnergy[i][0][d1][y1 + top][x1 + left];
					pos.x = x1;
					pos.y = y1;
					pos.ori = d1;
					pos.energy = m;
					pos.de = de;
				}
			}
		}
		
		return pos;
	}
}
