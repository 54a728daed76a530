/*
 * Contract for scoring an ImRepresentation against a model as a probability.
 */
package com.mitabex.cv.classification;

public interface ProbModel {
	/*
	 * 给出一个图像的表示以及当前模型，生成一个概率。
	 */
	double calProbability(ImRepresentation im);
	
}
