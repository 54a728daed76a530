/*
 * Holds one feature's statistics parsed from a comma-separated response record, keeping the parsed
 * lemda, z and gain beside updatable copies.
 */
package com.mitabex.cv.ldl;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.StringTokenizer;

import org.apache.hadoop.io.Writable;

public class StatResult implements Writable{
	//response record format: featureID,eps,lemda,z,gain,errorRate
	double lemda;
	double z;
	double gain;
	double eps;
	double errorRate;
	
	double posAvg;
	double negAvg;
	boolean selected = false;
	int feaID;
	double updatedGain, updatedLemda, updatedZ;
	
	
	public void parse(String record){
		// Tokens must come in the order featureID,eps,lemda,z,gain,errorRate; a missing token
		// makes nextToken throw NoSuchElementException.
		StringTokenizer tokenizer = new StringTokenizer(record, ",");
		this.feaID = Integer.parseInt(tokenizer.nextToken());
		this.eps = Double.parseDouble(tokenizer.nextToken());
		// The chained assignment starts the updated copy equal to the parsed value.
		this.updatedLemda = this.lemda = Double.parseDouble(tokenizer.nextToken());
		this.updatedZ = this.z = Double.parseDouble(tokenizer.nextToken());
		this.updatedGain = this.gain = Double.parseDouble(tokenizer.nextToken());
		
		this.errorRate = Double.parseDouble(tokenizer.nextToken());
	}
	@Override
	public void readFields(DataInput arg0) throws IOException {
	}

	@Override
	public void write(DataOutput arg0) throws IOException {
	}
}
