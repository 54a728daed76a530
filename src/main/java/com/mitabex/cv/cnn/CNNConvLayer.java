/*
 * Convolutional layer: each of its feature maps combines several previous-layer maps through one
 * kernel whose depth equals the number of inputs. addFeatureMap wires each map to its inputs in
 * both directions, which the backward pass relies on. forwardProp slides the kernel with stride 1
 * and no padding, applies tanh, and stores the activation derivative. backProp(outputDim) first
 * stores kernel and bias gradients in slot outputDim, then pushes sensitivities into the previous
 * layer's maps; it needs forwardProp's values and this layer's partialDiff already set.
 */
package com.mitabex.cv.cnn;

public class CNNConvLayer extends CNNLayer{
	public CNNConvLayer (CNNLayer prevLayer){
		this.prevLayer = prevLayer;
	}
	/**
	 * ids index the previous layer's maps, and the kernel spans (2*halfHeight+1) by
	 * (2*halfWidth+1) with one slice per id. A null ids adds nothing and returns null.
	 */
	public CNNConvolvedFeaMap addFeatureMap (int[] ids, int halfHeight, int halfWidth){
		 if (ids == null){
			 System.out.println("No feature map is attached!");
			 return null;
		 }
		 CNNConvKernal kernal = new CNNConvKernal(halfHeight, halfWidth, ids.length);
		 CNNFeatureMap[] inputFeaMaps = new CNNFeatureMap[ids.length];
		 for (int i = 0; i < ids.length; i++){
			 inputFeaMaps[i] = prevLayer.getFeatureMap(ids[i]);
		 }
		 CNNConvolvedFeaMap feaMap = new CNNConvolvedFeaMap(inputFeaMaps, kernal);
		 for (int i = 0; i < ids.length; i++){
			 // This back-link lets backPropForFeaMap find every map that an input feeds.
			 inputFeaMaps[i].affectedFeaMaps.add(feaMap);
		 }
		 feaMaps.add(feaMap);
		 return feaMap;
		 
	}
	
	void forwardProp(){
		for (CNNFeatureMap map : feaMaps){
			
			CNNConvolvedFeaMap convMap = (CNNConvolvedFeaMap)map;
			int rows = convMap.getRows();
			int cols = convMap.getCols();
			int depth = convMap.appliedKernal.getDepth();
			int halfWidth = convMap.appliedKernal.getHalfWidth();
			int halfHeight = convMap.appliedKernal.getHalfHeight();
			CNNFeatureMap[] inputs = convMap.inputMaps;
			CNNConvKernal kernal = convMap.appliedKernal;
			double sum;
			// The window's top-left corner is (row,col) and it extends 2*half further, so the
			// inputs need rows+2*halfHeight rows. With halfHeight 1, output row 0 reads input rows
			// 0 to 2.
			for (int row = 0; row < rows; row++){
				for (int col = 0; col < cols; col++){
					sum = 0;
					int top = row;
					int bottom = row + halfHeight * 2;
					int left = col;
					int right = col + halfWidth * 2;
					
					for (int i = top; i <= bottom; i++){
						for (int j = left; j <= right; j++){
							for (int k = 0; k < depth; k++){
								// Slice k of the filter applies only to input map k, and all
								// slices add into one sum.
								sum += inputs[k].outputValues[i][j] * 
									   kernal.filter[k][i - top][j - left];
							}
						}
					}
					sum += kernal.bias;
					convMap.outputValues[row][col] = Math.tanh(sum);
					// tanh's derivative written from its output: 1 minus the output squared, so an
					// output of 0.5 gives 0.75.
					convMap.diffOfSigmoid[row][col] = 1.0 - convMap.outputValues[row][col] * convMap.outputValues[row][col];
				}
			}
		}
	}
	
