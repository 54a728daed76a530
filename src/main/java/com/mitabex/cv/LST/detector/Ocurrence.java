/*
 * A detection window record that Hadoop can serialize. The getters and setters hold its fields,
 * and write and readFields move them in one fixed order.
 */
package com.mitabex.cv.LST.detector;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Writable;

/**
 * a detection window: its position and scale in the scanned image, its score,
 * its centre in the original image and whether it is suppressed
 */
public class Ocurrence implements Writable {
	private int row;
	private int col;
	private double scale;
	private double score;
	private int centerRowInOrig;
	private int centerColInOrig;
	/**
	 * Starts false; here the flag is only stored and serialized, never acted on.
	 */
	private boolean toDelete = false;

	public int getRow() {
		return row;
	}

	public void setRow(int row) {
		this.row = row;
	}

	public int getCol() {
		return col;
	}

	public void setCol(int col) {
		this.col = col;
	}

	public double getScale() {
		return scale;
	}

	public void setScale(double scale) {
		this.scale = scale;
	}

	public double getScore() {
		return score;
	}

	public void setScore(double score) {
		this.score = score;
	}

	public int getCenterRowInOrig() {
		return centerRowInOrig;
	}

	public void setCenterRowInOrig(int centerRowInOrig) {
		this.centerRowInOrig = centerRowInOrig;
	}

	public int getCenterColInOrig() {
		return centerColInOrig;
	}

	public void setCenterColInOrig(int centerColInOrig) {
		this.centerColInOrig = centerColInOrig;
	}

	public boolean isToDelete() {
		return toDelete;
	}

	public void setToDelete(boolean toDelete) {
		this.toDelete = toDelete;
	}

	@Override
	public void readFields(DataInput in) throws IOException {
		// Must read in exactly the order write uses: four-byte row and col, eight-byte scale and
		// score, the two centre ints and the one-byte flag, 33 bytes in all.
		row = in.readInt();
		col = in.readInt();
		scale = in.readDouble();
		score = in.readDouble();
		centerRowInOrig = in.readInt();
		centerColInOrig = in.readInt();
		toDelete = in.readBoolean();
	}

	@Override
	public void write(DataOutput out) throws IOException {
		// Changing this order or any field's type breaks records written earlier, and readFields
		// must change with it.
		out.writeInt(row);
		out.writeInt(col);
		out.writeDouble(scale);
		out.writeDouble(score);
		out.writeInt(centerRowInOrig);
		out.writeInt(centerColInOrig);
		out.writeBoolean(toDelete);
	}
}
