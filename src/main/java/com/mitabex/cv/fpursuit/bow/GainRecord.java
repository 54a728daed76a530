package com.mitabex.cv.fpursuit.bow;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Writable;

public class GainRecord implements Writable, Comparable<GainRecord>{
	public static final int SIFT_FEA = 0x1;
	public static final int COLOR_FEA = 0x2;
	public int feaType;
	public int feaID;
	public double gain;
	public double lam;
	public double lz;
	
	@Override
	public void readFields(DataInput in) throws IOException {
		feaType = in.readInt();
		feaID = in.readInt();
		gain = in.readDouble();
		lam = in.readDouble();
		lz = in.readDouble();
	}

	@Override
	public void write(DataOutput out) throws IOException {
		out.writeInt(feaType);
		out.writeInt(feaID);
		out.writeDouble(gain);
		out.writeDouble(lam);
		out.writeDouble(lz);
	}

	@Override
	public int compareTo(GainRecord o) {
		if(o.gain > gain)
			return 1;
		else if(o.gain < gain)
			return -1;
		else
			return 0;
		
	}

}
