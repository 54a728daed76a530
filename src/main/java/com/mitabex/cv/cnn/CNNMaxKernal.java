package com.mitabex.cv.cnn;

/*in the max down layer, it simply computes the max in its kernal range*/
public class CNNMaxKernal {
	int verStep;
	int horStep;
	double scale;// scale after max down sampling
	double bias;
}
