/*
 * Runs AdaBoost-style selection over a pool of pre-trained SVM models whose IDs double as LST
 * template IDs. The sample weights are kept both in memory and in a weight file on the Hadoop file
 * system. init loads the templates, the used IDs and the model pool, and resets the weights. Each
 * iterate runs a MapReduce job that scores every model against the current weight file, reads the
 * score output to pick the first model not yet chosen, recomputes HoG features to reweight the
 * samples, and rewrites the result and used-ID files. bestModels, modelWeights and errors grow
 * together, so index i in each refers to the same round.
 */
package com.mitabex.cv.LST.svm;

import com.mitabex.cv.LST.HoG.HoGOperator;
import com.mitabex.cv.LST.LSTemplate;
import com.mitabex.cv.LST.LSTemplates;
import com.mitabex.cv.svm.SVMModel;
import com.mitabex.cv.utility.FileUtility;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.Locale;
import java.util.StringTokenizer;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.DoubleWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.SequenceFileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.SequenceFileOutputFormat;
import org.apache.hadoop.util.GenericOptionsParser;

/**
 * 并行的批量提升特征，boosting的方法为adaboost,<br>
 * 对于每次迭代:<br>
 * 1.计算各模型的误差和阈值，输出为kv&lt;error,"lstID,threshold"&gt;, 存储在modelScorePath文件中<br>
 * 2.选择出误差最小的LST，根据该LST进行Boost
 */
public class ParallelSVMBooster {
	String posDirVerify, negDirVerify;// 用于检验SVM的正负样本目录
	String weightPath;// 样本权重的存储路径

	String lstPath;// lst所在的路径

	String resultPath;// 最终结果存储的路径
	String predictPath;// 模型预测的结果存储的路径
	String usedLSTPath;// 模型已使用的LST存储路径
	/**
	 * IDs of selected models. init fills it from usedLSTPath, each selection appends to it, and
	 * saveUsedLSTs writes it back comma-separated. modelErrors hands the file's path to the boost
	 * job as used.lsts.log.
	 */
	ArrayList<Integer> usedLSTs = new ArrayList<Integer>();
	String posListFile;
	String negListFile;
	/**
	 * Passed to the map tasks as the start.*.index and max.*.num settings by modelErrors.
	 */
	int startPosIndex, startNegIndex;
	int maxPosNum, maxNegNum;
	/**
	 * Line count of the positive list plus line count of the negative list, set by initWeights; it
	 * fixes the length of samWeights.
	 */
	int totalSamples;// 总的样本个数
	String svmModelPath;// svm模型所在的路径
	String modelScorePath;// 模型的误差和阈值存放的路径

	Configuration conf;
	ArrayList<SVMModel> bestModels;// 已经被选择出的最佳的LSTs
	ArrayList<SVMModel> modelPool;// 已经训练好的模型
	ArrayList<Double> modelWeights;// 模型权重
	ArrayList<Double> errors;// 各模型的错误率
	BoostedSVMs boosted = new BoostedSVMs();
	/**
	 * One weight per sample, positives first in list order and then negatives, summing to 1 after
	 * initWeights and after each reweighting. The weight file the map tasks read uses the same
	 * order.
	 */
	double samWeights[] = null;// 样本权重

	/**
	 * 按照模型的顺序，保存模型的权重、各迭代的误差
	 * 
	 * @throws IOException
	 */
	public void saveResult() throws IOException {
		FileSystem fs = FileSystem.get(conf);
		// fs.create overwrites, so the file is rebuilt each round from the in-memory lists and
		// always holds every round so far.
		FSDataOutputStream output = fs.create(new Path(resultPath));
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(output));
		for (int i = 0; i < bestModels.size(); i++) {
			// One line per round, for example 17,1.3863,0.2000,0.5000 for model 17 chosen with
			// error 0.2. Locale.ROOT keeps the decimal point a dot whatever the default locale is.
			writer.write(String.format(Locale.ROOT, "%d,%.4f,%.4f,%.4f\n", bestModels.get(i).modelID, modelWeights.get(i), errors.get(i),
					bestModels.get(i).bestThreshold));
		}
		writer.close();
		output.close();

