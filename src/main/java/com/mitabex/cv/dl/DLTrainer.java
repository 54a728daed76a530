/*
 * Trains a three-stage convolutional network on image triplets so that o1's output moves toward
 * o2's and away from o3's, by gradient descent on the sum over samples of the squared output
 * distance o1–o2 minus the squared distance o1–o3. Call init first: it builds the layers and sizes
 * the per-kernel arrays. learn zeroes the accumulators. For each sample, gradForCNNOutput stores
 * outputs and per-output partials for o1, o2 and o3, and sumTargetGrad folds them into the target
 * gradient. updateNetwork then steps every filter weight and bias against that gradient.
 */
package com.mitabex.cv.dl;

import com.mitabex.cv.cnn.CNNConvKernal;
import com.mitabex.cv.cnn.CNNConvLayer;
import com.mitabex.cv.cnn.CNNInputLayer;
import com.mitabex.cv.cnn.CNNNetwork;

import java.util.ArrayList;
import java.util.Arrays;

public class DLTrainer {
	
	/*
	   下面的数组记录滤波器/偏置参数，来源于某个样本i(例如o1)的CNN输出O相对于今次要更新的参数的偏导
	*/
	double[][][][][] filterPartialFromO1 = null;
	/**
	 * Indexed [kernel][output dimension][depth][row][col], as sumTargetGrad reads them; null per
	 * kernel until gradForCNNOutput fills them.
	 */
	double[][][][][] filterPartialFromO2 = null;
	double[][][][][] filterPartialFromO3 = null;
	double[][] biasPartialFromO1 = null;
	double[][] biasPartialFromO2 = null;
	double[][] biasPartialFromO3 = null;
	
	/*
	   下面的数组，记录目标函数相对于今次要更新的参数的偏导，在各个样本上的累加
	*/
	double[][][][] filterPartialForTargetFunc = null;
	/**
	 * One bias gradient per kernel, in getConvKernals order.
	 */
	double[]       biasPartialForTargetFunc = null;
	
	CNNNetwork     cnnNetwork = new CNNNetwork();
	
	//当前的o1/o2/o3在CNN前向传播的输出
	double[] outputForO1;
	double[] outputForO2;
	double[] outputForO3;
	
	int inputRows = 100;
	int inputCols = 100;
	
	double rate = 0.01;
	
	public double[][][][] getFilterPartial(){
		return filterPartialForTargetFunc;
	}
	public double[] getBiasPartial(){
		return biasPartialForTargetFunc;
	}
	
	public void init(){
		
		// 100x100 input with three channels, matching the o1/o2/o3 arrays built by
		// loadTrainSamples.
		cnnNetwork.createInputLayer(inputRows,inputCols,3);
		CNNConvLayer convLayer = cnnNetwork.createConvLayer();
		int[] inputs = new int[3];
		inputs[0]=0;
		inputs[1]=1;
		inputs[2]=2;
		// 32 feature maps, each reading all three input channels.
		for(int i=0;i<32;i++){
			convLayer.addFeatureMap(inputs, 2, 2);
		}
		cnnNetwork.createPoolLayer(2, 2);
		
		convLayer = cnnNetwork.createConvLayer();
		// Two groups: group i reads previous maps i*16 to i*16+15 and adds 8 maps, giving 16 maps
		// in total.
		inputs   = new int[16];
		for(int i=0;i<2;i++){
			for(int j=0;j<16;j++){
				inputs[j] = i*16+j;
			}
			for(int j=0;j<8;j++){
				convLayer.addFeatureMap(inputs, 2, 2);
			}
		}
		cnnNetwork.createPoolLayer(2, 2);
		
		convLayer = cnnNetwork.createConvLayer();
		// Two groups of 8 previous maps, one output map each, so this stage ends with two maps.
		inputs   = new int[8];
		for(int i=0;i<2;i++){
			for(int j=0;j<8;j++){
				inputs[j] = i*8+j;
			}
			convLayer.addFeatureMap(inputs, 2, 2);
		}
		cnnNetwork.createPoolLayer(2, 2);
		
		cnnNetwork.allocateBuffer();
		
		System.out.printf("\noutput dim:%d",cnnNetwork.getOutputDims());

		ArrayList<CNNConvKernal>  kernals      = cnnNetwork.getConvKernals();
		int                       convKernals  = cnnNetwork.getConvKernalCounts();
		
		// Only the outer kernel index is allocated here; gradForCNNOutput allocates the inner
		// arrays from each kernel's partial shape.
		filterPartialFromO1 = new double[convKernals][][][][];
		filterPartialFromO2 = new double[convKernals][][][][];
		filterPartialFromO3 = new double[convKernals][][][][];
		biasPartialFromO1   = new double[convKernals][];
		biasPartialFromO2   = new double[convKernals][];
		biasPartialFromO3   = new double[convKernals][];
		
		filterPartialForTargetFunc = new double[convKernals][][][];
		for(int i=0;i<kernals.size();i++){
			CNNConvKernal kernal = kernals.get(i);
			// Filter side lengths are 2*half+1; a half size of 2 gives a 5x5 plane per depth
			// slice.
			filterPartialForTargetFunc[i] = new double[kernal.getDepth()][kernal.getHalfHeight()*2+1][kernal.getHalfWidth()*2+1];
			
		}
		biasPartialForTargetFunc  = new double[convKernals];
		
	   
	}
	
