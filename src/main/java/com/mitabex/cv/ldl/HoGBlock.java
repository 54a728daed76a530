/*
 * Plain holder for one HoG block's position and its cell grid.
 */
package com.mitabex.cv.ldl;

/**
 * 表示1个HoG块
 *
 */
public class HoGBlock {
	/**
	 * Not included in toString.
	 */
	int blockID;	//HoG块ID
	int top;	//HoG块坐标
	int left;
	/**
	 * Side length in pixels of each cell. It is not printed by toString.
	 */
	int cellSize;	//cell长宽
	int cellRows;
	int cellCols;
	public int getTop() {
		return top;
	}
	public void setTop(int top) {
		this.top = top;
	}
	public int getLeft() {
		return left;
	}
	public void setLeft(int left) {
		this.left = left;
	}
	public int getCellSize() {
		return cellSize;
	}
	public void setCellSize(int cellSize) {
		this.cellSize = cellSize;
	}
	public int getCellRows() {
		return cellRows;
	}
	public void setCellRows(int cellRows) {
		this.cellRows = cellRows;
	}
	public int getCellCols() {
		return cellCols;
	}
	public void setCellCols(int cellCols) {
		this.cellCols = cellCols;
	}
	
	/**
	 * Prints only the position and the grid shape, so two blocks with different IDs or cell sizes
	 * can print the same text.
	 */
	@Override
	public String toString(){
		String ret= String.format("top:%d left:%d rows:%d cols:%d",top,left,cellRows,cellCols);
		return ret;
	}
	
}
