/*
 * Decides whether the 160×96 window at a given position of a grayscale image is accepted, by
 * scoring it with one particle per feature the boosted classifier uses and passing that vector and
 * the bias to the classifier. load or loadFromHDFS must run first, because getFeature indexes the
 * particle list with the classifier's feature IDs. Images smaller than 160 rows or 96 columns are
 * padded with zeros, with the original centred.
 */
package com.mitabex.cv.ldl;

import com.mitabex.cv.LST.detector.BoostedClassifier;
import com.mitabex.cv.utility.DirVistor;
import com.mitabex.cv.utility.MyImage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.hadoop.conf.Configuration;

public class C4ParticleDetector {

	BoostedClassifier classifier = new BoostedClassifier();
	C4BlockParticles particles = new C4BlockParticles();
	/**
	 * Passed with every feature vector to classify; setBias changes it for all later calls.
	 */
	double bias = 2.0;

	public double getBias() {
		return bias;
	}

	public void setBias(double bias) {
		this.bias = bias;
	}

	public void load(String classifierPath, String particlePath)
			throws IOException {
		classifier.load(classifierPath);
		particles.loadFromLocal(particlePath);
	}

	public void loadFromHDFS(Configuration conf, String classifierPath,
			String particlePath) throws IOException {
		classifier.loadFromHDFS(conf, classifierPath);
		particles.loadFromHDFS(conf, particlePath);
	}

	/**
	 * 获取某一位置的特征
	 * 
	 * @param top
	 * @param left
	 * @param image
	 * @return
	 */
	public float[] getFeature(int top, int left, short[][] image) {

		// The loaded particle list is read directly, so it must already hold every particle the
		// classifier refers to.
		ArrayList<C4BlockParticle> parts = particles.particles;
		int[] feaIDs = classifier.getFeaIDs();
		float[] val = new float[feaIDs.length];
		for (int i = 0; i < feaIDs.length; i++) {
			// Each feature ID is used as a list index, so an ID at or beyond the list size throws
			// IndexOutOfBoundsException; val[i] lines up with feaIDs[i], the order classify
			// receives.
			C4BlockParticle particle = parts.get(feaIDs[i]);
			int a = particle.particleID;
			int b = feaIDs[i];
			// The window is scored with its top-left corner at (top, left) in the given lattice.
			val[i] = (float) particle.score(top, left, image);
		}
		return val;
	}

	/**
	 * 判断是否是人
	 */
	public boolean classifier(int top, int left, short[][] image) {
		return classifier.classify(getFeature(top, left, image), bias);
	}

	/**
	 * 对某一图片进行判断
	 * @param imageName
	 * @param top
	 * @param left
	 * @return
	 * @throws IOException
	 */
	public boolean classifier(String imageName, int top, int left)
			throws IOException {
		// Goes through loadImage, so small images are padded before the window at (top, left) is
		// scored.
		short[][] im = loadImage(imageName);
		return classifier(top, left, im);
	}

	public short[][] loadImage(String imageName) throws IOException {

		MyImage image = new MyImage();

		image.loadFromFile(new File(imageName));

		short[][] imageOriginal = image.getGrayLattice();
		boolean toPad = false;
		short[][] paddedImage = null;
		// Padding is needed when either side is short; a 200×80 image is padded even though its
		// height is enough.
		if (image.getRows() < 160 || image.getCols() < 96) {
			toPad = true;
		} else {
			toPad = false;
			// Large enough images are returned as the lattice itself, with no copy.
			paddedImage = imageOriginal;
		}
		if (toPad) {
			// padding image
			paddedImage = new short[Math.max(160, image.getRows())][Math.max(96, image.getCols())];
			int rows = image.getRows();
			int cols = image.getCols();
			int marginRows = Math.max(0, (160 - rows) / 2);
			int marginCols = Math.max(0, (96 - cols) / 2);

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

		DirVistor.listImgFiles("/Users/alice/LST/test/neg_96X160",
				pathNames);

		C4ParticleDetector detector = new C4ParticleDetector();
		detector.load(
				"/Users/alice/Downloads/_detection_human_final-classifier-c4particle (1).data",
				"/Users/alice/c4ldlmodel30000.data");

		int count = 0;
		// Only the first 1000 listed files are checked, each at window (0, 0); a folder with fewer
		// files makes get throw.
		for (int i = 0; i < 1000; i++) {
			String fileName = pathNames.get(i);
			// Only rejected images are counted; the printed total is the number of images the
			// classifier turned down.
			if (detector.classifier(fileName, 0, 0)) {

			} else
				count++;
		}
		System.out.println("false num:" + count);

	}
}
