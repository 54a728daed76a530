/*
 * Output of a valid convolution, with no padding: the map shrinks by twice each half size, so
 * 28×28 input with half sizes 2 gives 24×24, sized from inputMaps[0] only.
 */
package com.mitabex.cv.cnn;

public class CNNConvolvedFeaMap extends CNNFeatureMap {
	CNNFeatureMap[] inputMaps;
	CNNConvKernal appliedKernal;

	public CNNConvolvedFeaMap(CNNFeatureMap[] inputMaps, CNNConvKernal kernal) {
		final int rows = inputMaps[0].getRows();
		final int cols = inputMaps[0].getCols();
		final int outputRows = rows - kernal.getHalfHeight() * 2;
		final int outputCols = cols - kernal.getHalfWidth() * 2;
		create(outputRows, outputCols);
		this.inputMaps = inputMaps;
		appliedKernal = kernal;
	}

}
