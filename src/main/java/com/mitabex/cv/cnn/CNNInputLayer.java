/*
 * Input layer: holds one map, or one per channel, and loads raw values into them. Each value is
 * squashed through tanh, and 1 minus its square is kept as the derivative used by later backward
 * passes. Its propagation methods do nothing because no layer precedes it.
 */
package com.mitabex.cv.cnn;

/*the input layer of CNN*/
public class CNNInputLayer extends CNNLayer{
	/**
	 * Set only by the two-argument constructor; the channel constructor leaves it null.
	 */
	CNNFeatureMap input = null;
	public CNNInputLayer (int rows, int cols){
		input = new CNNFeatureMap(rows, cols);
		feaMaps.add(input);
	}
	public CNNInputLayer (int rows, int cols, int channels){
		for (int i = 0; i <  channels; i++){
			final CNNFeatureMap feaMap = new CNNFeatureMap(rows, cols);
			feaMaps.add(feaMap);
		}
	}
	
	/**
	 * Reads exactly three channels, rgb[0] to rgb[2], so the layer needs at least three maps. On a
	 * size mismatch it prints a message and returns, and channels already written stay loaded.
	 */
	public void setInput(double[][][] rgb){
		for (int i = 0; i < 3; i++){
			double[][] input = rgb[i];
			final CNNFeatureMap feaMap = feaMaps.get(i);
			if (input.length != feaMap.getRows() || input[0].length != feaMap.getCols()){
				System.out.printf("\ndimension does not match!");
				return;
			}
			int rows = input.length;
			int cols = input[0].length;
			double val;
			for (int row = 0; row < rows; row++){
				for (int col = 0; col < cols; col++){
					val = input[row][col];
					feaMap.outputValues[row][col] = Math.tanh(val);
					feaMap.diffOfSigmoid[row][col] = 1.0 - feaMap.outputValues[row][col] * feaMap.outputValues[row][col];
				}
			}
				
		}
	}
	/**
	 * Loads map 0 only; the width check looks at the first row alone.
	 */
	public void setInput(double[][] input){
		
		final CNNFeatureMap feaMap = feaMaps.get(0);
		if (input.length != feaMap.getRows() || input[0].length != feaMap.getCols()){
			System.out.printf("\ndimension does not match!");
			return;
		}
		int rows = input.length;
		int cols = input[0].length;
		double val;
		for (int row = 0; row < rows; row++){
			for (int col = 0; col < cols; col++){
				val = input[row][col];
				feaMap.outputValues[row][col] = Math.tanh(val);
				feaMap.diffOfSigmoid[row][col] = 1.0 - feaMap.outputValues[row][col] * feaMap.outputValues[row][col];
			}
		}
		
	}
	
	
	
	@Override
	public void forwardProp() {}
	@Override
	void backProp() { }

	@Override
	void backProp(int outputDim) {}
}