	/*
	   设置CNNNetwork里各滤波器的参数，以及滤波层各单元的偏置项 
	*/
	public void setKernalParams(double[][][][] filterParams,double[] biasParams){
		// Parameters are matched by position in getConvKernals, so filterParams[i] and
		// biasParams[i] must follow that order and be at least the filter's size; plane sizes are
		// taken from the first slice and first row.
		ArrayList<CNNConvKernal> kernals = cnnNetwork.getConvKernals();
		for(int i=0;i<kernals.size();i++){
			CNNConvKernal kernal = kernals.get(i);
			double[][][] filter = kernal.getFilter();
			for(int d=0;d<filter.length;d++){
				for(int j=0;j<filter[0].length;j++){
					for(int k=0;k<filter[0][0].length;k++){
						filter[d][j][k] = filterParams[i][d][j][k];
					}
				}
			}
			kernal.setBias(biasParams[i]);
		}
	}
	
	/*
	   迭代学习的过程：
	   1)计算梯度
	   2)梯度累加
	   3)修改参数
	*/
	public void learn(ArrayList<TrainingSample> samples){
		// Accumulators are reset on each call, so each update uses only this batch's gradient, not
		// earlier ones.
		for(double[][][] partial:filterPartialForTargetFunc){
			for(double[][] plane:partial){
				for(double[] row:plane){
					Arrays.fill(row, 0);
				}
			}
		}
		Arrays.fill(biasPartialForTargetFunc, 0);
		for(TrainingSample sample:samples){
			gradForCNNOutput(sample);
			sumTargetGrad();
		}
		
		updateNetwork(rate);
	}
	
	/*
	   这一步中，根据累加的梯度，调整每一个滤波器的参数，以及每一个卷积层单元的偏置项
	*/
	public void updateNetwork(double rate){
		// Plain gradient step: with rate 0.01 and an accumulated partial of 2.5, a weight drops by
		// 0.025.
		ArrayList<CNNConvKernal> convKernals = cnnNetwork.getConvKernals();
		for(int i=0;i<convKernals.size();i++){
			CNNConvKernal kernal = convKernals.get(i);
			for(int j=0;j<kernal.getDepth();j++){
				for(int k=0;k<kernal.getHalfHeight()*2+1;k++){
					for(int l=0;l<kernal.getHalfWidth()*2+1;l++){
						kernal.getFilter()[j][k][l] -= rate*filterPartialForTargetFunc[i][j][k][l];
					}
				}
			}
			double bias = kernal.getBias();
			bias -= rate*biasPartialForTargetFunc[i];
			kernal.setBias(bias);
		}
	}
	
