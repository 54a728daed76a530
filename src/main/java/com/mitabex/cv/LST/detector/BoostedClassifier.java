/*
 * Loads a boosted strong classifier from a comma-separated text file, local or on HDFS, and
 * evaluates it as a weighted vote of weak classifiers. One of the load methods must run before
 * classify or getFeaIDs, since they read the classifiers array it fills. The loaders first count
 * lines to size that array, then parse one weak classifier per line. getFeaIDs gives callers the
 * order in which decision values must be supplied to classify.
 */
package com.mitabex.cv.LST.detector;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * boosted weak classifiers that form a strong classifier
 */
public class BoostedClassifier {

	/**
	 * Stays null until a load method runs; getClassifierNum then throws NullPointerException while
	 * getFeaIDs returns null.
	 */
	LearnedWeakClassifier[] classifiers = null;

	public int getClassifierNum() {
		return classifiers.length;
	}

	public int[] getFeaIDs() {
		if (classifiers == null)
			return null;
		int[] feaIDs = new int[classifiers.length];
		for (int i = 0; i < feaIDs.length; i++) {
			// Entry i is the feature whose value must sit at values[i] in classify, so callers
			// build their value arrays in this order.
			feaIDs[i] = classifiers[i].feaID;
		}
		return feaIDs;
	}

	/**
	 * @param values
	 *            weak classifier decision values
	 * @return true if feature set is classified as positive, false otherwise
	 */
	public boolean classify(float[] values) {
		if (classifiers == null) {
			System.out.println("Classifier has not been loaded");
			return false;
		}

		if (values == null) {
			System.out.println("simple features cannot be empty");
			return false;
		}

		if (values.length != classifiers.length) {
			System.out
					.println("classifier number doesnot match feature number");
			return false;
		}
		// leftSum is the weighted vote of the weak classifiers and rightSum the total weight, so
		// the test below asks whether the vote reaches half the total.
		float leftSum = 0;
		float rightSum = 0;
		for (int i = 0; i < classifiers.length; i++) {
			leftSum += classifiers[i].getWeight()
					* classifiers[i].classify(values[i]);
			rightSum += classifiers[i].getWeight();
		}
		// Example: weights 2 and 1 with weak outputs 1 and 0 give leftSum 2 and rightSum 3; 2 >=
		// 1.5, so the result is positive.
		if (leftSum >= 0.5 * rightSum)
			return true;
		return false;
	}

	/**
	 * @param values
	 *            weak classifier decision values
	 * @param offset
	 *            shift added to the decision threshold
	 * @return true if feature set is classified as positive, false otherwise
	 */
	public boolean classify(float[] values, double offset) {
		if (classifiers == null) {
			System.out.println("Classifier has not been loaded");
			return false;
		}

		if (values == null) {
			System.out.println("simple features cannot be empty");
			return false;
		}

		if (values.length != classifiers.length) {
			System.out
					.println("classifier number doesnot match feature number");
			return false;
		}
		float leftSum = 0;
		float rightSum = 0;
		for (int i = 0; i < classifiers.length; i++) {
			leftSum += classifiers[i].getWeight()
					* classifiers[i].classify(values[i]);
			rightSum += classifiers[i].getWeight();
		}
		// A positive offset makes a positive result harder to reach and a negative one easier;
		// offset 0 matches the one-argument classify.
		if (leftSum >= 0.5 * rightSum + offset)
			return true;
		return false;
	}

	public int countLine(String fileName) {
		int lines = 0;
		File file;
		InputStream input;
		InputStreamReader reader;
		BufferedReader br;
		try {
			file = new File(fileName);
			input = new FileInputStream(file);
			reader = new InputStreamReader(input);
			br = new BufferedReader(reader);
			String line = null;
			while (true) {
				line = br.readLine();
				// Counting stops at the first empty line as well as at end of file, so lines after
				// a blank line are never counted or loaded.
				if (line == null || line.isEmpty())
					break;
				lines++;
			}
			br.close();
			input.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return lines;
	}

	public int countLine(InputStream input) {
		int lines = 0;
		InputStreamReader reader;
		BufferedReader br;
		try {
			reader = new InputStreamReader(input);
			br = new BufferedReader(reader);
			String line = null;
			while (true) {
				line = br.readLine();
				if (line == null || line.isEmpty())
					break;
				lines++;
			}
			br.close();
			// The caller's stream is closed here, which is why loadFromHDFS reopens the file
			// before loading.
			input.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return lines;
	}

	public void load(InputStream input, int size) {
		InputStreamReader reader;
		BufferedReader br;
		reader = new InputStreamReader(input);
		br = new BufferedReader(reader);
		String line = null;
		// Only IOException is caught, so a short file or a malformed line ends loading with an
		// unchecked exception and leaves later entries null.
		classifiers = new LearnedWeakClassifier[size];
		try {
			for (int i = 0; i < size; i++) {
				classifiers[i] = new LearnedWeakClassifier();
				line = br.readLine();
				// Each line holds feature ID, weight, sign and threshold in that order, separated
				// by commas; extra tokens are ignored.
				StringTokenizer tokenizer = new StringTokenizer(line, ",");
				classifiers[i].setFeaID(Integer.parseInt(tokenizer.nextToken()));
				classifiers[i].setWeight(Float.parseFloat(tokenizer.nextToken()));
				classifiers[i].setSign(Integer.parseInt(tokenizer.nextToken()));
				classifiers[i].setThreshold(Float.parseFloat(tokenizer
						.nextToken()));
			}
			br.close();
			input.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void loadFromHDFS(Configuration conf, String fileName) {
		try {
			FileSystem fs = FileSystem.get(conf);
			FSDataInputStream input = fs.open(new Path(fileName));
			// The first pass only sizes the array; countLine consumes and closes this stream.
			int size = countLine(input);
			
			input.close();
			// A fresh stream restarts at the first line so load parses the lines that were
			// counted.
			input = fs.open(new Path(fileName));
			load(input, size);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void load(String fileName) {
		File file;
		InputStream input;
		InputStreamReader reader;
		BufferedReader br;

		try {
			file = new File(fileName);
			input = new FileInputStream(file);
			reader = new InputStreamReader(input);
			br = new BufferedReader(reader);
			// countLine opens its own stream on the same file, so br is still positioned at the
			// first line.
			int size = countLine(fileName);

			String line = null;

			classifiers = new LearnedWeakClassifier[size];

			for (int i = 0; i < size; i++) {
				classifiers[i] = new LearnedWeakClassifier();
				line = br.readLine();
				StringTokenizer tokenizer = new StringTokenizer(line, ",");
				classifiers[i].setFeaID(Integer.parseInt(tokenizer.nextToken()));
				classifiers[i].setWeight(Float.parseFloat(tokenizer.nextToken()));
				classifiers[i].setSign(Integer.parseInt(tokenizer.nextToken()));
				classifiers[i].setThreshold(Float.parseFloat(tokenizer
						.nextToken()));
			}
			br.close();
			input.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads a classifier from a fixed file path as a manual check; the result is not used.
	 */
	public static void main(String[] args) {
		BoostedClassifier classifier = new BoostedClassifier();
		classifier.load("/Users/demo/boost-classifier-1000.data");
	}
}
