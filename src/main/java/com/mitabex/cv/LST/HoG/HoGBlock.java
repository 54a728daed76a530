/*
 * A block with inclusive corners that setPos sets and genCells splits into an equal grid of cells.
 */
package com.mitabex.cv.LST.HoG;

import java.util.ArrayList;

///
/// A block of the image, split into rows*cols cells; the cells are kept row by row.
///
public class HoGBlock {
    int top;
    int left;
    int bottom;
    int right;
    ArrayList<HoGCell> cells = new ArrayList<HoGCell>();

    public void setPos(int top, int left, int bottom, int right) {
        this.top = top;
        this.left = left;
        this.bottom = bottom;
        this.right = right;
    }

    /**
     * Must be called after setPos, since the cell bounds are derived from the block's corners; a
     * zero rows or cols throws ArithmeticException.
     */
    public void genCells(int rows, int cols) {
        cells.clear();
        // Integer division drops leftover pixels at the bottom and right. A block spanning 0..9
        // split into 3 rows gives cells 3 high covering 0..8.
        int cellHeight = (bottom - top + 1) / rows;
        int cellWidth = (right - left + 1) / cols;
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                HoGCell cell = new HoGCell();
                cell.top = top + i * cellHeight;
                cell.left = left + j * cellWidth;
                cell.bottom = cell.top + cellHeight - 1;
                cell.right = cell.left + cellWidth - 1;
                cells.add(cell);
            }
        }
    }

    public int getCellSize() {
        return cells.size();
    }
}