	public void gradForCNNOutput(TrainingSample sample){
		
		// Each of the three images gets its own forward and backward pass; the results are read
		// right after, before the next image's pass.
		double[][][]     input = sample.o1;
		CNNInputLayer inputLayer = cnnNetwork.getInputLayer();
		inputLayer.setInput(input);
		
		cnnNetwork.forwardProp();
		cnnNetwork.backProp();
		

		outputForO1 = cnnNetwork.getOutputVals();
		
		ArrayList<CNNConvKernal>  convKernals = cnnNetwork.getConvKernals();
		for(int i=0;i<convKernals.size();i++){
			CNNConvKernal kernal = convKernals.get(i);
			double[][][][] filterPartials = kernal.getFilterPartials();
			// Copied into fresh arrays before the o2 and o3 passes run, so the values kept for o1
			// do not depend on the kernel's own partial buffer.
			filterPartialFromO1[i]        = new double[filterPartials.length][filterPartials[0].length][filterPartials[0][0].length][filterPartials[0][0][0].length];
			copy(filterPartials,filterPartialFromO1[i]);
			
			double[] biasPartials = kernal.getBiasPartials();
			biasPartialFromO1[i]  = new double[biasPartials.length];
			copy(biasPartials,biasPartialFromO1[i]);
		}
		
		input         = sample.o2;
		inputLayer    = cnnNetwork.getInputLayer();
		inputLayer.setInput(input);
		

		cnnNetwork.forwardProp();
		cnnNetwork.backProp();
		outputForO2 = cnnNetwork.getOutputVals();
		

		convKernals.clear();
		convKernals = cnnNetwork.getConvKernals();
		for(int i=0;i<convKernals.size();i++){
			CNNConvKernal kernal = convKernals.get(i);
			double[][][][] filterPartials  = kernal.getFilterPartials();
			filterPartialFromO2[i]         = new double[filterPartials.length][filterPartials[0].length][filterPartials[0][0].length][filterPartials[0][0][0].length];
			copy(filterPartials,filterPartialFromO2[i]);
			
			double[] biasPartials = kernal.getBiasPartials();
			biasPartialFromO2[i]  = new double[biasPartials.length];
			copy(biasPartials,biasPartialFromO2[i]);
		}
		
		input         = sample.o3;
		inputLayer    = cnnNetwork.getInputLayer();
		inputLayer.setInput(input);
		

		cnnNetwork.forwardProp();
		cnnNetwork.backProp();
		outputForO3 = cnnNetwork.getOutputVals();
		

		convKernals.clear();
		convKernals = cnnNetwork.getConvKernals();
		for(int i=0;i<convKernals.size();i++){
			CNNConvKernal kernal = convKernals.get(i);
			double[][][][] filterPartials  = kernal.getFilterPartials();
			filterPartialFromO3[i]         = new double[filterPartials.length][filterPartials[0].length][filterPartials[0][0].length][filterPartials[0][0][0].length];
			copy(filterPartials,filterPartialFromO3[i]);
			
			double[] biasPartials = kernal.getBiasPartials();
			biasPartialFromO3[i]  = new double[biasPartials.length];
			copy(biasPartials,biasPartialFromO3[i]);
		}
		
	}
	
	/**
	 * Chain rule on the target: d(Σ(O1−O2)²) = Σ2(O1−O2)(dO1−dO2), and the o3 term enters with a
	 * minus sign. Example with one output dimension: O1=0.5, O2=0.2, O3=0.4 and weight partials
	 * 1.0, 0.0, 0.5 give 2·0.3·1.0 − 2·0.1·0.5 = 0.5. That value is added to the accumulator.
	 */
	public void sumTargetGrad(){
		ArrayList<CNNConvKernal>  convKernals = cnnNetwork.getConvKernals();
		// Must match the second index of the stored partials and the length of the stored outputs.
		int outputDims = cnnNetwork.getOutputDims();
		
		for(int i=0;i<convKernals.size();i++){
			CNNConvKernal kernal = convKernals.get(i);
			for(int j=0;j<kernal.getDepth();j++){
				for(int k=0;k<kernal.getHalfHeight()*2+1;k++){
					for(int l=0;l<kernal.getHalfWidth()*2+1;l++){
						
						double sum = 0.0d;
						
						for(int outputDim=0;outputDim<outputDims;outputDim++){
							sum += 2*(outputForO1[outputDim]-outputForO2[outputDim])*(filterPartialFromO1[i][outputDim][j][k][l]-filterPartialFromO2[i][outputDim][j][k][l]);
							sum -= 2*(outputForO1[outputDim]-outputForO3[outputDim])*(filterPartialFromO1[i][outputDim][j][k][l]-filterPartialFromO3[i][outputDim][j][k][l]);
						}
						
						filterPartialForTargetFunc[i][j][k][l] += sum;
					}
				}
			}
			
			double sum = 0.0d;
			for(int outputDim=0;outputDim<outputDims;outputDim++){
				sum += 2*(outputForO1[outputDim]-outputForO2[outputDim])*(biasPartialFromO1[i][outputDim]-biasPartialFromO2[i][outputDim]); 
				sum -= 2*(outputForO1[outputDim]-outputForO3[outputDim])*(biasPartialFromO1[i][outputDim]-biasPartialFromO3[i][outputDim]); 
			}
			biasPartialForTargetFunc[i] += sum;
			
		}
		
	}
	
