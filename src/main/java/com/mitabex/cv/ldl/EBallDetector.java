/*
 * Scans a colour image with a 160×96 window at four scales, stepping 8 pixels, after shrinking it
 * so its longer side is at most 400 pixels. Every accepted window is mapped back to original-image
 * coordinates, outlined in a random colour on the original lattice, and that lattice is written to
 * a numbered JPEG. Both lattice classifier overloads return true, so every scanned position is
 * reported. detect(String) must come before detect(short[][][]), since it sets the shared ratio
 * and imageOriginal fields; score delegates to the loaded EBallModel.
 */
package com.mitabex.cv.ldl;

import com.mitabex.cv.LST.detector.Ocurrence;
import com.mitabex.cv.utility.DirVistor;
import com.mitabex.cv.utility.MyImage;
import com.mitabex.cv.utility.ScalingOperator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class EBallDetector {
	EBallModel model = new EBallModel();
	double bias = 6.5;
	public double getBias() {
		return bias;
	}
	/**
	 * Scale i shrinks the already reduced image by scale_step to the power i, for i from 0 to
	 * scales - 1.
	 */
	int scales = 4;
	int bboxHeight = 160;
	int bboxWidth = 96;
	int scanStep = 8;
	double scale_step = 0.8;
	/**
	 * Stays 0.0 until detect(String) sets it; detect(short[][][]) divides by it to map hits back.
	 */
	double ratio = 0.0;
	/**
	 * The full-size colour lattice that detect draws boxes on and then writes out.
	 */
	short[][][] imageOriginal = null;

	public ArrayList<Ocurrence> detect(String fileName) throws IOException {
		MyImage image = new MyImage();
		image.loadFromFile(new File(fileName));
		short[][][] content = image.getColorLattice();
		imageOriginal =content;
		// content is [channel][row][col]
		int maxSize = Math.max(content[0].length, content[0][0].length);
		// Shrinks only: 800×600 gives 400/800 = 0.5, while 300×200 stays at 1.0.
		ratio = Math.min(1.0, 400.0 / maxSize);
		short[][][] zoomed = ScalingOperator.resize(content, ratio);
		return detect(zoomed);
	}

	/**
	 * Counts detect calls so each call writes its own numbered output file.
	 */
	int index = 0;
	public ArrayList<Ocurrence> detect(short[][][] image) throws IOException {
		index++;
		ArrayList<Ocurrence> ocurrs = new ArrayList<Ocurrence>();

		for (int i = 0; i < scales; i++) {
			// Gives scales 1, 0.8, 0.64 and 0.512 for the default four levels.
			double scale = Math.pow(scale_step, i);
			ArrayList<Ocurrence> ocurrs1 = detectAtScale(scale, image);
			
			for (Ocurrence ocurr : ocurrs1) {
				// Hits are in the scaled image, so they are divided by ratio×scale; with ratio 0.5
				// and scale 1, a hit at row 16, col 8 maps to top 32, left 16, bottom 32+320-1 =
				// 351, right 16+192-1 = 207.
				int topInOrig = (int) (ocurr.getRow() / (ratio * scale));
				int leftInOrig = (int) (ocurr.getCol() / (ratio * scale));
				int bottomInOrig = topInOrig
						+ (int) (bboxHeight / (ratio * scale)) - 1;
				int rightInOrig = leftInOrig
						+ (int) (bboxWidth / (ratio * scale)) - 1;
				
				System.out.printf("\ndetect at row=%d,col=%d, scale:%.4f",
						(int) (ocurr.getRow() / (ratio * scale)),
						(int) (ocurr.getCol() / (ratio * scale)), scale);
				ocurrs.add(ocurr);
				// Each channel gets a value from 0 to 254.
				short r= (short) (Math.random()*255);
				short g= (short) (Math.random()*255);
				short b= (short) (Math.random()*255);
				
				// Draws the top and bottom edges across all right-left+1 columns.
				for (int col = 0; col < rightInOrig - leftInOrig + 1; col++) {

					imageOriginal[0][topInOrig][leftInOrig + col] = r;
					imageOriginal[1][topInOrig][leftInOrig + col] = g;
					imageOriginal[2][topInOrig][leftInOrig + col] = b;
					imageOriginal[0][bottomInOrig][leftInOrig + col] = r;
					imageOriginal[1][bottomInOrig][leftInOrig + col] = g;
					imageOriginal[2][bottomInOrig][leftInOrig + col] = b;
				}
				// Draws the left and right edges from top to bottom-1; the bottom corners come
				// from the loop above.
				for (int row = 0; row < bottomInOrig - topInOrig; row++) {
					imageOriginal[0][topInOrig + row][leftInOrig] = r;
					imageOriginal[1][topInOrig + row][leftInOrig] = g;
					imageOriginal[2][topInOrig + row][leftInOrig] = b;
					imageOriginal[0][topInOrig + row][rightInOrig] = r;
					imageOriginal[1][topInOrig + row][rightInOrig] = g;
					imageOriginal[2][topInOrig + row][rightInOrig] = b;
				}
			}
		}
		// The file name is built from index, so each call writes a new file in a fixed folder.
		String fileName = String.format("/Users/alice/%d.jpg", index);
		MyImage.writeImage(imageOriginal, fileName);
		return ocurrs;
	}

	public void crop(int x, int y, short[][][] image) {

		System.out.println();
		// Prints channel 0 of the window whose top-left is row y, column x, as 1-based "A(i,j)=v;"
		// entries.
		for (int i = 0; i < bboxHeight; i++) {
			for (int j = 0; j < bboxWidth; j++) {
				System.out.printf("A(%d,%d)=%d;", i + 1, j + 1,
						image[0][i + y][j + x]);
			}
		}

	}

	public ArrayList<Ocurrence> detectAtScale(double scale, short[][][] image)
			throws IOException {
		ArrayList<Ocurrence> occurences = new ArrayList<Ocurrence>();
		short[][][] image2 = ScalingOperator.resize(image, scale);

		// Positions run while a full window fits; a 400-row image gives y from 0 to (400-160)/8 =
		// 30, with the last window top at 240.
		for (int y = 0; y <= (image2[0].length - bboxHeight) / scanStep; y++) {
			for (int x = 0; x <= (image2[0][0].length - bboxWidth) / scanStep; x++) {
				// 判定目标
				boolean flag = classifier(y * scanStep, x * scanStep, image2);
				// 筛选目标
				
				if (flag) {
					Ocurrence ocur = new Ocurrence();
					ocur.setRow(y * scanStep);
					ocur.setCol(x * scanStep);
					// Row and column are in the scaled image's pixels; the stored scale lets
					// callers map them back.
					ocur.setScale(scale);
					occurences.add(ocur);
				}
			}
		}

		return occurences;
	}

	public void setBias(double bias) {
		this.bias = bias;
	}

	public void load(String modelFile, String particlePath) throws IOException {
		// Loads the model and particles used by score; the classifier overloads do not read them.
		model.loadModel(modelFile, particlePath);
	}

	/**
	 * 判断是否是人
	 */
	public boolean classifier(int top, int left, short[][] image) {

		// Returns true without reading the image, so classifier(String, int, int) accepts every
		// image.
		return true;
	}

	/**
	 * 判断是否是人
	 */
	public boolean classifier(int top, int left, short[][][] image) {

		// Also returns true without reading the image, so detectAtScale records every scanned
		// position.
		return true;
	}

	/**
	 * 对某一图片进行判断
	 * 
	 * @param imageName
	 * @param top
	 * @param left
	 * @return
	 * @throws IOException
	 */
	public boolean classifier(String imageName, int top, int left)
			throws IOException {
		short[][] im = loadImage(imageName);
		return classifier(top, left, im);
	}

	/**
	 * 对某一图片进行判断
	 * 
	 * @param imageName
	 * @param top
	 * @param left
	 * @return
	 * @throws IOException
	 */
	public boolean classifierColor(String imageName, int top, int left)
			throws IOException {

		short[][][] im = loadColorImage(imageName);
		return classifier(top, left, im);
	}

	public double score(String imageName, int top, int left)
			throws IOException {
		short[][][] im = loadColorImage(imageName);
		// The score comes from the model at (top, left) of the padded colour lattice.
		return model.score(top, left, im);
	}

	public short[][][] loadColorImage(String imageName) throws IOException {
		MyImage image = new MyImage();

		image.loadFromFile(new File(imageName));

		short[][][] imageOriginal = image.getColorLattice();
		boolean toPad = false;
		short[][][] paddedImage = null;
		if (image.getRows() < 160 || image.getCols() < 96) {
			toPad = true;
		} else {
			toPad = false;
			paddedImage = imageOriginal;
		}
		if (toPad) {
			// padding image
			paddedImage = new short[3][Math.max(160, image.getRows())][Math.max(96, image.getCols())];
			int rows = image.getRows();
			int cols = image.getCols();
			int marginRows = Math.max(0, (160 - rows) / 2);
			int marginCols = Math.max(0, (96 - cols) / 2);

			for (int i = marginRows; i < marginRows + rows; i++) {
				for (int j = marginCols; j < marginCols + cols; j++) {
					paddedImage[0][i][j] = imageOriginal[0][i - marginRows][j
							- marginCols];
					paddedImage[1][i][j] = imageOriginal[1][i - marginRows][j
							- marginCols];
					paddedImage[2][i][j] = imageOriginal[2][i - marginRows][j
							- marginCols];
				}

			}
			return paddedImage;
		}
		return paddedImage;
	}

	public short[][] loadImage(String imageName) throws IOException {

		MyImage image = new MyImage();

		image.loadFromFile(new File(imageName));

		short[][] imageOriginal = image.getGrayLattice();
		boolean toPad = false;
		short[][] paddedImage = null;
		if (image.getRows() < 160 || image.getCols() < 96) {
			toPad = true;
		} else {
			toPad = false;
			paddedImage = imageOriginal;
		}
		if (toPad) {
			// padding image
			paddedImage = new short[Math.max(160, image.getRows())][Math.max(96, image.getCols())];
			int rows = image.getRows();
			int cols = image.getCols();
			int marginRows = Math.max(0, (160 - rows) / 2);
			int marginCols = Math.max(0, (96 - cols) / 2);

			// Copies the original into the centred area; the zero margins around it are left as
			// Java allocated them.
			for (int i = marginRows; i < marginRows + rows; i++) {
				for (int j = marginCols; j < marginCols + cols; j++) {
					paddedImage[i][j] = imageOriginal[i - marginRows][j
							- marginCols];
				}

			}
			return paddedImage;
		}
		return paddedImage;
	}

	public static void main(String[] args) throws IOException {

		ArrayList<String> pathNames = new ArrayList<>();

		DirVistor.listImgFiles("/Users/alice/LST/test/pos", pathNames);

		EBallDetector detector = new EBallDetector();
		detector.load(
				"/Users/alice/Downloads/_detection_human_eballmodel2.data",
				"/Users/alice/ldlmodel40000-form.data");

		int count = 0;
		// Only the first 1000 listed files are scored, each at (0, 0); fewer files make get throw.
		for (int i = 0; i < 1000; i++) {
			double score = detector.score(pathNames.get(i), 0, 0);
			// Scores above 30 are counted and the count is printed as the false total after every
			// score has been printed.
			if (score>30.00) {
				count++;
			}
			System.out.println(score);
		}
		System.out.printf("\nfalse:%d",count);

	}
}
