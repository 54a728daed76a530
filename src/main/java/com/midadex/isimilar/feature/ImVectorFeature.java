/*
 * Feature kinds whose value is a single vector, exposed through getFeatVector.
 */
package com.midadex.isimilar.feature;

public abstract class ImVectorFeature extends ImFeature {

    public abstract Object getFeatVector();

}
