/*
 * Scans a grayscale image for objects at several scales with a sliding window, scoring each window
 * with the large-scale templates whose IDs the boosted classifier lists. loadImage must run before
 * detect, because detect resizes imageOriginal at each scale. For each scale, detectAtScale
 * resizes, filters and max-pools the image, then calls detectAt per window, which builds the value
 * array in classifier order and asks the boosted classifier. Hits are printed and stored in
 * occurences, which each detect call replaces.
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

/**
 * This class is used for detecting objects of different scales using
 * combination of LSTs and boosted classifiers
 */

public class ObjDetector {

	BoostedClassifier classifier = new BoostedClassifier();
	SVMModel model = null;
	LSTemplates lsts = new LSTemplates();

	int cols = 0;
	int rows = 0;

	/**
	 * Stride of the window grid; a hit at grid index i lies at row i * step of the pooled map.
	 */
	int step = 5;
	int scales = 5;
	/**
	 * Scale i is scale_step to the power i, so five scales give factors 1, 0.8, 0.64, 0.512 and
	 * 0.4096.
	 */
	double scale_step = 0.8;
	short[][] imageToDetect = null;
	short[][] imageOriginal = null;

	Ocurrences occurences = new Ocurrences();

	public ObjDetector(LSTemplates lsts, BoostedClassifier classifier) {
		this.lsts = lsts;
		this.classifier = classifier;
	}

	public ObjDetector(String lstFile, String classifierFile) {
		this.classifier.load(classifierFile);
		try {
			lsts.loadLinedLSTs(lstFile);
		} catch (IOException e) {

			e.printStackTrace();
		}
	}

	public Ocurrences getOccurences() {
		return occurences;
	}

	public int detect() {
		// Results from an earlier detect are dropped, so getOccurences reflects only the latest
		// call.
		occurences = new Ocurrences();
		int detected = 0;
		// get IDs of LSTs used in classification
		int[] feaIDs = classifier.getFeaIDs();

		LSTemplate[] lstsUsed = new LSTemplate[feaIDs.length];

		for (int i = 0; i < feaIDs.length; i++) {
			// lstsUsed[i] lines up with the classifier's i-th weak classifier, which classify
			// relies on.
			lstsUsed[i] = lsts.getLST(feaIDs[i]);
		}

		for (int i = 0; i < scales; i++) {
			double scale = Math.pow(scale_step, i);
			// at each scale, detect objects locations
			ArrayList<Point> positions = detectAtScale(scale, lstsUsed);
			System.out.printf(",detected:%d", positions.size());
			detected += positions.size();
			for (Point pt : positions) {
				System.out.printf("\ndetect at row=%d,col=%d, scale:%.4f",
						pt.y, pt.x, scale);
				// The stored position is the grid index, not a pixel coordinate.
				occurences.addOccurenc(pt.y, pt.x, scale);
			}

		}
		return detected;
	}

	public ArrayList<Point> detectAtScale(double scale, LSTemplate[] lstUsed) {
		// a new image at a specified scale is needed to filter
		short[][] scaled = ScalingOperator.resize(imageOriginal, scale);

		double[] scales = new double[1];
		scales[0] = 0.7;
		// Filtering uses a single filter scale, the same setting loadImage uses.
		FilterOperator operator = new FilterOperator(scales, 16);
		operator.filterImage(scaled);

		MaxPooler maxPooler = new MaxPooler();

		ArrayList<Point> positions = new ArrayList<Point>();
		// maxPooled images has fewer dimensions
		MaxPooledImages maxPooled = maxPooler.maxPooling(
				operator.getFilteredImages(), operator.getHalfSize(0, 0), 0, 0,
				scaled.length, scaled[0].length);

		// These locals shadow the unused fields of the same names and hold the size of the pooled
		// map.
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
					if (detectAt(i * step, j * step, lstUsed,
							maxPooled.getMaxPooled(0),
							maxPooled.getUnfilteredImage(0))) {
						Point pt = new Point();
						// Grid indices are stored; multiply by step to get the pooled-map position
						// passed to detectAt.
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

	/**
	 * classify the window at the specified position with the boosted
	 * classifier
	 * 
	 * @return true if the window is classified as positive, false otherwise
	 */
	public boolean detectAt(int row, int col, LSTemplate[] lstUsed,
			double[][][] maxPooled, short[][] unfiltered) {
		// get feature value at the specified position
		float[] vals = new float[lstUsed.length];
		for (int i = 0; i < lstUsed.length; i++) {
			// Each template scores the window at (row, col) on the pooled maps, giving the weak
			// decision value for its feature.
			vals[i] = (float) lstUsed[i].scoreByGlobalHoG(row, col, maxPooled,
					unfiltered);
		}

		return classifier.classify(vals);
	}

	public void loadParam(String fileName) {

	}

	public void loadImage(String imageName) throws IOException {
		MyImage image = new MyImage();
		image.loadFromFile(new File(imageName));
		// detect reads only this gray lattice and rescales it per scale.
		imageOriginal = image.getGrayLattice();

		double[] scales = new double[1];
		scales[0] = 0.7;
		FilterOperator operator = new FilterOperator(scales, 16);
		operator.filterImage(imageName);
	}

	public static void main(String[] args) throws IOException {
		ObjDetector detector = new ObjDetector(
				"/Users/demo/hoggedLST10041.data",
				"/Users/demo/human_final-classifier-hog.data");
		ArrayList<String> fileNames = new ArrayList<String>();
		DirVistor.listImgFiles("/Users/demo/LST/train/pos_96X160", fileNames);
		int detected = 0;
		// Assumes the directory holds at least 100 images and counts an image as detected if any
		// window at any scale fires.
		for (int i = 0; i < 100; i++) {
			System.out.println("\nprocessing:" + fileNames.get(i));
			detector.loadImage(fileNames.get(i));
			int a = detector.detect();
			if (a > 0)
				detected++;
		}
		System.out.printf("\ntotal sample:%d detected:%d",
				fileNames.size(),detected);
	}

}
