package com.mitabex.cv.graphpartion;

/**
 * 目标模板是一系列共享局部模板的组合，每个局部模板组合一系列小patch.
 * 计算目标
 * 匹配最大的总局部打分,如何匹配？
 *
 */
public abstract class ObjTemplate {
	/**
	 * 输入图片，计算按照当前模板大小进行扫描的每个位置的模板得分
	 * 理论上模板应该是多尺度的
	 * @param img
	 * @return
	 */
	abstract double score(short[][][] img);
}
