/*
 * Scores HoG features of positive and negative image samples, read from HDFS, against SVM models,
 * for both labels and error rates. Each public method lists or takes sample files, builds a
 * HoGOperator from the template and cell settings, and computes one HoG row per image at a fixed
 * scaled size. The rows go to private helpers that wrap them as libsvm nodes. The shared weights
 * array is indexed positives first, then negatives. It is filled either from a weight file or
 * uniformly, and must be set before any weighted error is computed.
 */
package com.mitabex.cv.LST.svm;

import com.mitabex.cv.LST.HoG.HoGOperator;
import com.mitabex.cv.LST.LSTemplate;
import com.mitabex.cv.LST.LSTemplates;
import com.mitabex.cv.svm.SVMModel;
import com.mitabex.cv.utility.DirVistor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.StringTokenizer;

import libsvm.svm_node;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.SequenceFile;

public class HoGSVMVerifier
{
	/**
	 * Template set used only by the cascade error path, where template i builds the features for
	 * model i; it must be assigned before that path runs.
	 */
	LSTemplates lsts = null;
	private int cellHoGLength;
	private int cellHalfHeight;
	private LSTemplate lst;
	private int cellHalfWidth;
	/**
	 * Height and width, in pixels, to which every sample image is scaled before its HoG is
	 * computed.
	 */
	private int scaledRows = 160;
	private int scaledCols = 96;
	// 校验模型
	SVMModel model = null;
	// 权重数组
	double[]    weights = null;
	// w数组
	double[]	w = null;
	
	public HoGSVMVerifier(SVMModel model, LSTemplate lst, int cellHalfWidth, int cellHalfHeight, int cellHoGLength)
	{
		this.model = model;
		this.lst = lst;
		this.cellHalfWidth = cellHalfWidth;
		this.cellHalfHeight = cellHalfHeight;
		this.cellHoGLength = cellHoGLength;
	}
	
	/**
	 * Returns decision values for the given files, positives first and then negatives, in the
	 * order calHoGsFromHDFS returns them.
	 */
	public double[] predictVals(Configuration conf, ArrayList<String> posFiles, ArrayList<String> negFiles) throws IOException
	{
		HoGOperator hOperator = new HoGOperator(lst, cellHalfWidth, cellHalfHeight, cellHoGLength);
		// 计算正样本的HoG
		double[][] hogsPos = hOperator.calHoGsFromHDFS(conf, posFiles, scaledRows, scaledCols);
		// 计算负样本的HoG
		double[][] hogsNeg = hOperator.calHoGsFromHDFS(conf, negFiles, scaledRows, scaledCols);
		
		return predictVals(hogsPos, hogsNeg);
	}
	
	/*
	 *计算特征值数组
	 */
	public double[] predictVals(Configuration conf, String posDir, String negDir, int startPosIndex, int maxPosSamples, 
			int startNegIndex, int maxNegSamples) throws IOException
	{
		ArrayList<String> posFiles1 = DirVistor.listImFiles(conf, posDir, startPosIndex, maxPosSamples);
		HoGOperator hOperator = new HoGOperator(lst, cellHalfWidth, cellHalfHeight, cellHoGLength);
		// 计算正样本的HoG
		double[][] hogsPos = hOperator.calHoGsFromHDFS(conf, posFiles1, scaledRows, scaledCols);
		
		ArrayList<String> negFiles1 = DirVistor.listImFiles(conf, negDir, startNegIndex, maxNegSamples);
		double[][] hogsNeg = hOperator.calHoGsFromHDFS(conf, negFiles1, scaledRows, scaledCols);
		
		return predictVals(hogsPos, hogsNeg);
		
	}
	
