/*
 * Base for stored points: a Hadoop Writable that also computes distance to another point.
 */
package com.midadex.isimilar.similarity;

import org.apache.hadoop.io.Writable;

/**
 * Point需要实现距离计算以及流输入输出方法
 */
public abstract class Point implements Writable {
    public abstract double distance(Point other);
}
