/*
 * Holds one feature's ID with its lemda, z and gain values.
 */
package com.mitabex.cv.ldl;

public class SelectedRec{
	double lemda;
	double z;
	double gain;
	int feaID;
}
