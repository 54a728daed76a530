/*
 * Wraps a primitive array, held as a plain Object, as an index key whose bytes are read and
 * written by PrimitiveArrayUtil.
 */
package com.midadex.isimilar.index;

import com.midadex.isimilar.util.PrimitiveArrayUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class VectorKey implements Key {

    private Object vector;

    public VectorKey(Object vector) {
        this.vector = vector;
    }

    /**
     * Leaves the vector null; readFields fills it when a key is decoded.
     */
    public VectorKey() {
    }

    public Object vector() {
        return vector;
    }


    @Override
    public void readFields(DataInput in) throws IOException {
        vector = PrimitiveArrayUtil.readArray(in);
    }

    @Override
    public void write(DataOutput out) throws IOException {
        PrimitiveArrayUtil.writeArray(vector, out);
    }

}
