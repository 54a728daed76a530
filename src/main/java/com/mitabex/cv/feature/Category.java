/*
 * Category has one package-private genModel method, which returns null on every call.
 */
package com.mitabex.cv.feature;

import com.mitabex.cv.model.ProbModel;

public class Category {
	ProbModel genModel(){
		return null;
	}
}
