/*
 * Holds the scores for one image (cell HoG, Gabor and global HoG) along with its ID and label, and
 * serialises them through Hadoop's Writable. readFields reads in exactly the order write emits: a
 * boolean, an int, then three doubles, so the two methods must change together.
 */
package com.mitabex.cv.LST.scorer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Writable;

public class ImageScore implements Writable, Comparable<ImageScore> {

	private int imageID;
	private boolean positive;
	private double cellHoGScore;
	private double gaborScore;
	private double hogScore;//全局hog
	

	public double getGaborScore() {
		return gaborScore;
	}

	public void setGaborScore(double gaborScore) {
		this.gaborScore = gaborScore;
	}

	public double getHogScore() {
		return hogScore;
	}

	public void setHogScore(double hogScore) {
		this.hogScore = hogScore;
	}

	public boolean isPositive() {
		return positive;
	}

	public void setPositive(boolean pos) {
		positive = pos;
	}

	public int getImageID() {
		return imageID;
	}

	public void setImageID(int imageID) {
		this.imageID = imageID;
	}

	public double getCellHogScore() {
		return cellHoGScore;
	}

	public void setCellHogScore(double score) {
		cellHoGScore = score;
	}

	@Override
	public void readFields(DataInput in) throws IOException {
		positive = in.readBoolean();
		imageID = in.readInt();
		cellHoGScore = in.readDouble();
		gaborScore = in.readDouble();
		hogScore = in.readDouble();
	}

	@Override
	public void write(DataOutput out) throws IOException {
		out.writeBoolean(positive);
		out.writeInt(imageID);
		out.writeDouble(cellHoGScore);
		out.writeDouble(gaborScore);
		out.writeDouble(hogScore);
	}

	/**
	 * Orders by image ID alone and ignores the label and all scores, so two instances with the
	 * same imageID compare as 0. Explicit comparisons avoid the overflow that subtracting the IDs
	 * could cause.
	 */
	@Override
	public int compareTo(ImageScore o) {
		if (imageID < o.imageID)
			return -1;
		else if (imageID == o.imageID)
			return 0;
		else
			return 1;
	}

}
