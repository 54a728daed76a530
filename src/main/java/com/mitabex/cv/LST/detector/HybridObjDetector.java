/*
 * Scans a grayscale image for objects by sliding a window over an image pyramid and classifying
 * each window with an SVM. Call loadDetector first to fill the templates and model, then loadImage
 * to set and pad the image, then detect. detect repeats detectAtScaleVector for each pyramid
 * level: resize, Gabor-filter, max-pool, then test every window that fits. Each window's template
 * HoG features are concatenated and passed to the model. The result is the total number of
 * accepted windows over all levels.
 */
package com.mitabex.cv.LST.detector;

import com.mitabex.cv.LST.Configurations;
import com.mitabex.cv.LST.LSTemplate;
import com.mitabex.cv.LST.LSTemplates;
import com.mitabex.cv.LST.MaxPooledImages;
import com.mitabex.cv.LST.MaxPooler;
import com.mitabex.cv.filter.FilterOperator;
import com.mitabex.cv.svm.SVMModel;
import com.mitabex.cv.utility.DirVistor;
import com.mitabex.cv.utility.MyImage;
import com.mitabex.cv.utility.ScalingOperator;

import java.awt.Point;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.hadoop.conf.Configuration;

/**
 * Hybrid object detector combining SVM with LST
 */
public class HybridObjDetector {

	/**
	 * Null until loadDetector runs, so every classify call needs loadDetector first.
	 */
	SVMModel model = null;
	LSTemplates lsts = new LSTemplates();

	int cols = 0;
	int rows = 0;

	/**
	 * Window stride in pixels of the scaled image; window positions are reported in units of this
	 * stride.
	 */
	int step = 5;
	/**
	 * With scale_step 0.8, the six levels use scales 1, 0.8, 0.64, 0.512, 0.4096 and 0.32768.
	 */
	int scales = 6;
	double scale_step = 0.8;
	short[][] imageToDetect = null;
	/**
	 * Gray lattice indexed [row][col]; loadImage replaces it with the padded copy when padding
	 * applies.
	 */
	short[][] imageOriginal = null;

	/**
	 * Replaced by a new instance at the start of every detect call.
	 */
	Ocurrences occurences = new Ocurrences();

	public Ocurrences getOccurences() {
		return occurences;
	}

	public void loadDetector(String lstFile, String modelFile)
			throws IOException {
		lsts.loadLSTsFromHDFS(lstFile);
		model = SVMModel.loadModel(new Configuration(), modelFile);
	}

	/**
	 * Counts windows, not objects. Two overlapping accepted windows at scale 1 plus one at scale
	 * 0.8 return 3.
	 */
	public int detect() {
		occurences = new Ocurrences();
		int detected = 0;
		for (int i = 0; i < scales; i++) {
			double scale = Math.pow(scale_step, i);
			ArrayList<Point> positions = detectAtScaleVector(scale);
			detected += positions.size();
		}
		System.out.printf("detected:%d\n", detected);
		return detected;
	}

	/**
	 * Same scan as detectAtScaleVector, but each window is classified by detectAt from two scalar
	 * scores per template instead of a concatenated HoG vector.
	 */
	public ArrayList<Point> detectAtScale(double scale) {
		// a new image at a specified scale is needed to filter
		short[][] scaled = ScalingOperator.resize(imageOriginal, scale);

		double[] scales = new double[1];
		scales[0] = 0.7;
		FilterOperator operator = new FilterOperator(scales, 16);
		operator.filterImage(scaled);

		MaxPooler maxPooler = new MaxPooler();
		ArrayList<Point> positions = new ArrayList<Point>();

		// maxPooled images has fewer dimensions
		MaxPooledImages maxPooled = maxPooler.maxPooling(
				operator.getFilteredImages(), operator.getHalfSize(0, 0), 0, 0,
				scaled.length, scaled[0].length);

		// Pooled maps are indexed [filter][row][col]; the window test below uses the first map's
		// row and column counts.
		int rows = maxPooled.getMaxPooled(0)[0].length;
		int cols = maxPooled.getMaxPooled(0)[0][0].length;
		int scanedWindow = 0;
		for (int i = 0; i < scaled.length / step; i++) {
			// A window is tested only if its top-left point plus the bounding box's height and
			// width stays inside the pooled map. With rows 100 and box height 60, i*5+60 <= 99
			// allows i from 0 to 7.
			for (int j = 0; j < scaled[0].length / step; j++)
				if ((i * step + Configurations.boundingBox.getBottom() - Configurations.boundingBox
						.getTop()) <= rows - 1
						&& (j * step
								+ Configurations.boundingBox.getRight() - Configurations.boundingBox
								.getLeft()) <= cols - 1) {
					if (detectAt(i * step, j * step, maxPooled.getMaxPooled(0),
							maxPooled.getUnfilteredImage(0))) {
						Point pt = new Point();

						pt.x = j;
						pt.y = i;
						positions.add(pt);
					}
					scanedWindow++;
				}
		}
		System.out.printf("\nscanned windows:%d", scanedWindow);
		return positions;
	}

