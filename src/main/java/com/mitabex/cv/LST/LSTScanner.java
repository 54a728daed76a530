/*
 * Builds windows and sub-templates from the active bases of the LSTemplate passed to the
 * constructor. getSubLSTs moves bases out of that template into each block candidate; it keeps the
 * candidate if the candidate's gain exceeds minGain and otherwise hands the bases back.
 */
package com.mitabex.cv.LST;

import java.util.ArrayList;
import java.util.Iterator;

public class LSTScanner {
	LSTemplate lst;

	int halfSize = 8;

	int cellSize = 8;
	
	public LSTScanner(LSTemplate lst) {
		this.lst = lst;
	}

	public void setLST(LSTemplate lst) {

	}

	public void scanLST(LSTemplate lst) {

	}

	public ArrayList<Rectangle> genLSTWins(int wins, int baseHeight, int baseWidth, int heightVar, int widthVar) {
		ArrayList<Rectangle> rects = new ArrayList<Rectangle>();
		Rectangle rect = null;
		for (int i = 0; i < lst.activeBasis.size(); i++) {
			ActiveBase base = lst.activeBasis.get(i);
			int x = base.xInBBox;
			int y = base.yInBBox;
			// The cast applies to the whole sum before the integer halving: baseHeight 16,
			// heightVar 8 and random 0.5 give 10, so y 20 yields rows 10 to 29.
			int halfHeight = (int) (baseHeight + heightVar * Math.random()) / 2;
			int halfWidth = (int) (baseWidth + widthVar * Math.random()) / 2;
			int top = y - halfHeight;
			int left = x - halfWidth;
			int bottom = y + halfHeight - 1;
			int right = x + halfWidth - 1;
			// Windows past these fixed limits are dropped, so fewer rectangles than bases may be
			// returned.
			if (top >= 0 && left >= 0 && bottom < 160 && right < 96) {
				rect = new Rectangle(top, left, bottom, right);
				rects.add(rect);
			}
		}
		return rects;
	}

	/**
	 * used to get all subLSTs from current LSTs
	 */
	public ArrayList<LSTemplate> getSubLSTs(int cellRows, int cellCols, int cellSize, int minGain, int step) {
		ArrayList<LSTemplate> lsts = new ArrayList<LSTemplate>();
		int topInBBox = lst.topInBBox;
		int leftInBBox = lst.leftInBBox;
		int bottomInBBox = lst.bottomInBBox;
		int rightInBBox = lst.rightInBBox;
		LSTemplate lstCandidate;
		int x, y;
		int blockWidth = cellCols * cellSize;
		int blockHeight = cellRows * cellSize;

		// For example, bottom 95 with cellRows 4 and cellSize 8 gives blockHeight 32, so block
		// origins stop below y 55.
		int rightBoundInBBox = rightInBBox - blockWidth - cellSize;
		int bottomBoundInBBox = bottomInBBox - blockHeight - cellSize;
		for (y = Math.max(topInBBox, cellSize); y < bottomBoundInBBox; y = y + step) {
			for (x = Math.max(leftInBBox, cellSize); x < rightBoundInBBox; x = x + step) {
				lstCandidate = new LSTemplate();
				lstCandidate.topInBBox = y;
				lstCandidate.leftInBBox = x;
				lstCandidate.bottomInBBox = y + blockHeight - 1;
				lstCandidate.rightInBBox = x + blockWidth - 1;
				double gainSum = 0;
				for (Iterator<ActiveBase> iter = lst.activeBasis.iterator(); iter.hasNext();) {
					ActiveBase base = iter.next();
					// A base must sit halfSize inside every block edge, so a 32-high block at y
					// accepts bases from y+8 to y+23.
					if (base.xInBBox >= x + halfSize && base.xInBBox < x + blockWidth - halfSize && base.yInBBox >= y
							+ halfSize && base.yInBBox < y + blockHeight - halfSize) {
						lstCandidate.addBase(base);
						// A base kept by an accepted candidate is no longer in the held template,
						// so later block positions cannot take it.
						iter.remove();
						gainSum += base.gain;
					}
				}
				if (gainSum > minGain) {
					lsts.add(lstCandidate);
					continue;
				}
				// Bases of a rejected candidate are handed back to the held template through
				// addBase.
				if (lstCandidate.activeBasis != null) {
					for (ActiveBase base : lstCandidate.activeBasis) {
						lst.addBase(base);
					}
				}
			}
		}
		return lsts;
	}
}
