/*
 * Subclasses extract a list of features from either a 3-D short array or a named file.
 */
package com.mitabex.cv.fpursuit;

import java.util.ArrayList;

public abstract class PursuitableExtractor {

	public  abstract ArrayList<PursuitableBase> extractFeas(short[][][] lattice);

	public abstract ArrayList<PursuitableBase> extractFeas(String fileName);

}
