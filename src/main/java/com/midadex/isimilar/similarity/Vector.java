/*
 * Exposes a point's coordinates as a double array, as its raw original object, or written into a
 * reusable VectorBuffer.
 */
package com.midadex.isimilar.similarity;

import java.util.Arrays;

public interface Vector {
    double[] get();

    Object getOriginal();

    VectorBuffer get(VectorBuffer vector);

    /**
     * Reusable holder whose data array can be longer than dim; only the first dim entries count,
     * and the array grows but never shrinks.
     */
    class VectorBuffer {
        /**
         * Shared empty array so data is never null before the first setDim.
         */
        private static final double[] PADDING = new double[0];

        private double[]              data    = PADDING;
        private int                   dim     = 0;

        public VectorBuffer setVector(double[] data, int offset, int len) {
            if (data == null) throw new NullPointerException();
            // setDim runs first so the array is large enough for len values before the copy.
            setDim(len);
            System.arraycopy(data, offset, this.data, 0, len);
            return this;
        }

        public VectorBuffer setData(double data, int pos) {
            if (pos > dim - 1)
                throw new IllegalArgumentException("pos out of bound");

            this.data[pos] = data;
            return this;
        }

        public int dim() {
            return dim;
        }

        public void setDim(int dim) {
            // Example: with a 5-long array, setDim(3) keeps the array and its values; setDim(8)
            // then allocates a zeroed 8-long array, dropping the old values.
            if (this.dim == dim) return;

            this.dim = dim;
            if (data.length < dim) {
                data = new double[dim];
            }
        }

        /**
         * The returned array may be longer than dim; copyVector gives exactly dim entries.
         */
        public double[] getData() {
            return data;
        }

        public double[] copyVector() {
            return Arrays.copyOf(data, dim);
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof VectorBuffer)) return false;

            VectorBuffer obj = (VectorBuffer) other;
            if (dim != obj.dim) return false;

            for (int i = 0; i < dim; i++) {
                if (Double.doubleToLongBits(data[i]) != Double
                        .doubleToLongBits(obj.data[i])) return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            for (int i = 0; i < dim; i++) {
                long bits = Double.doubleToLongBits(data[i]);
                result = prime * result + (int) (bits ^ (bits >>> 32));
            }
            return result;
        }
    }

}