	void backProp(){
		
		
	}
	/**
	 * The weight gradient at slice i, offset (j,k), sums each input value at (row+j, col+k) times
	 * the output sensitivity at (row,col). The bias gradient is the sum of all sensitivities. Both
	 * are stored under outputDim, keeping one slot per output dimension.
	 */
	void backPropForKernalPartial (CNNConvolvedFeaMap feaMap, int outputDim){
		CNNConvKernal kernal = feaMap.appliedKernal;
		int depth = kernal.getDepth();
		for (int i = 0; i < depth; i++){
			CNNFeatureMap input = feaMap.inputMaps[i];
			for (int j = 0; j < kernal.halfHeight * 2 + 1; j++){
				for (int k = 0; k < kernal.halfWidth * 2 + 1; k++){					
					double partialSum = 0;
					for (int row = 0; row < feaMap.getRows(); row++){
						for (int col = 0; col < feaMap.getCols(); col++){
							int pooledRow = row + j;
							int pooledCol = col + k;
							double val = input.outputValues[pooledRow][pooledCol];
							partialSum += val * feaMap.partialDiff[row][col];
						}
					}
					kernal.filterPartials[outputDim][i][j][k] = partialSum;
				}
			}
		}
		//compute partials for bias
		double partialSum = 0;
		for (int row = 0; row < feaMap.getRows(); row++){
			for (int col = 0; col < feaMap.getCols(); col++){
				partialSum += feaMap.partialDiff[row][col];
			}
		}
		kernal.biasPartial[outputDim] = partialSum;
	}
	/**
	 * Overwrites each input position's sensitivity with the sum, over kernel offsets (k,l), of
	 * filter weight times input derivative times output sensitivity at (row-k, col-l). Offsets
	 * whose output position falls outside the tested range are skipped.
	 */
	void backPropForFeaMap(CNNConvolvedFeaMap feaMap){
		CNNFeatureMap[] inputs = feaMap.inputMaps;
		CNNConvKernal kernal = feaMap.appliedKernal;
		int halfHeight = kernal.halfHeight;
		int halfWidth = kernal.halfWidth;
		int depth = inputs.length;
		for (int i = 0; i < depth; i++){
			CNNFeatureMap input = inputs[i];
			for (int row = 0; row < input.getRows(); row++){
				for (int col = 0; col < input.getCols(); col++){
					double partialSum = 0;
					for (int k = 0; k < halfHeight * 2 + 1; k++){
						for (int l = 0; l < halfWidth * 2 + 1; l++){
							int affectedRow = row - k;
							int affectedCol = col - l;
							//check the affect range
							if (affectedRow >= 0 && affectedRow + halfHeight * 2 + 1 < input.getRows()
							 && affectedCol >= 0 && affectedCol + halfWidth * 2 + 1 < input.getCols()){
								double scale = kernal.filter[i][k][l];
								partialSum += scale * input.diffOfSigmoid[row][col] * 
										feaMap.partialDiff[affectedRow][affectedCol];
								
							}
						}
					}
					input.partialDiff[row][col] = partialSum;
				}
			}
		}
	}
	void backPropForFeaMap(){
		for (CNNFeatureMap prevLayerFeaMap : prevLayer.feaMaps){
			// Partials are cleared first because every conv map this input feeds adds to them
			// below, so a shared input ends with the total.
			prevLayerFeaMap.clearPartialDiff();
			for (CNNFeatureMap affectedFeaMap : prevLayerFeaMap.affectedFeaMaps){
				CNNConvolvedFeaMap affConvFeaMap = 
						(CNNConvolvedFeaMap)affectedFeaMap;
				CNNConvKernal kernal = affConvFeaMap.appliedKernal;
				// find the kernel depth slice that applies to this input map
				int i;
				// Leaves i at the slot this input occupies in the conv map, which selects the
				// matching filter slice.
				for ( i = 0; i < affConvFeaMap.inputMaps.length; i++){
					if (affConvFeaMap.inputMaps[i] == prevLayerFeaMap)
						break;
					
				}
			
				for (int row = 0; row < prevLayerFeaMap.getRows(); row++){
					for (int col = 0; col < prevLayerFeaMap.getCols(); col++){
						double partialSum = 0;
						for (int k = 0; k < kernal.halfHeight * 2 + 1; k++){
							for (int l = 0; l < kernal.halfWidth * 2 + 1; l++){
								int affectedRow = row - k;
								int affectedCol = col - l;
								//check the affect range
								if (affectedRow >= 0 && affectedRow + kernal.halfHeight * 2 + 1 <= prevLayerFeaMap.getRows()
								 && affectedCol >= 0 && affectedCol + kernal.halfWidth * 2 + 1 <= prevLayerFeaMap.getCols()){
									double scale = kernal.filter[i][k][l];
									partialSum += scale * prevLayerFeaMap.diffOfSigmoid[row][col] * 
											affectedFeaMap.partialDiff[affectedRow][affectedCol];
									
								}
						
							}
						}
						
						prevLayerFeaMap.partialDiff[row][col] += partialSum;
						
					}

				}
			}
			
		}
	}
	/**
	 * All kernel partials are taken before sensitivities flow back; both read this layer's
	 * partialDiff.
	 */
	@Override void backProp(int outputDim){
		for (CNNFeatureMap feaMap: feaMaps){
			CNNConvolvedFeaMap convFeaMap = (CNNConvolvedFeaMap) feaMap;
			backPropForKernalPartial(convFeaMap, outputDim);
			
		}
		backPropForFeaMap();
	}
}
