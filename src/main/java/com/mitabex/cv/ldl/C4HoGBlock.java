package com.mitabex.cv.ldl;

public class C4HoGBlock {
	int top;	// top location of the tested HoG block
	int left; 	// left location of the HoG block
	int bottom; // bottom of the HoG block
	int right;	// right
	
}