	public ArrayList<Point> detectAtScaleVector(double scale) {
		// a new image at a specified scale is needed to filter
		short[][] scaled = ScalingOperator.resize(imageOriginal, scale);

		double[] scales = new double[1];
		scales[0] = 0.7;
		FilterOperator operator = new FilterOperator(scales, 16);
		operator.filterImage(scaled);

		MaxPooler maxPooler = new MaxPooler();
		ArrayList<Point> positions = new ArrayList<Point>();
		// maxPooled images has fewer dimensions
		MaxPooledImages maxPooled = maxPooler.maxPooling(
				operator.getFilteredImages(), operator.getHalfSize(0, 0), 0, 0,
				scaled.length - 1, scaled[0].length - 1);

		int rows = maxPooled.getMaxPooled(0)[0].length;
		int cols = maxPooled.getMaxPooled(0)[0][0].length;
		int scanedWindow = 0;
		for (int i = 0; i < scaled.length / step; i++) {
			for (int j = 0; j < scaled[0].length / step; j++)
				if ((i * step + Configurations.boundingBox.getBottom() - Configurations.boundingBox
						.getTop()) <= rows - 1
						&& (j * step
								+ Configurations.boundingBox.getRight() - Configurations.boundingBox
								.getLeft()) <= cols - 1) {
					if (detectAtVector(i * step, j * step, maxPooled)) {
						Point pt = new Point();

						// Grid indices, not pixels: multiply by step to get the window's top-left
						// in the scaled image.
						pt.x = j;// the x-th column
						pt.y = i;// the y-th row
						positions.add(pt);
					}
					scanedWindow++;
				}
		}
		return positions;
	}

	/**
	 * classify the window at the specified position with the SVM model
	 * 
	 * @return true if the SVM predicts label 1, false otherwise
	 */
	public boolean detectAt(int row, int col, double[][][] maxPooled,
			short[][] unfiltered) {
		// get GaborHoG feature value at the specified position
		double[] vals = new double[lsts.getLSTSize() * 2];
		// Slots are indexed by template ID, two per template: the HoG score times 1000 at 2*ID and
		// the Gabor score at 2*ID+1. ID 3 fills slots 6 and 7, so IDs must be distinct and below
		// getLSTSize().
		for (int i = 0; i < lsts.getLSTSize(); i++) {
			LSTemplate lst = lsts.getLST(i);
			vals[lst.getLSTID() * 2] = lsts.getLST(i).scoreByGlobalHoG(row,
					col, maxPooled, unfiltered) * 1000;
			vals[lst.getLSTID() * 2 + 1] = lsts.getLST(i).scoreByGabor(row,
					col, maxPooled);
		}
		int label = model.predictLabel(vals);
		if (label == 1)
			return true;
		else
			return false;
	}

	/**
	 * Each template reads its HoG feature at the window origin plus the template's own offset in
	 * the image. The concatenated vector follows the template list order, so the model must expect
	 * that order and that total length.
	 */
	public boolean detectAtVector(int row, int col, MaxPooledImages maxPooled) {
		ArrayList<Float> scores = new ArrayList<Float>();
		double[][] scoreVec = new double[lsts.getLSTSize()][];
		int totalDim = 0;
		for (int i = 0; i < lsts.getLSTSize(); i++) {
			LSTemplate lst = lsts.getLST(i);
			scoreVec[i] = lst.getGlobalHoGFeature(row + lst.getTopInImg(),
					col + lst.getLeftInImg(), maxPooled);
			if (scoreVec != null)
				totalDim += scoreVec[i].length;
		}

		// concatenate the HoG features of all LSTs into one vector
		double[] finalScore = new double[totalDim];
		int index = 0;
		for (int i = 0; i < lsts.getLSTSize(); i++)
			for (int j = 0; j < scoreVec[i].length; j++)
				finalScore[index++] = scoreVec[i][j];
		int label = model.predictLabel(finalScore);
		if (label == 1)
			return true;
		else
			return false;
	}

	public void loadParam(String fileName) {

	}

	/**
	 * loads a gray image and pads it to 160 rows and at least 96 columns when
	 * it has fewer than 160 rows
	 */
	public void loadImage(String imageName) throws IOException {
		MyImage image = new MyImage();
		image.loadFromFile(new File(imageName));
		imageOriginal = image.getGrayLattice();
		// Padding applies only to images under 160 rows. A 120×80 image becomes 160×96 with zero
		// borders, its pixels landing in rows 20–139 and columns 8–87. Columns are centered only
		// when narrower than 96. Images with 160 or more rows are left as loaded.
		boolean toPad = true;
		if (image.getRows() < 160)
			toPad = true;
		else
			toPad = false;
		if (toPad) {
			short[][] paddedImage = new short[160][Math.max(96, image.getCols())];
			int rows = image.getRows();
			int cols = image.getCols();
			int marginRows = (160 - rows) / 2;
			int marginCols = Math.max(0, (96 - cols) / 2);
			for (int i = marginRows; i < marginRows + rows; i++) {
				for (int j = marginCols; j < marginCols + cols; j++) {
					paddedImage[i][j] = imageOriginal[i - marginRows][j
							- marginCols];
				}
			}
			imageOriginal = paddedImage;
		}
		double[] scales = new double[1];
		scales[0] = 0.7;
	}

	/**
	 * Runs the detector over the first 1000 images of a positive test folder, printing the running
	 * fraction with at least one detection; the folder must hold at least 1000 images.
	 */
	public static void main(String[] args) throws IOException {
		System.out.println("hello world");
		HybridObjDetector detector = new HybridObjDetector();
		detector.loadDetector("/Users/demo/lsts_500_gabors.data",
				"/Users/demo/Downloads/_detection_human_hybrid_mode_hogg12000 (1).data");
		detector.model.rho[0] -= 0;
		ArrayList<String> files = new ArrayList<String>();
		DirVistor.listImgFiles("/Users/demo/LST/test/pos", files);
		int count = 0;
		for (int i = 0; i < 1000; i++) {
			String fileName = files.get(i);
			detector.loadImage(fileName);
			if (detector.detect() > 0)
				count++;
			System.out.printf("\nrate:%.4f", (double) count / (i + 1));
		}
		System.out.println(count);
	}
}
