package com.mitabex.cv.cnn;

import java.util.ArrayList;

public abstract class CNNLayer {
	ArrayList<CNNFeatureMap> feaMaps;
	CNNLayer prevLayer;
	CNNLayer nextLayer;
	public CNNLayer(){
		feaMaps = new ArrayList<CNNFeatureMap>();
		prevLayer = null;
		nextLayer = null;
	}
	/*forward propagation function. 
	 * we can pass the input of previous layer to 
	 * the output of current layer*/
	abstract void forwardProp();
	/*backprop the sensitivity of each map neuron to the prev layer*/
	abstract void backProp();
	/*backprop the error of output to itself*/
	abstract void backProp(int outputDim);
	public CNNFeatureMap getFeatureMap(int id){
		return feaMaps.get(id);
	}
}
