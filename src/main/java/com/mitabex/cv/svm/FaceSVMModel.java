/*
 * Loads face-detection SVM data. loadData reads up to num comma-separated lines of dim doubles
 * into a zero-filled num by dim matrix. main loads an SVMModel through a Hadoop Configuration and
 * prints its first 150 weights.
 */
package com.mitabex.cv.svm;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

import org.apache.hadoop.conf.Configuration;

/**
 * 加载人脸检测的模型
 * 
 */
public class FaceSVMModel
{

	static double[][] loadData(String fileName, int dim, int num) throws IOException
	{
		File file = new File(fileName);
		double[][] data = new double[num][dim];

		BufferedReader br = new BufferedReader(new InputStreamReader(
				new FileInputStream(file), "utf-8"));

		for (int i = 0; i < num; i++)
		{
			String line = br.readLine();
			// A short file ends reading early, and the rows not read stay zero.
			if (line == null)
				break;
			StringTokenizer tokenizer = new StringTokenizer(line, ",");
			// A line with fewer than dim tokens makes nextToken throw.
			for (int j = 0; j < dim; j++)
				data[i][j] = Double.parseDouble(tokenizer.nextToken());
		}
		return data;
	}

	public static void main(String[] args) throws IOException
	{
		
		SVMModel model = SVMModel.loadModel(new Configuration(),
				"/Users/user/Documents/train_face/face_svm_60x60.txt");
		for (int i = 0; i < 150; i++)
			System.out.printf("%f ", model.w[i]);
	}
}
