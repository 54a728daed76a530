/*
 * Combines weighted SVM models into one boosted classifier over HoG features of image files read
 * through Hadoop. load fills the model list from a sequence file, then takes the voting members
 * with their per-model thresholds and weights from a comma-separated file, then reads the
 * templates; it must run before any file is scored. Scoring a file builds a HoG vector for each
 * voting model from the template whose ID equals the model's ID, and sums label times weight. tune
 * sets the sum threshold from positive scores and records misclassified samples, and calssify and
 * predictLabel(conf, file) then compare against that threshold.
 */
package com.mitabex.cv.LST.svm;

import com.mitabex.cv.LST.HoG.HoGOperator;
import com.mitabex.cv.LST.LSTemplate;
import com.mitabex.cv.LST.LSTemplates;
import com.mitabex.cv.svm.SVMModel;
import com.mitabex.cv.utility.DirVistor;

import java.io.BufferedReader;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Writable;

public class BoostedSVMs implements Writable{
	
	/**
	 * models holds every model read from the sequence file and is only used for lookup; bestModels
	 * holds the voting members, and only these are summed in predictions.
	 */
	ArrayList<SVMModel> models=new ArrayList<SVMModel>();
	ArrayList<SVMModel> bestModels=new ArrayList<SVMModel>();
	/**
	 * Looked up by findLST with a model's ID, so each voting model needs a template carrying the
	 * same ID.
	 */
	LSTemplates lsts=new LSTemplates();
	
	/**
	 * Compared with the weighted vote sum in predictLabel(conf, file) and calssify; set by tune,
	 * and 0 until then.
	 */
	double boostedThreshold=0; //the boosted result
	double detectionRate=0, falseRate=0; //benchmark with the margin.
	ArrayList<String> posHardSamples=new ArrayList<String>(); //used for boosting training.
	ArrayList<String> negHardSamples=new ArrayList<String>(); //used for boosting training.
	
	
	/**
	 * Linear search returning the first model with this ID, or null when none has it.
	 */
	public SVMModel findModel(int modelID){
		for (int i=0; i<models.size(); i++){
			if (models.get(i).modelID==modelID)
				return models.get(i);
		}
		return null;
	}
	
	public void addModel(SVMModel model){
		// Goes straight into the voting set without entering models, so findModel will not return
		// it.
		bestModels.add(model);
	}
	
	public LSTemplate findLST(int lstID){
		for (int i=0; i<lsts.getLSTSize(); i++){
			if (lsts.getLST(i).getLSTID()==lstID)
				return lsts.getLST(i);
		}
		return null;
	}
	
	public ArrayList<String> hardSamples(ArrayList<String> posSamples, ArrayList<String> negSamples){
		return null;
	}
	
	public boolean satisfy(double detetionRate, double falsePosRate){
		return true;
	}
	
	/**
	detection rate, get the percent values are above the threshold.
	*/
	private double detectionRate(double[] values, double threshold){
		double count=0;
		for (int i=0; i<values.length; i++){
			if (values[i]>threshold) // values equal to threshold are taken as missing.
				count++;
		}
		// Counts strictly greater values, e.g. {0.5, -0.2, 0.3, 0.0} at threshold 0 gives 2/4 =
		// 0.5.
		return count/values.length;
	}
	
	/**
	 * Same strict count as detectionRate, applied to negative scores: the share of negatives
	 * wrongly above the threshold.
	 */
	private double falseAlarmRate(double[] values, double threshold){
		double count=0;
		for (int i=0; i<values.length; i++){
			if (values[i]>threshold) 
				count++;
		}
		return count/values.length;
	}
	
