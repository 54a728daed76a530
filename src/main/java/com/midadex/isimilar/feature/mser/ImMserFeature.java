/*
 * Holds a feature vector of doubles tagged as the MSER type, and serializes it as an int count
 * followed by that many doubles, which is the layout readFields expects back.
 */
package com.midadex.isimilar.feature.mser;

import com.midadex.isimilar.feature.FeatureType;
import com.midadex.isimilar.feature.ImVectorFeature;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** Im mser feature.
 *
 */
public class ImMserFeature  extends ImVectorFeature{
	
	  static final FeatureType TYPE = FeatureType.MSER;
		private double[] descr = null;
		public ImMserFeature() {

		}
		
		public ImMserFeature(double[] descr) {
			this.descr = descr;

		}
		
		 public double[] getMserFea() {
		    return descr;
		  }
		@Override
		public FeatureType featType() {
			return TYPE;
		}

		@Override
		public void readFields(DataInput in) throws IOException {
		
			int len = in.readInt();
			// Reuses the existing array when the lengths match, so anyone holding that array sees
			// the newly read values.
			if (descr == null || descr.length != len) {
				descr = new double[len];
			}
			for (int i = 0; i < len; i++) {
				descr[i] = in.readDouble();
			}
		}

		@Override
		public void write(DataOutput out) throws IOException {
			out.writeInt(descr.length);
			for (double b : descr) {
				out.writeDouble(b);
			}
		}

		@Override
		public Object getFeatVector() {
			// Returns the same array as getMserFea, not a copy.
			return descr;
		}

}
