/*
 * Vector-backed point whose distance, double form, buffer form and hash all derive from the
 * primitive array returned by getOriginal.
 */
package com.midadex.isimilar.similarity;

import com.midadex.isimilar.util.PrimitiveArrayUtil;

public abstract class VectorPoint extends Point implements Vector {
     @Override
     public double distance(Point point) {
         // A null point or one of another runtime class yields -1 instead of a distance; otherwise
         // it returns the Euclidean distance of both original arrays.
         if (point == null || point.getClass() != getClass()) return -1;
         VectorPoint obj = (VectorPoint) point;
         return PrimitiveArrayUtil.euclidDistance(getOriginal(),obj.getOriginal());
     }

     @Override
     public double[] get() {
         Object vector = getOriginal();
         return vector == null ? null : PrimitiveArrayUtil.toDoubleArray(vector);
     }

     @Override
     public VectorBuffer get(VectorBuffer cache) {
         Object vector = getOriginal();
         return vector == null ? null : PrimitiveArrayUtil.toVector(vector,cache);
     }

     @Override
     public int hashCode() {
         Object vector = getOriginal();
         return vector == null ? 0 : PrimitiveArrayUtil.hashCode(vector);
     }
}