	public double tune(ArrayList<String> posSamples, ArrayList<String> negSamples, 
			double minPosRate, double tuneStep) throws IOException{
		double missedPosSamples = 0, missedNegSamples = 0;
		posHardSamples.clear();
		negHardSamples.clear();

		double[] posValues=new double[posSamples.size()];
		double[] negValues=new double[negSamples.size()];

		// Each score is the weighted sum of ±1 votes from predictValue, not a single model's
		// margin.
		for (int i = 0; i < posSamples.size(); i++) {
			double value = this.predictValue(new Configuration(), posSamples.get(i));
			posValues[i]=value;
		}
		for (int i = 0; i < negSamples.size(); i++) {
			double value = this.predictValue(new Configuration(), negSamples.get(i));
			negValues[i]=value;
		}
		
		boostedThreshold=0;
		double posRate=0;
		
		// lower the threshold until enough positives pass
		while (true){
			// The threshold starts at 0 and only moves down; e.g. with minPosRate 0.9 and tuneStep
			// 0.1, if 90% of positive sums exceed -0.3 the loop stops there after three steps. It
			// ends only if tuneStep is positive and minPosRate is at most 1.
			posRate=detectionRate(posValues, boostedThreshold);
			if (posRate>=minPosRate)
				break;
			boostedThreshold-=tuneStep;
		}
		detectionRate=posRate;
		falseRate=falseAlarmRate(negValues, boostedThreshold);
		
		// Hard positives are exactly the scores detectionRate did not count, and hard negatives
		// exactly those falseAlarmRate did count.
		for (int i=0; i<posValues.length; i++){
			if (posValues[i]<=boostedThreshold)
				posHardSamples.add(posSamples.get(i));
		}
		for (int i=0; i<negValues.length; i++){
			if (negValues[i]> boostedThreshold)
				negHardSamples.add(negSamples.get(i));
		}
		System.out.printf("\ndetation rate:%.4f, false rate:%.4f, threshold:%.4f", detectionRate, falseRate, this.boostedThreshold);
		return boostedThreshold;
	}
	 
	/**
	 * Uses the current boostedThreshold, so run tune first to classify with a tuned threshold
	 * rather than 0.
	 */
	public void calssify(ArrayList<String> posSamples, ArrayList<String> negSamples) throws IOException {
		double missedPosSamples = 0, missedNegSamples = 0;
		posHardSamples.clear();
		negHardSamples.clear();

		for (int i = 0; i < posSamples.size(); i++) {
			int label = predictLabel(new Configuration(), posSamples.get(i));
			if (label == -1){
				missedPosSamples++;
				posHardSamples.add(posSamples.get(i));
			}
		}
		for (int i = 0; i < negSamples.size(); i++) {
			int label = predictLabel(new Configuration(), negSamples.get(i));
			if (label == 1){
				missedNegSamples++;
				negHardSamples.add(negSamples.get(i));
			}
		}

		// Example: 100 positives with 5 missed gives 1 - 5/100 = 0.95.
		detectionRate=1 - missedPosSamples / posSamples.size();
		falseRate=missedNegSamples / negSamples.size();
		
		System.out.printf("\ndetation rate:%.4f, false rate:%.4f, threshold:%.4f", detectionRate, falseRate, this.boostedThreshold);
	}
	
	public void load(Configuration conf, String boostedResult, String modelFile, 
			String lstFile) throws IOException{
		FileSystem fs=FileSystem.get(conf);
		SequenceFile.Reader reader=new SequenceFile.Reader(fs, new Path(modelFile), conf);
		
		while(true){
			// A fresh model and key per record, since each model object is kept in the list.
			SVMModel svmModel=new SVMModel();
			LongWritable key=new LongWritable();
			boolean suc=reader.next(key, svmModel);
			if (suc==false)
				break;
			// Weights are computed once here at load, before any prediction uses the model.
			svmModel.calculateW();
			models.add(svmModel);
					
		}
		reader.close();
		FSDataInputStream input=fs.open(new Path(boostedResult));
		BufferedReader br=new BufferedReader(new InputStreamReader(input));
		String line=null;
		
		while((line=br.readLine())!=null){
			// Each line holds modelID, weight, e and threshold in that order; e is parsed but not
			// stored.
			StringTokenizer tokenizer=new StringTokenizer(line, ",");
			int modelID=Integer.parseInt(tokenizer.nextToken());
			double weight=Double.parseDouble(tokenizer.nextToken());
			double e=Double.parseDouble(tokenizer.nextToken());
			double threshold=Double.parseDouble(tokenizer.nextToken());
			SVMModel model=this.findModel(modelID);
			model.bestThreshold=threshold;
			model.weight=weight;
			// Voting order follows the line order of the boosted result file.
			this.bestModels.add(model);
		}
		br.close();
		
		this.lsts.loadLinedLSTs(lstFile);
		
	}
		
	
	/**
	 * Every model is fed the same vector x, unlike the file version, which builds a HoG vector per
	 * model template.
	 */
	public int predictLabel(double[] x, double threshold){
		double sum=0;
		for (SVMModel model:bestModels){
			int label=model.predictLabel(x, model.bestThreshold);
			sum+=label*model.weight;
		}
		if (sum>threshold)
			return 1;
		return -1;
	}
	
