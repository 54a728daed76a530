/*
 * Holds a one-element classifier weight array and a list of part models.
 */
package com.mitabex.cv.partmodel;

import java.util.ArrayList;

public class ObjModel {
	double[] classifier = new double[1];
	ArrayList<PartModel> parts = new ArrayList<PartModel>();

}