		// Keeps the used-ID file in step with the rounds just saved.
		saveUsedLSTs();

	}

	public void loadUsedLSTs() throws IOException {
		// Reads comma-separated integers, the format saveUsedLSTs writes; usedLSTPath must be set
		// before init.
		usedLSTs = FileUtility.loadIntegers(conf, usedLSTPath, ",");
	}

	public void saveUsedLSTs() throws IOException {
		FileSystem fs = FileSystem.get(conf);
		FSDataOutputStream output = fs.create(new Path(usedLSTPath));
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(output));
		for (int i = 0; i < usedLSTs.size(); i++) {
			writer.write(String.format("%d", usedLSTs.get(i)));
			// The separator goes only between items, so splitting on commas later yields no empty
			// token; an empty list writes an empty file.
			if (i != (usedLSTs.size() - 1)) {
				writer.write(",");
			}
		}
		writer.close();
		output.close();
	}

	/**
	 * 利用已经训练好的LST，以及已经计算好的模型，初始化
	 * 
	 * @throws IOException
	 */
	public void init() throws IOException {
		bestModels = new ArrayList<SVMModel>();
		modelPool = new ArrayList<SVMModel>();
		modelWeights = new ArrayList<Double>();
		// 从HDFS中读取LST模板
		LSTemplates lsts = loadLSTs();
		// 从HDFS中读取已使用的LST
		loadUsedLSTs();
		boosted.lsts = lsts;
		errors = new ArrayList<Double>();
		// 初始化权重
		initWeights();
		// initWeights needs the list paths and writes the weight file the first scoring job reads,
		// so it has to run before any iterate.
		loadModelPool();
	}

	/**
	 * 读取所有的LST
	 * 
	 * @return
	 * @throws IOException
	 */
	public LSTemplates loadLSTs() throws IOException {
		LSTemplates lsts = new LSTemplates();
		FileSystem fs = FileSystem.get(conf);
		FSDataInputStream input = fs.open(new Path(lstPath));
		BufferedReader reader = new BufferedReader(new InputStreamReader(input));
		String line = null;
		while ((line = reader.readLine()) != null) {
			// Blank lines, such as a trailing newline, are skipped rather than parsed.
			if (line.isEmpty()) {
				continue;
			}
			LSTemplate lst = new LSTemplate();
			lst.stringToLST(line);
			lsts.addLST(lst);
		}
		return lsts;
	}

	/**
	 * 读取指定的LST
	 * 
	 * @param lstID
	 * @return
	 * @throws IOException
	 */
	public LSTemplate loadLST(int lstID) throws IOException {
		FileSystem fs = FileSystem.get(conf);
		FSDataInputStream input = fs.open(new Path(lstPath));
		BufferedReader reader = new BufferedReader(new InputStreamReader(input));
		String line = null;
		LSTemplate lst = null;
		// Rescans the whole template file on every call and returns the first line whose ID
		// matches. A miss prints a message and returns null.
		while ((line = reader.readLine()) != null) {
			lst = new LSTemplate();
			lst.stringToLST(line);
			if (lst.getLSTID() == lstID) {
				return lst;
			}
		}
		System.out.println("cannot find the corresponding LST!");
		return null;
	}

	/**
	 * 从HDFS中读模型池的所有模型
	 * 
	 * @throws IOException
	 */
	public void loadModelPool() throws IOException {
		// 指定reader
		FileSystem fs = FileSystem.get(conf);
		SequenceFile.Reader reader = new SequenceFile.Reader(fs, new Path(svmModelPath), conf);
		boolean suc;
		while (true) {
			// A fresh model and key are made for each record, because next fills the objects
			// passed to it and each pooled model must be its own instance.
			SVMModel svmModel = new SVMModel();
			LongWritable key = new LongWritable();
			// next returns false at the end of the file, which ends the loop.
			suc = reader.next(key, svmModel);
			if (!suc) {
				break;
			}
			modelPool.add(svmModel);
		}
	}

	/**
	 * 保存权重分布
	 * 
	 * @throws IOException
	 */
	public void saveWeights() throws IOException {
		FileSystem fs = FileSystem.get(conf);
		FSDataOutputStream output = fs.create(new Path(weightPath));
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(output));
		for (int i = 0; i < samWeights.length; i++) {
			// Scientific notation keeps very small weights from printing as zero, which a fixed
			// decimal format would do once weights shrink over many rounds.
			writer.write(String.format(Locale.ROOT, "%e", samWeights[i]));
			if (i != samWeights.length - 1) {
				writer.write(",");
			}
		}
		writer.close();
		output.close();
	}

	private int[] loadPredict(int modelID) throws IOException {
		int result[] = new int[totalSamples];
		// 指定reader
		FileSystem fs = FileSystem.get(conf);
		SequenceFile.Reader reader = new SequenceFile.Reader(fs, new Path(predictPath + "/part-r-00000"), conf);
		// 读取各分类器结果并判断
		LongWritable key = new LongWritable();
		Text value = new Text();
		while (reader.next(key, value)) {
			if (key.get() == modelID) {
				String flags = value.toString();
				StringTokenizer tokenizer = new StringTokenizer(flags, ",");
				for (int i = 0; i < totalSamples; i++) {
					result[i] = Integer.parseInt(tokenizer.nextToken());
				}
			}
		}
		reader.close();
		return result;
	}

	private void updateWeights(double error, int modelID) throws IOException {
		double beta = error / (1 - error);
		double sum = 0;
		boolean isCorrect;
		int result[] = loadPredict(modelID);
		for (int i = 0; i < totalSamples; i++) {
			isCorrect = true;
			if (result[i] != 1) {
				isCorrect = false;
			}
			if (isCorrect) {
				samWeights[i] = samWeights[i] * beta;
			}
		}
		for (int i = 0; i < samWeights.length; i++) {
			sum += samWeights[i];
		}

		for (int i = 0; i < samWeights.length; i++) {
			samWeights[i] = samWeights[i] / sum;
		}
		double weight = Math.log(1 / beta);// 权重
		modelWeights.add(weight);
		errors.add(error);
		saveWeights();
	}

	/**
	 * 更新权重
	 * 
	 * @param error
	 * @param selected
	 * @throws IOException
	 */
	private void updateWeights(double error, SVMModel selected) throws IOException {
		// beta = error / (1 - error). For error 0.2, beta is 0.25 and the model weight below is ln
		// 4 ≈ 1.386. At error 0.5, beta is 1 and the weight is 0. At error 0, beta is 0 and the
		// weight is infinite.
		double beta = error / (1 - error);
		boolean isCorrect;

		// HoG features are recomputed locally for the chosen template, with the same 8, 8, 9
		// values that modelErrors passes to the map tasks.
		ArrayList<String> posFiles = FileUtility.loadLines(conf, posListFile);
		LSTemplate lst = loadLST(selected.modelID);
		HoGOperator hOperator = new HoGOperator(lst, 8, 8, 9);
		// Positives are processed first and negatives second, consuming samWeights in the order
		// initWeights sized it. The list files must not change between init and this call, or the
		// indices shift.
		double hogsPos[][] = hOperator.calHoGsFromHDFS(conf, posFiles, 160, 96);

		ArrayList<String> negFiles = FileUtility.loadLines(conf, negListFile);
		double hogsNeg[][] = hOperator.calHoGsFromHDFS(conf, negFiles, 160, 96);

		float sum = 0;
		int missed = 0;
		int dim = hogsPos[0].length;
		int samIndex = 0;
		// 处理正例
		for (int i = 0; i < hogsPos.length; i++) {
			isCorrect = true;
			// A sample counts as correct when the label at the chosen threshold is 1 for a
			// positive or -1 for a negative. Correct samples shrink by beta; missed ones keep
			// their weight.
			double label = selected.predictLabel(hogsPos[i], selected.bestThreshold);
			if (label == 1) {
				isCorrect = true;
			} else {
				isCorrect = false;
			}
			if (isCorrect) {
				samWeights[samIndex] = samWeights[samIndex] * beta;
			} else {
				missed++;
			}
			// The running sum collects each weight after scaling and becomes the normaliser used
			// below.
			sum += samWeights[samIndex];
			samIndex++;
		}

		// 处理负例
		for (int i = 0; i < hogsNeg.length; i++) {
			isCorrect = true;
			double label = selected.predictLabel(hogsNeg[i], selected.bestThreshold);
			if (label == -1) {
				isCorrect = true;
			} else {
				isCorrect = false;
			}
			if (isCorrect) {
				samWeights[samIndex] = samWeights[samIndex] * beta;
			} else {
				missed++;
			}
			sum += samWeights[samIndex];
			samIndex++;
		}
		System.out.printf("\nMissed:%d,threshold:%.4f", missed, selected.bestThreshold);
		// Worked case: four samples at 0.25 with one missed and beta 0.25. The three correct
		// weights become 0.0625 each and the sum is 0.4375, so after division each correct sample
		// is about 0.143 and the missed one about 0.571.
		for (int i = 0; i < samWeights.length; i++) {
			samWeights[i] = samWeights[i] / sum;
		}
		double weight = Math.log(1 / beta);// 权重
		modelWeights.add(weight);
		// The model weight is stored on the model as well as appended to modelWeights, at the same
		// index as the model in bestModels.
		selected.weight = weight;
		errors.add(error);
		// Rewrites the weight file so the next modelErrors job scores against the new
		// distribution.
		saveWeights();
	}

	/**
	 * 初始化分类所使用的样本权重，假设所有样本权重之和为1
	 */
	private void initWeights() {
		// 初始化权重分布
		try {
			// Both list files are read only to count their lines, and their sum fixes the sample
			// count for the whole run.
			totalSamples = FileUtility.loadLines(conf, posListFile).size() + FileUtility.loadLines(conf, negListFile).size();
			System.out.printf("\npos samples:%d", totalSamples);
			samWeights = new double[totalSamples];
			for (int i = 0; i < totalSamples; i++) {
				// Uniform start: with 4000 samples, each one gets 2.5e-4.
				samWeights[i] = (double) 1 / totalSamples;
			}
			saveWeights();
		} catch (IOException e) {
			// An I/O failure is printed and swallowed, so init returns normally even if the counts
			// or the weight file were not produced.
			e.printStackTrace();
		}

	}

	/**
	 * 判断模型是否被加入到bestModels
	 * 
	 * @param modelID
	 * @return
	 */
	public boolean isModelUsed(int modelID) {
		// Linear scan over the models chosen so far in this run.
		for (int i = 0; i < bestModels.size(); i++) {
			if (bestModels.get(i).modelID == modelID) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 根据指定的modelID，返回modelPool中的模型
	 * 
	 * @param modelID
	 * @return
	 */
	private SVMModel getModel(int modelID) {
		// Returns the first pool entry with the given ID, or null when none matches.
		for (SVMModel model : modelPool) {
			if (model.modelID == modelID) {
				return model;
			}
		}
		return null;
	}

	/**
	 * 选择出误差最小的模型，加入到booster中
	 * 
	 * @return 当前迭代中被选择的模型
	 * @throws IOException
	 */
	public SVMModel selectBestModel() throws IOException {
		FileSystem fs = FileSystem.get(conf);
		// Reads the single reducer's output, where each record's key is a model's error and its
		// value is "ID,threshold".
		SequenceFile.Reader reader = new SequenceFile.Reader(fs, new Path(modelScorePath + "/part-r-00000"), conf);
		// 读取各分类器结果并判断
		boolean suc = true;
		// The loop relies on the records being in ascending error order, as the single reduce task
		// receives its keys. Chosen IDs are skipped, and the first unchosen record is taken as
		// this round's model.
		while (true) {
			DoubleWritable key = new DoubleWritable();// 记录错误
			Text val = new Text();
			suc = reader.next(key, val);
			if (!suc) {
				break;
			}
			String line = val.toString();
			StringTokenizer tokenizer = new StringTokenizer(line, ",");
			int lstID = Integer.parseInt(tokenizer.nextToken());
			double threshold = Double.parseDouble(tokenizer.nextToken());
			if (isModelUsed(lstID)) {
				continue;
			}
			// 选择出误差最小的
			SVMModel model = getModel(lstID);
			model.calculateW();
			// The threshold must be set before updateWeights, which predicts with bestThreshold.
			model.bestThreshold = threshold;
			bestModels.add(model);
			boosted.addModel(model);
			usedLSTs.add(model.modelID);
			updateWeights(key.get(), model);
			System.out.printf("\nselected:%d error:%f", model.modelID, key.get());
			return model;
		}
		// Null when every scored model has already been chosen; iterate still saves the unchanged
		// results afterwards.
		return null;
	}

	public void scoreModels2() throws IOException {
		// Settings read by the scoring tasks: the weight file path, and the sample count taken
		// from samWeights.
		conf.set("weight.file", weightPath);
		conf.setInt("total.samples", samWeights.length);
		Job job = new Job(conf, "");// 设置一个用户定义的job名称
		job.setJarByClass(ParallelSVMBooster.class);
		job.setNumReduceTasks(1);// 如果不需要运行Reduce的话，就可以将运行的Reduce个数设为0：
		job.setMapperClass(SVMScoreMapper.class);// 为job设置Mapper类
		job.setReducerClass(SVMScoreReducer.class);// 设置Reducer类

		job.setInputFormatClass(SequenceFileInputFormat.class);// 设置输入文件的类型

		job.setMapOutputKeyClass(DoubleWritable.class);// 设置map的输出key类型
		job.setMapOutputValueClass(LongWritable.class);// 设置map的输出value类型
		job.setOutputKeyClass(DoubleWritable.class);// 设置Reduce的输出key类型
		job.setOutputValueClass(LongWritable.class);// 设置Reduce的输出value类型
		job.setOutputFormatClass(SequenceFileOutputFormat.class);// 将输出的文件类型设置成Sequence的类型
		FileInputFormat.addInputPath(job, new Path(predictPath));// 添加输入路径
		FileSystem fs = FileSystem.get(conf);
		// The output directory is removed first, because a job fails if its output path already
		// exists.
		fs.delete(new Path(modelScorePath));
		FileOutputFormat.setOutputPath(job, new Path(modelScorePath));// 设置输出路径
		try {
			job.submit();
			job.waitForCompletion(true);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	public void modelErrors() throws IOException {
		// Every setting the boost map tasks read goes into conf before the Job is built, since the
		// job takes its own copy of the configuration when it is constructed.
		conf.set("weight.file", weightPath);
		conf.set("lst.file", lstPath);
		conf.setInt("hog.half.width", 8);
		conf.setInt("hog.half.height", 8);
		conf.setInt("cell.hog.length", 9);
		conf.setInt("start.pos.index", startPosIndex);
		conf.setInt("max.pos.num", maxPosNum);
		conf.setInt("start.neg.index", startNegIndex);
		conf.setInt("max.neg.num", maxNegNum);
		conf.set("pos.files", posListFile);
		conf.set("neg.files", negListFile);
		conf.set("used.lsts.log", usedLSTPath);
		Job job = new Job(conf, "");// 设置一个用户定义的job名称
		job.setJarByClass(ParallelSVMBooster.class);
		job.setNumReduceTasks(1);// 如果不需要运行Reduce的话，就可以将运行的Reduce个数设为0：
		job.setMapperClass(SVMBoostMapper.class);// 为job设置Mapper类
		job.setReducerClass(SVMBoostReducer.class);// 设置Reducer类

		job.setInputFormatClass(SequenceFileInputFormat.class);// 设置输入文件的类型

		job.setMapOutputKeyClass(DoubleWritable.class);// 设置map的输出key类型
		job.setMapOutputValueClass(Text.class);// 设置map的输出value类型
		job.setOutputKeyClass(DoubleWritable.class);// 设置Reduce的输出key类型
		job.setOutputValueClass(Text.class);// 设置Reduce的输出value类型
		job.setOutputFormatClass(SequenceFileOutputFormat.class);// 将输出的文件类型设置成Sequence的类型
		// The input is the model pool sequence file; the output is the score file that
		// selectBestModel reads.
		FileInputFormat.addInputPath(job, new Path(svmModelPath));// 添加输入路径
		FileSystem fs = FileSystem.get(conf);
		fs.delete(new Path(modelScorePath));
		FileOutputFormat.setOutputPath(job, new Path(modelScorePath));// 设置输出路径
		try {
			job.submit();
			// Blocks until the job ends. An interruption or a missing class is only printed, and
			// selectBestModel then reads whatever the score path holds.
			job.waitForCompletion(true);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	public void saveFinal() {

	}

	/**
	 * 多次迭代
	 * 
	 * @param rounds
	 * @throws IOException
	 */
	public void run(int rounds) throws IOException {
		// Each round adds at most one model, so rounds bounds how many are chosen.
		for (int i = 0; i < rounds; i++) {
			iterate();
		}
	}

	/**
	 * 迭代一次，包括：计算模型错误率，并选择当前最优模型；保存中间结果，包括最优模型的ID和权重
	 * 
	 * @throws IOException
	 */
	public void iterate() throws IOException {
		// Order matters: scoring reads the weight file, selection rewrites it and extends the
		// lists, and saving writes those lists. Swapping the steps would score with stale weights
		// or save before selecting.
		modelErrors();
		selectBestModel();
		saveResult();
	}

	private void predict() throws IOException {
		conf.set("svm.pos.dir", posDirVerify);
		conf.set("svm.neg.dir", negDirVerify);
		conf.set("weight.file", weightPath);
		conf.set("lst.file", lstPath);
		conf.setInt("hog.half.width", 8);
		conf.setInt("hog.half.height", 8);
		conf.setInt("cell.hog.length", 9);
		conf.setInt("start.pos.index", startPosIndex);
		conf.setInt("max.pos.num", maxPosNum);
		conf.setInt("start.neg.index", startNegIndex);
		conf.setInt("max.neg.num", maxNegNum);

		Job job = new Job(conf, "");// 设置一个用户定义的job名称
		job.setJarByClass(ParallelSVMBooster.class);
		job.setNumReduceTasks(1);// 如果不需要运行Reduce的话，就可以将运行的Reduce个数设为0：
		job.setMapperClass(SVMPredictMapper.class);// 为job设置Mapper类
		job.setReducerClass(SVMPredictReducer.class);// 设置Reducer类

		job.setInputFormatClass(SequenceFileInputFormat.class);// 设置输入文件的类型

		job.setMapOutputKeyClass(LongWritable.class);// 设置map的输出key类型
		job.setMapOutputValueClass(Text.class);// 设置map的输出value类型
		job.setOutputKeyClass(LongWritable.class);// 设置Reduce的输出key类型
		job.setOutputValueClass(Text.class);// 设置Reduce的输出value类型
		job.setOutputFormatClass(SequenceFileOutputFormat.class);// 将输出的文件类型设置成Sequence的类型
		FileInputFormat.addInputPath(job, new Path(svmModelPath));// 添加输入路径
		FileSystem fs = FileSystem.get(conf);
		fs.delete(new Path(predictPath));
		FileOutputFormat.setOutputPath(job, new Path(predictPath));// 设置输出路径
		try {
			job.submit();
			job.waitForCompletion(true);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	private void readPredict() throws IOException {
		conf.set("fs.default.name", "hdfs://hdfs-master.example:54321");
		String uri = "hdfs://hdfs-master.example:54321" + predictPath + "/part-r-00000";
		FileSystem fs = FileSystem.get(URI.create(uri), conf);
		SequenceFile.Reader reader = new SequenceFile.Reader(fs, new Path(uri), conf);
		LongWritable key = new LongWritable();
		Text value = new Text();
		int[][] result = new int[200][];
		int index = 0;
		while (reader.next(key, value)) {
			String line = value.toString();
			StringTokenizer tokenizer = new StringTokenizer(line, ",");
			int samples = 0;
			while (tokenizer.hasMoreTokens()) {
				tokenizer.nextToken();
				samples++;
			}
			result[index] = new int[samples];
			tokenizer = new StringTokenizer(line, ",");
			for (int i = 0; i < samples; i++) {
				result[index][i] = Integer.parseInt(tokenizer.nextToken());
				if (i >= 1000) {
					result[index][i] = result[index][i] * -1;
				}
			}
			index++;
		}
		int voted[] = new int[result[0].length];
		int sucs = 0, fps = 0, tps = 0;
		int t = 200;
		for (int sample = 0; sample < result[0].length; sample++) {
			for (int model = 0; model < 200; model++) {
				voted[sample] += result[model][sample];
			}
			if (sample < 1416) {
				if (voted[sample] >= t) {
					tps++;
					sucs++;
				}

			} else {
				if (voted[sample] >= t) {
					fps++;
				} else {
					sucs++;
				}
			}
		}
		System.out.printf("total samples:%d,total rate:%f, fp:%f,tp:%f", result[0].length, (double) (sucs) / result[0].length,
				(double) (fps) / 5000, (double) (tps) / 1000);
	}

	public static void main(String[] args) throws IOException {
		ParallelSVMBooster booster = new ParallelSVMBooster();
		GenericOptionsParser parser = new GenericOptionsParser(args);
		// Generic Hadoop options from the command line land in this configuration, which every job
		// and file access then uses.
		booster.conf = parser.getConfiguration();

		boolean local = false;
		// local is fixed to false, so the second block of paths is the one that runs.
		if (local) {
			booster.posDirVerify = "/Users/researcher/LST/train/pos_96X160";
			booster.negDirVerify = "/Users/researcher/LST/train/neg_96X160";// 用于检验SVM的正负样本目录
			booster.weightPath = "/Users/researcher/LST/train/weights.data";// 样本权重的存储路径

			booster.lstPath = "/Users/researcher/lsts_hogged_200_5.data";// lst所在的路径

			booster.resultPath = "/Users/researcher/boosted_svm.data";// 最终结果存储的路径
			booster.startPosIndex = 0;
			booster.startNegIndex = 0;
			booster.maxPosNum = 40;
			booster.maxNegNum = 40;
			booster.svmModelPath = "/Users/researcher/human_train_train_svm_models_part-r-00000.data";// svm模型所在的路径
			booster.modelScorePath = "/Users/researcher/LST/train/modelScore.data";// 模型的误差和阈值存放的路径
			booster.predictPath = "/Users/researcher/LST/train/predicts.data"; // 模型预测的结果存储的路径
			booster.init();
			booster.run(20);
		} else {
			booster.posDirVerify = "/detection/human/train/train/pos";
			booster.negDirVerify = "/detection/human/train/train/neg_96X160";// 用于检验SVM的正负样本目录
			booster.weightPath = "/detection/human/train/train/weights.data";// 样本权重的存储路径

			booster.lstPath = "/detection/human/lsts_hogged_200_5.data";// lst所在的路径

			booster.resultPath = "/detection/human/boosted_svm.data";// 最终结果存储的路径
			booster.startPosIndex = 0;
			booster.startNegIndex = 0;
			booster.maxPosNum = 2000;
			booster.maxNegNum = 2000;
			booster.svmModelPath = "/detection/human/train/train/svm_models/part-r-00000";// svm模型所在的路径
			booster.modelScorePath = "/detection/human/train/train/modelScore.data";// 模型的误差和阈值存放的路径
			booster.predictPath = "/detection/human/train/train/predicts.data"; // 模型预测的结果存储的路径
			booster.usedLSTPath = "/detection/human/train/train/usedLSTs.data";
			booster.posListFile = "/detection/human/train/train/posList.data";
			booster.negListFile = "/detection/human/train/train/negList.data";

			// init comes after every path is set, since it reads the lists, templates, used IDs
			// and pool.
			booster.init();
			booster.run(20);
		}

	}
}
