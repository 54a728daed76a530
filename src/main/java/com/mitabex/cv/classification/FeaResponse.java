package com.mitabex.cv.classification;

/*
 * 特征ID以及相应频率， 该对象作为结构特征的相应。
 */
public class FeaResponse {
	
	int featureID; //该特征在树干中的ID
	int frequence; //该特征的响应频率，也就是该特在在图像中出现的频率。
}
