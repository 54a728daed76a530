/*
 * Contract for turning an image file path into an ImRepresentation.
 */
package com.mitabex.cv.classification;

/*
 * 解析图像文件，生成ImRepresentation对象。
 */
public interface ImParser {
	
	ImRepresentation parseImage(String fileName);
}
