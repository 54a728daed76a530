package com.mitabex.cv.graphpartion;

/**
 * 一般越层对象是建立其子对象基础上的
 *
 */
public abstract class LocalTemplate {
	

}
