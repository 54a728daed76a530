/*
 * Holds four edge coordinates, set by the constructor or the setters. There is no check that top
 * is at most bottom or that left is at most right; the width is right - left + 1.
 */
package com.mitabex.cv.LST;

/**
 * 矩形区域，四边坐标都包含在内
 */
public class Rectangle {
	int top;
	int left;
	int bottom;
	int right;

	public Rectangle(int top, int left, int bottom, int right){
		this.top = top;
		this.left = left;
		this.bottom = bottom;
		this.right = right;
	}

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
	public int getBottom() {
		return bottom;
	}
	public void setBottom(int bottom) {
		this.bottom = bottom;
	}
	public int getRight() {
		return right;
	}
	public void setRight(int right) {
		this.right = right;
	}
}