	/**
	 * Same vote as the two-argument form with a threshold of 0.
	 */
	public int predictLabel(double[] x){
		double sum=0;
		for (SVMModel model:bestModels){
			int label=model.predictLabel(x, model.bestThreshold);
			sum+=label*model.weight;
		}
		if (sum>0)
			return 1;
		return -1; 
	}
	
	public double predictValue(Configuration conf, String file) throws IOException{
		double sum=0;
		for (SVMModel model:bestModels){
			LSTemplate lst=findLST(model.modelID);
			
			// A new operator per model because each model needs its own template.
			HoGOperator hOperator=new HoGOperator(lst, 8, 8, 9);
			ArrayList<String>files=new ArrayList<String>();
			files.add(file);
			
			// One file in, so row 0 is that file's feature vector.
			double[][] hogs=hOperator.calHoGsFromHDFS(conf, files, -1, -1);
			int label=model.predictLabel(hogs[0], model.bestThreshold);
			sum+=label*model.weight;
		}
		return sum; 
	}
	
	public int predictLabel(Configuration conf, String file) throws IOException{
		double sum=0;
		for (SVMModel model:bestModels){
			LSTemplate lst=findLST(model.modelID);
			
			HoGOperator hOperator=new HoGOperator(lst, 8, 8, 9);
			ArrayList<String>files=new ArrayList<String>();
			files.add(file);
			
			double[][] hogs=hOperator.calHoGsFromHDFS(conf, files, -1, -1);
			int label=model.predictLabel(hogs[0], model.bestThreshold);
			sum+=label*model.weight;
		}
		// Strict comparison: a sum equal to boostedThreshold is labeled -1.
		if (sum>this.boostedThreshold)
			return 1;
		return -1; 
	}
	
	public static void main(String[] args) throws IOException{
		BoostedSVMs boosted=new BoostedSVMs();
		boosted.load(new Configuration(), "/Users/exampleuser/_detection_human_boosted_svm.data", 
				"/Users/exampleuser/human_train_train_svm_models_part-r-00000.data",
				"/Users/exampleuser/lsts_hogged_200_5.data");
		
		 // Counts positives labeled 1, then negatives labeled -1, among the listed image files.
		 ArrayList<String>files=DirVistor.listImFiles(new Configuration(), "/Users/exampleuser/LST/train/pos_96X160", 0, 2000);
		 int count=0;
		 for (int i=0; i<files.size(); i++){
			int label= boosted.predictLabel(new Configuration(), files.get(i));
			if (label==1)
				count++;
		 }
		 System.out.println(count);
		 count=0;
		 files=DirVistor.listImFiles(new Configuration(), "/Users/exampleuser/LST/train/neg_96X160", 0, 2000);
		 for (int i=0; i<files.size(); i++){
			int label= boosted.predictLabel(new Configuration(), files.get(i));
			if (label==-1)
				count++;
		 }
		 System.out.println(count);
	}
	
	@Override
	public void readFields(DataInput in) throws IOException {
		
	}

	@Override
	public void write(DataOutput out) throws IOException {
		
	} 
}