	/*
	 * 
	 * 计算样本的label. 
	 */
	public int[] predictLabels(Configuration conf, String posDir, String negDir, int startPosIndex, int maxPosSamples, 
			int startNegIndex, int maxNegSamples) throws IOException
	{
		// Each entry of the result is 1 if the model labels that sample correctly and -1 if not,
		// so it holds correctness flags, not raw labels.
		ArrayList<String> posFiles1 = DirVistor.listImFiles(conf, posDir, startPosIndex, maxPosSamples);
		HoGOperator hOperator = new HoGOperator(lst, cellHalfWidth, cellHalfHeight, cellHoGLength);
		// 计算正样本的HoG
		double[][] hogsPos = hOperator.calHoGsFromHDFS(conf, posFiles1, scaledRows, scaledCols);
		
		ArrayList<String> negFiles1 = DirVistor.listImFiles(conf, negDir, startNegIndex, maxNegSamples);
		double[][] hogsNeg = hOperator.calHoGsFromHDFS(conf, negFiles1, scaledRows, scaledCols);
		
		int samPos = 0;
		//记录校验结果数组
		int[] result = new int[hogsPos.length + hogsNeg.length];
		for(int i = 0; i < hogsPos.length; i++)
		{
			// Dimension is taken from the first row, so every HoG row is assumed to have the same
			// length; the loop body never runs on an empty array, so row 0 is read only when it
			// exists.
			int dim = hogsPos[0].length;
			svm_node[] x = new svm_node[dim];
			for(int j = 0; j < dim; j++)
			{
				x[j] = new svm_node();
				x[j].value = hogsPos[i][j];
				// libsvm feature indices are 1-based, so element j becomes index j + 1.
				x[j].index = j + 1;
			}
			double label = model.predictLabel(x);
			if(label != 1)
			{
				result[samPos] = -1;
			}
			else
			{
				result[samPos] = 1;
			}
			samPos++;
		}
		
		//计算负样本的label
		for(int i = 0; i < hogsNeg.length; i++)
		{
			int dim = hogsNeg[0].length;
			svm_node[] x = new svm_node[dim];
			for(int j = 0; j < dim; j++)
			{
				x[j] = new svm_node();
				x[j].value = hogsNeg[i][j];
				x[j].index = j + 1;
			}
			double label = model.predictLabel(x);
			// A negative sample counts as correct only when the model returns exactly -1.
			if(label != -1)
			{
				result[samPos] = -1;
			}
			else
			{
				result[samPos] = 1;
			}
			samPos++;
		}
		return result;
	}
	/**
	 * 该方法用于测试迭代过程中的误差率
	 * 传入门限值以及HoGs, 
	 * 返回当前的弱分类器的误差率
	 * @param hogsPos
	 * @param hogsNeg
	 * @param threshold
	 * @return
	 */
	public double errorRate(double[][] hogsPos, double[][] hogsNeg, double threshold)
	{
		double errorRate= 0;
		for(int i = 0; i < hogsPos.length; i++)
		{
			if(model.predictLabel(hogsPos[i], threshold) == -1)
				errorRate += weights[i];
		}
		//计算负样本的误差
		for(int i = 0; i < hogsNeg.length; i++)
		{
			if(model.predictLabel(hogsNeg[i], threshold) == 1)
				errorRate += weights[i + hogsPos.length];
		}
		return errorRate;
	}
	/**
	 * 利用特征值数据和候选阈值,计算误差率
	 * @param values 特征值数据
	 * @param posSamples 前面正样本点个数
	 * @param negSamples 其后负样本点个数
	 * @param threshold 候选阈值
	 * @return
	 */
	public double errorRate(double[] values, int posSamples, int negSamples, double threshold)
	{
		double errorRate = 0;
		int errors = 0;
		for(int i = 0; i < posSamples; i++)
		{
			if(values[i] < threshold)
			{
				errorRate += weights[i];
				errors++;
			}
		}
		//计算负样本的误差
		for(int i = 0; i < negSamples; i++)
		{
			if(values[i + posSamples] > threshold)
			{
				errorRate += weights[i + posSamples];
				errors++;
			}
		}
		return errorRate;
	}
	/***
	 * 从权重文件中读取权重数组
	 * 从HDFS中读取样本图片
	 * @param conf
	 * @param weightFile 权重文件
	 * @param posFiles
	 * @param negFiles
	 * @return
	 * @throws IOException
	 */
	public double minErrorRate(Configuration conf, String weightFile, ArrayList<String> posFiles, ArrayList<String> negFiles) throws IOException
	{
		HoGOperator hOperator = new HoGOperator(lst, cellHalfWidth, cellHalfHeight, cellHoGLength);
		// 计算正样本的HoG
		double[][] hogsPos = hOperator.calHoGsFromHDFS(conf, posFiles, scaledRows, scaledCols);
		
		// 计算负样本的HoG
		double[][] hogsNeg = hOperator.calHoGsFromHDFS(conf, negFiles, scaledRows, scaledCols);
		// The total sample count sets how many comma-separated weights loadWeights reads.
		int totalSamples = hogsPos.length + hogsNeg.length;
		
		//读取权重数组
		loadWeights(conf, weightFile, totalSamples);
		//计算特征值数组
		double[] values = predictVals(hogsPos, hogsNeg);
		for(int i = 0; i < values.length; i++)
		{
			// Adding rho[0] back moves the decision values into the same range as the candidate
			// thresholds centred on rho[0].
			values[i] += model.rho[0];
		}
		// 候选阈值
		// [rho[0] - 2, rho[0] + 2], 每次增加 0.1
		
		int intervals = 20;
		double step = 0.1;
		double threshold = 0;
		double minError = 65535;
		double bestThreshold = 0;
		double error = 0;
		//获取最佳阈值
		for(int i = -intervals; i <= intervals; i++)
		{
			// The sweep checks 41 thresholds: i runs from -20 to 20 in steps of 0.1. If rho[0] is
			// 0.5, the candidates run from -1.5 to 2.5.
			threshold = i * step + model.rho[0];
			error = errorRate(values, hogsPos.length, hogsNeg.length, threshold);
			// The comparison is strict, so on a tie the lowest threshold found first is kept. The
			// start value of 65535 lets the first candidate always win when the weights are
			// normalized.
			if(minError > error)
			{
				minError = error;
				bestThreshold = threshold;
			}
				
		}
		
		// The best result is written back into the shared model, so later callers can read it from
		// there.
		model.minError  = minError;
		model.bestThreshold = bestThreshold;
		return minError;
	}
	/**
	 * 扫描候选阈值, 计算最小错误率
	 * @param conf
	 * @param weightFile
	 * @param posDir
	 * @param negDir
	 * @param startPosIndex
	 * @param maxPosSamples
	 * @param startNegIndex
	 * @param maxNegSamples
	 * @return
	 * @throws IOException
	 */
	public double minErrorRate(Configuration conf, String weightFile, String posDir, String negDir, int startPosIndex, int maxPosSamples, 
			int startNegIndex, int maxNegSamples) throws IOException
	{
		// Same sweep as the file-list overload. Here the files come from directory listings
		// limited by a start index and a maximum count.
		ArrayList<String> posFiles1 = DirVistor.listImFiles(conf, posDir, startPosIndex, maxPosSamples);
		HoGOperator hOperator = new HoGOperator(lst, cellHalfWidth, cellHalfHeight, cellHoGLength);
		// 计算正样本的HoG
		double[][] hogsPos = hOperator.calHoGsFromHDFS(conf, posFiles1, scaledRows, scaledCols);
		
		ArrayList<String> negFiles1 = DirVistor.listImFiles(conf, negDir, startNegIndex, maxNegSamples);
		double[][] hogsNeg = hOperator.calHoGsFromHDFS(conf, negFiles1, scaledRows, scaledCols);
		int totalSamples = hogsPos.length + hogsNeg.length;
		
		//读取权重数组
		loadWeights(conf, weightFile, totalSamples);
		//计算特征值数组
		double[] values = predictVals(hogsPos, hogsNeg);
		for(int i = 0; i < values.length; i++)
		{
			values[i] += model.rho[0];
		}
		// 候选阈值
		// [rho[0] - 2, rho[0] + 2], 每次增加 0.1
		
		int intervals = 20;
		double step = 0.1;
		double threshold = 0;
		double minError = 65535;
		double bestThreshold = 0;
		double error = 0;
		//扫描阈值
		for(int i = - intervals; i <= intervals; i++)
		{
			threshold = i * step + model.rho[0];
			error = errorRate(values, hogsPos.length, hogsNeg.length, threshold);
			if(minError > error)
			{
				minError = error;
				bestThreshold = threshold;
			}
				
		}
		
		model.minError  = minError;
		model.bestThreshold = bestThreshold;
		return minError;
	}
	/**
	 * 使用均匀权重计算模型的错误率
	 * @param conf
	 * @param posDir
	 * @param negDir
	 * @param startPosIndex
	 * @param maxPosSamples
	 * @param startNegIndex
	 * @param maxNegSamples
	 * @return
	 */
	public double errorRate(Configuration conf, String posDir, String negDir, int startPosIndex, int maxPosSamples, 
			int startNegIndex, int maxNegSamples) throws IOException
	{
		
		ArrayList<String> posFiles1 = DirVistor.listImFiles(conf, posDir, startPosIndex, maxPosSamples);
		HoGOperator hOperator = new HoGOperator(lst, cellHalfWidth, cellHalfHeight, cellHoGLength);
		// 计算正样本的HoG
		double[][] hogsPos = hOperator.calHoGsFromHDFS(conf, posFiles1, scaledRows, scaledCols);
		
		ArrayList<String> negFiles1 = DirVistor.listImFiles(conf, negDir, startNegIndex, maxNegSamples);
		double[][] hogsNeg = hOperator.calHoGsFromHDFS(conf, negFiles1, scaledRows, scaledCols);
		
		int totalSamples = hogsPos.length + hogsNeg.length;
		// Uniform weights make the result the fraction of samples misclassified. For example, with
		// 500 positives and 500 negatives, each weight is 0.001.
		weights = new double[totalSamples];
		
		for(int i = 0; i < totalSamples; i++)
		{
			weights[i] = 1.0 / totalSamples;
		}
		
		return errorRate(hogsPos, hogsNeg);
	}
	/**
	 * 根据特定的权重参数来计算模型的错误率
	 * @param conf
	 * @param weightFile
	 * @param posDir
	 * @param negDir
	 * @param startPosIndex
	 * @param maxPosSamples
	 * @param startNegIndex
	 * @param maxNegSamples
	 * @return
	 */
	public double errorRate(Configuration conf, String weightFile, String posDir, String negDir, int startPosIndex, int maxPosSamples, 
			int startNegIndex, int maxNegSamples) throws IOException
	{
		
		ArrayList<String> posFiles1 = DirVistor.listImFiles(conf, posDir, startPosIndex, maxPosSamples);
		HoGOperator hOperator = new HoGOperator(lst, cellHalfWidth, cellHalfHeight, cellHoGLength);
		// 计算正样本的HoG
		double[][] hogsPos = hOperator.calHoGsFromHDFS(conf, posFiles1, scaledRows, scaledCols);
		
		ArrayList<String> negFiles1 = DirVistor.listImFiles(conf, negDir, startNegIndex, maxNegSamples);
		double[][] hogsNeg = hOperator.calHoGsFromHDFS(conf, negFiles1, scaledRows, scaledCols);
		// The weight file must hold at least as many values as there are positive and negative
		// samples together.
		loadWeights(conf, weightFile, hogsPos.length + hogsNeg.length);
		return errorRate(hogsPos, hogsNeg);
	}
	/**
	 * 从权重文件中读取权重值, 存入到权重数组中
	 * @param conf
	 * @param weightFile
	 * @param samples
	 * @throws IOException
	 */
	private void loadWeights(Configuration conf, String weightFile, int samples) throws IOException
	{
		// Only the first line of the file is parsed, as comma-separated doubles, one per sample.
		// If there are fewer tokens than samples, nextToken throws NoSuchElementException.
		weights = new double[samples];
		FileSystem fs = FileSystem.get(conf);
		FSDataInputStream input = fs.open(new Path(weightFile));
		BufferedReader reader = new BufferedReader(new InputStreamReader(input));
		// 读取第一行
		String line = reader.readLine();
		StringTokenizer tokenizer = new StringTokenizer(line, ",");
		
		for(int i = 0; i < samples; i++)
		{
			weights[i] = Double.parseDouble(tokenizer.nextToken());
		}
		//加载了权重数组
	}
	/**
	 * 计算特征值数组
	 */
	private double[] predictVals(double[][] hogsPos, double[][] hogsNeg)
	{
		double[] decVals = new double[hogsPos.length + hogsNeg.length];
		int samPos = 0;
		double errors = 0;
		int missed = 0;
		for(int i = 0; i < hogsPos.length; i++)
		{
			int dim = hogsPos[0].length;
			svm_node[] x = new svm_node[dim];
			for(int j = 0; j < dim; j++)
			{
				x[j] = new svm_node();
				x[j].value = hogsPos[i][j];
				x[j].index = j + 1;
			}
			double[] decVal = new double[1];
			double label = model.predictLabel(x);
			// The stored value is the raw decision value; the label from the line above does not
			// change it.
			decVals[samPos] = model.predictVal(x);
			if(label != 1)
			{
				if(weights != null)
					errors += weights[samPos];
				missed++;
			}
			samPos++;
		}
		
		//计算负样本特征值数据
		for(int i = 0; i < hogsNeg.length; i++)
		{
			int dim = hogsNeg[0].length;
			svm_node[] x = new svm_node[dim];
			for(int j = 0; j < dim; j++)
			{
				x[j] = new svm_node();
				x[j].value = hogsNeg[i][j];
				x[j].index = j + 1;
			}
			double[] decVal = new double[1];
			double label = model.predictLabel(x);
			decVals[samPos] = model.predictVal(x);
			if(label != -1)
			{
				if(weights != null)
					errors += weights[samPos];
				missed++;
			}
			samPos++;
		}
		return decVals;
	}
	/**
	 * 计算级联模型的错误率
	 * @param models
	 * @param conf
	 * @param posDir
	 * @param negDir
	 * @param startPosIndex
	 * @param maxPosSamples
	 * @param startNegIndex
	 * @param maxNegSamples
	 * @return
	 */
	public double errorRate(ArrayList<SVMModel> models, Configuration conf, String posDir, String negDir, 
			int startPosIndex, int maxPosSamples, int startNegIndex, int maxNegSamples) throws IOException
	{
		// Both directory listings are shared by every template, so sample i is the same image in
		// every model's feature set.
		ArrayList<String> posFiles1 = DirVistor.listImFiles(conf, posDir, startPosIndex, maxPosSamples);
		
		ArrayList<String> negFiles1 = DirVistor.listImFiles(conf, negDir, startNegIndex, maxNegSamples);
		
		int n = models.size();
		// 保存各个LST的HoG
		HoGOperator hOperator = null;
		double[][][] posHogs = new double[n][][];
		double[][][] negHogs = new double[n][][];
		
		for(int i = 0; i < n; i++)
		{
			// Template i is paired with model i, so lsts must hold at least as many templates as
			// there are models.
			hOperator = new HoGOperator(lsts.getLST(i), cellHalfWidth, cellHalfHeight, cellHoGLength);
			double hogsPos[][] = hOperator.calHoGsFromHDFS(conf, posFiles1, scaledRows, scaledCols);
			// The first index of posHogs and negHogs is the model/template and the second is the
			// sample.
			posHogs[i] = hogsPos;
			double hogsNeg[][] = hOperator.calHoGsFromHDFS(conf, negFiles1, scaledRows, scaledCols);
			negHogs[i] = hogsNeg;
		}
		
		return errorRate(models,posHogs, negHogs);
	}
	/**
	 * 根据级联模型, 测试样本的错误率
	 * @param models
	 * @param hogsPos
	 * @param hogsNeg
	 * @return
	 */
	private double errorRate(ArrayList<SVMModel> models, double[][][] hogsPos, double[][][] hogsNeg)
	{
		double errorsPos = 0;
		double errorsNeg = 0;
		//计算正样本的label
		for(int i = 0; i < hogsPos[0].length; i++)
		{
			int label = 1;
			for(int j = 0; j < models.size(); j++)
			{
				SVMModel m = models.get(j);
				if(m.predictLabel(hogsPos[j][i]) == -1)
				{
					label = -1;
					break;
				}
			}
			if(label == -1)
			{
				errorsPos += 1;
			}
		}
		//计算负样本label
		for(int i = 0; i < hogsNeg[0].length; i++)
		{
			int label = 1;
			for(int j = 0; j < models.size(); j++)
			{
				SVMModel m = models.get(j);
				// label keeps the last model's answer, so after the loop it is 1 only when no
				// model rejected the sample.
				label = m.predictLabel(hogsNeg[j][i]);
				if(label == -1)
					break;
			}
			if(label == 1)
			{
				errorsNeg +=1;
			}
		}
		System.out.printf("\nerrorsPos:%.4f errorsNeg:%.4f", errorsPos, errorsNeg);
		return 0;
	}
	/*
	 * 针对特定HoGs计算错误率
	 */
	private double errorRate(double[][] hogsPos, double[][] hogsNeg)
	{
		int samPos = 0;
		double errors = 0;
		int missed = 0;
		for(int i = 0; i < hogsPos.length; i++)
		{
			int dim = hogsPos[0].length;
			svm_node[] x = new svm_node[dim];
			for(int j = 0; j < dim; j++)
			{
				x[j] = new svm_node();
				x[j].value = hogsPos[i][j];
				x[j].index = j + 1;
			}
			double label = model.predictLabel(x);
			if(label != 1)
			{
				errors += weights[samPos];
				missed++;
			}
			samPos++;
		}
		
		//计算负样本的误差
		for(int i = 0; i < hogsNeg.length; i++)
		{
			int dim = hogsNeg[0].length;
			svm_node[] x = new svm_node[dim];
			for(int j = 0; j < dim; j++)
			{
				x[j] = new svm_node();
				x[j].value = hogsNeg[i][j];
				x[j].index = j + 1;
			}
			double label = model.predictLabel(x);
			if(label != -1)
			{
				errors += weights[samPos];
				missed++;
			}
			samPos++;
		}
		return errors;
	}
	
	
	/**
	 * Lists only the regular files directly inside the directory, without recursing into
	 * subdirectories, as full path strings.
	 */
	public ArrayList<String> listFiles(String dirName, Configuration conf) throws IOException
	{
		Path path = new Path(dirName);
		ArrayList<String> files = new ArrayList<String>();
		FileSystem fs = FileSystem.get(conf);
		
		// 获取目录下所有文件
		FileStatus[] fileStatusArray = fs.listStatus(path);
		for(int i = 0; i < fileStatusArray.length; i++)
		{
			if(fs.isFile(fileStatusArray[i].getPath()))
			{
				files.add(fileStatusArray[i].getPath().toString());
			}
		}
		return files;
	}
	
