/*
 * A Hadoop `Writable` list of `Ocurrence` entries, each holding a row, column and scale. It is
 * serialized as an int count followed by each entry's own `write` output, and `readFields` reads
 * that same layout back.
 */
package com.mitabex.cv.LST.detector;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.hadoop.io.Writable;

public class Ocurrences implements Writable {
	ArrayList<Ocurrence> ocurrences = new ArrayList<Ocurrence>();
	
	

	@Override
	public void readFields(DataInput in) throws IOException {
		int size = in.readInt();
		// Hadoop reuses `Writable` instances between records, so without this clear, entries from
		// the previous record would pile up.
		ocurrences.clear();
		for(int i = 0; i < size; ++i){
			Ocurrence ocur = new Ocurrence();
			ocur.readFields(in);
			ocurrences.add(ocur);
		}
		
		
	}

	@Override
	public void write(DataOutput out) throws IOException {
		out.writeInt(ocurrences.size());
		for(int i = 0; i < ocurrences.size(); ++i){
			ocurrences.get(i).write(out);
		}
		
	}
	
	public void addOccurenc(int row, int col, double scale){
		Ocurrence ocur = new Ocurrence();
		ocur.setCol(col);
		ocur.setRow(row);
		ocur.setScale(scale);
		ocurrences.add(ocur);
	}

	public Ocurrence getOcurrence(int at){
		
		return ocurrences.get(at);
	}
	
	public int getOcurNum(){
		return ocurrences.size();
	}
	
}