	/**
	 * Shape is read from the first element at each level, so this needs rectangular arrays and a
	 * destination at least that large; an empty source throws on from[0].
	 */
	public void copy(double[][][][] from,double[][][][] to){
		int len1 = from.length;
		int len2 = from[0].length;
		int len3 = from[0][0].length;
		int len4 = from[0][0][0].length;
		
		for(int i=0;i<len1;i++){
			for(int j=0;j<len2;j++){
				for(int k=0;k<len3;k++){
					for(int l=0;l<len4;l++){
						to[i][j][k][l] = from[i][j][k][l];
					}
				}
			}
		}
			
	}
	
	/**
	 * The destination must be at least as long as the source.
	 */
	public void copy(double[] from,double[] to){
		for(int i=0;i<from.length;i++){
			to[i] = from[i];
		}
	}
	
	public ArrayList<TrainingSample> loadTrainSamples(){
		
		ArrayList<TrainingSample> samples = new ArrayList<TrainingSample>();
		
		// Builds a single synthetic triplet; 1−2·Math.random() lies in (−1, 1], and only channel 0
		// is filled, so channels 1 and 2 stay zero.
		for(int i=0;i<1;i++){
			
			TrainingSample sample = new TrainingSample();
			sample.o1 = new double[3][inputRows][inputCols];
			sample.o2 = new double[3][inputRows][inputCols];
			sample.o3 = new double[3][inputRows][inputCols];
			
			for(int row=0;row<inputRows;row++){
				for(int col=0;col<inputCols;col++){
					sample.o1[0][row][col] = 1.0-2*Math.random();
					sample.o2[0][row][col] = 1.0-2*Math.random();
					sample.o3[0][row][col] = 1.0-2*Math.random();
				}
			}
			
			samples.add(sample);
			
		}
		
		return samples;
		
	}
	
	/**
	 * Forward pass only, with no gradients; returns the squared Euclidean distance between the two
	 * outputs.
	 */
	public double dist(double[][][] o1,double[][][] o2){
		
		cnnNetwork.setInput(o1);
		cnnNetwork.forwardProp();
		double[] output1 = cnnNetwork.getOutputVals();
		
		cnnNetwork.setInput(o2);
		cnnNetwork.forwardProp();
		double[] output2 = cnnNetwork.getOutputVals();
		
		double sum = 0.0d;
		for(int i=0;i<output1.length;i++){
			sum += (output1[i]-output2[i])*(output1[i]-output2[i]);
		}
		
		return sum;
		
	}
	
	public static void main(String[] args){
		
		DLTrainer trainer = new DLTrainer();
		trainer.init();
		ArrayList<TrainingSample> samples = trainer.loadTrainSamples();
		
		double d1 = trainer.dist(samples.get(0).o1, samples.get(0).o2);
		double d2 = trainer.dist(samples.get(0).o1, samples.get(0).o3);
		// d1−d2 is the per-sample target that learn tries to reduce.
		System.out.printf("\ndist between o1 and o2:%.8f,dist between o1 and o3:%.8f,diff:%.8f",d1,d2,d1-d2);

		// Ten full-batch steps, each timed in milliseconds and followed by a fresh distance check.
		for(int i=0;i<10;i++){
			long t1 = System.currentTimeMillis();
			trainer.learn(samples);
			long t2 = System.currentTimeMillis();
			System.out.printf("\ntime used:%d",t2-t1);

			d1 = trainer.dist(samples.get(0).o1, samples.get(0).o2);
			d2 = trainer.dist(samples.get(0).o1, samples.get(0).o3);
			System.out.printf("\ndist between o1 and o2:%.8f,dist between o1 and o3:%.8f,diff:%.8f",d1,d2,d1-d2);
		}
	}
	

}