	/**
	 * Loads cascade models from a SequenceFile and the line templates from a data file. It then
	 * prints the cascade error counts on 500 positive and 500 negative samples, starting at index
	 * 100 in each directory.
	 */
	public static void main(String[] args) throws IOException {
		// 测试HoGSVM
		
			Configuration conf = new Configuration();
			FileSystem fs = FileSystem.get(conf);
			
			SequenceFile.Reader reader = new SequenceFile.Reader(fs, new Path("/Users/exampleuser/cascade-models.data"), conf);
			LongWritable key = new LongWritable();
			SVMModel value = new SVMModel();
			int count = 0;
			ArrayList<SVMModel> models = new ArrayList<SVMModel>();
			while(reader.next(key, value)){
				// The post-increment stops the loop on the 41st record, so at most 40 models are
				// kept.
				if(count++ >=40)
					break;
				System.out.println();
				value.calculateW();
				for(int i = 0; i < value.w.length; i++)
				{
					System.out.printf("%.4f,", value.w[i]);
				}
				models.add(value);
				// A fresh object is needed because reader.next fills the passed Writable in place;
				// reusing it would make every list entry the same object.
				value = new SVMModel();
			}
			LSTemplates lsts = new LSTemplates();
			lsts.loadLinedLSTs("/Users/exampleuser/lsts_hogged_200_5.data");
			// The template passed here is null because the cascade path builds its features from
			// verifier.lsts, set below.
			HoGSVMVerifier verifier = new HoGSVMVerifier(models.get(0), null, 8, 8, 9);
			
			String posDir = "/Users/exampleuser/LST/train/pos_96X160"; //正样本目录
			String negDir = "/Users/exampleuser/LST/train/neg_96X160";
			verifier.lsts = lsts;
			verifier.errorRate(models, conf, posDir, negDir, 100, 500, 100, 500);
	}
}
