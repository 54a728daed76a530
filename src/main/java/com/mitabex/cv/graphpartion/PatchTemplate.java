package com.mitabex.cv.graphpartion;

import com.mitabex.cv.fpursuit.FeatureMap;

/**
 * 二次变换的patch变换空间，可以形成一个对应的局部模板
 * 进一步可以形成整个变换空间的均匀的patch
 * 将patch格式可以进一步改造成整体
 *
 */
public class PatchTemplate {

	/**
	 * 不变性增益，返回负号
	 * @param featureMap
	 * @return
	 */
	public double gain(FeatureMap featureMap) {
		// g stays 0, so every input, null included, returns zero.
		double g=0;
		//TODO 计算
		return g;
	}
}
