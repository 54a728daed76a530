package com.mitabex.cv.graphpartion;

import com.mitabex.cv.fpursuit.FeatureMap;

/**
 * patch空间变化打分模板，先采用简单的二次变换 x=a1*x^2+a2*y^2+a3*x*y+a4*x+a5*y+a6;
 * y=b1*x^2+b2*y^2+b3*x*y+b4*x+b5*y+b6;
 * 该模板为Local template在坐标系变换下的补丁
 */
public class PatchObjTemplate {

	/**
	 * 不变性增益，返回负号
	 * @param featureMap
	 * @return
	 */
	public double gain(FeatureMap featureMap) {
		// Nothing is added to g, so any feature map, even null, gives 0.
		double g=0;
		//TODO 计算
		return g;
	}
}
