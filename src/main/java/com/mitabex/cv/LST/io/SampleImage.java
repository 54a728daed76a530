/*
 * A Hadoop `Writable` for one sample: an id, a positive flag, four bounding-box ints and a list of
 * encoded image byte arrays. `write` emits id, flag, top, left, bottom, right, the image count,
 * then each image as an int length and its bytes, and `readFields` must read that same order. For
 * example, one 3-byte image serializes to 4+1+16+4+4+3 = 32 bytes.
 */
package com.mitabex.cv.LST.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.hadoop.io.Writable;

public class SampleImage  implements Writable{
	private int imageID;
	private int topBBox;
	private int leftBBox;
	private int bottomBBox;
	private int rightBBox;
	/**
	 * Arrays are stored as passed, and `getImages` returns this live list, so outside changes
	 * affect what gets serialized.
	 */
	private ArrayList<byte[]> imagesContent = new ArrayList<byte[]>();
	
	public int getImageID() {
		return imageID;
	}

	public void setImageID(int imageID) {
		this.imageID = imageID;
	}
	/**
	 * Defaults to false. `isPositive` and `getPositive` both return this value.
	 */
	private boolean positive = false;
	public boolean isPositive() {
		return positive;
	}

	public void setPositive(boolean positive) {
		this.positive = positive;
	}
	
	public boolean getPositive(){
		return positive;
	}
	
	public int getTopBBox() {
		return topBBox;
	}

	public void setTopBBox(int topBBox) {
		this.topBBox = topBBox;
	}

	public int getLeftBBox() {
		return leftBBox;
	}

	public void setLeftBBox(int leftBBox) {
		this.leftBBox = leftBBox;
	}

	public int getBottomBBox() {
		return bottomBBox;
	}

	public void setBottomBBox(int bottomBBox) {
		this.bottomBBox = bottomBBox;
	}

	public int getRightBBox() {
		return rightBBox;
	}

	public void setRightBBox(int rightBBox) {
		this.rightBBox = rightBBox;
	}
	
	public void addImage(byte[] content){
		imagesContent.add(content);
	}
	
	public ArrayList<byte[]> getImages(){
		return imagesContent;
	}
	
	public int imageCount(){
		return imagesContent.size();
	}

	@Override
	public void readFields(DataInput in) throws IOException {
		imageID = in.readInt();
		positive = in.readBoolean();
		topBBox = in.readInt();
		leftBBox = in.readInt();
		bottomBBox = in.readInt();
		rightBBox = in.readInt();
		int imageNum = in.readInt();
		// Cleared because Hadoop reuses instances; otherwise images from the previous record would
		// remain.
		imagesContent.clear();
		for(int i = 0; i < imageNum; ++i){
			// The length prefix written by `write`; a negative value makes the array allocation
			// throw.
			int temp = in.readInt();
			byte[] imContent = new byte[temp];
			in.readFully(imContent);
			imagesContent.add(imContent);
		}
	}

	@Override
	public void write(DataOutput out) throws IOException {
		out.writeInt(imageID);
		out.writeBoolean(positive);
		out.writeInt(topBBox);
		out.writeInt(leftBBox);
		out.writeInt(bottomBBox);
		out.writeInt(rightBBox);
		int imageNum = imagesContent.size();
		out.writeInt(imageNum);
		for(int i = 0; i < imageNum; ++i){
			byte[] content = imagesContent.get(i);
			int imSize = content.length;
			out.writeInt(imSize);
			out.write(content,0,imSize);
		}
		
	}
	
    /**
     * Returns null when the sample has no images.
     */
    public byte[] getFirstImContent(){ 
    	
    	if(imagesContent.size() != 0)
    	return imagesContent.get(0);
    	else return null;
    }

}
