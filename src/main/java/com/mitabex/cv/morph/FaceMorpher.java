/*
 * Produces a cross-fade sequence between images by blending pixel values linearly and saving each
 * blend as a numbered JPEG. The single-pair form writes frames files, numbered from the ID it is
 * given. The list form walks consecutive pairs and advances that ID by frames for each pair, so
 * numbering stays continuous across the whole list.
 */
package com.mitabex.cv.morph;

import com.mitabex.cv.utility.MyImage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class FaceMorpher {
	public static void morph(ArrayList<String> fileNames, int frames, String outputDir) {
		int startID = 0;
		// Pairs are (0,1), (1,2) and so on, so three names with frames 10 give files 0 to 19;
		// fewer than two names write nothing.
		for (int i = 0; i < fileNames.size() - 1; i++) {
			morph(fileNames.get(i), fileNames.get(i + 1), frames, startID, outputDir);
			startID += frames;
		}
	}

	public static void morph(String name1, String name2, int frames, int startID, String outputDir) {
		MyImage image1 = new MyImage();
		MyImage image2 = new MyImage();
		try {
			image1.loadFromFile(new File(name1));
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			image2.loadFromFile(new File(name2));
		} catch (IOException e) {
			e.printStackTrace();
		}
		short[][][] rgb1 = image1.getColorLattice();
		short[][][] rgb2 = image2.getColorLattice();
		short[][][] rgbOutput = rgb1.clone();
		// copy each row so writing the frames leaves rgb1 intact
		for (int channel = 0; channel < rgbOutput.length; channel++) {
			rgbOutput[channel] = rgb1[channel].clone();
			for (int row = 0; row < rgbOutput[channel].length; row++) {
				rgbOutput[channel][row] = rgb1[channel][row].clone();
			}
		}
		// Frame i uses weight i*step, so the sequence starts at image1 and stops one step short of
		// image2: frames 4 gives weights 0, 0.25, 0.5 and 0.75.
		double step = 1.0 / frames;
		int fileID = startID;
		for (int i = 0; i < frames; i++) {
			// All bounds come from rgb1 alone, so rgb2 must be at least that large in every
			// dimension.
			for (int channel = 0; channel < rgb1.length; channel++) {
				for (int row = 0; row < rgb1[0].length; row++) {
					for (int col = 0; col < rgb1[0][0].length; col++) {
						// The short cast truncates the blended value toward zero.
						rgbOutput[channel][row][col] = (short) (rgb1[channel][row][col] + (rgb2[channel][row][col] - rgb1[channel][row][col])
								* i * step);
					}
				}
			}
			String fileName = String.format("%s/%d.jpg", outputDir, fileID);
			MyImage.writeImage(rgbOutput, fileName);
			fileID++;
		}
	}

	public static void main(String[] args) {
		morph("/Users/demo/Documents/images/faceplay/inputImages/Aaron_Tippin_0001.jpg",
				"/Users/demo/Documents/images/faceplay/inputImages/Abba_Eban_0001.jpg", 100, 0, "/Users/demo/Documents/images/faceplay/output");
	}
}
