/*
 * Declares a static conv method taking a kernel and an array of convolved maps.
 */
package com.mitabex.cv.cnn;

public class ConvOperator {
    public static CNNConvolvedFeaMap conv(CNNConvKernal filter, CNNConvolvedFeaMap[] input)
    {
       return null;
    }
}
