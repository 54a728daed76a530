/*
 * Trains linear C-SVC classifiers on HoG feature vectors computed from image files reached through
 * a Hadoop configuration, labelling positives +1 and negatives -1. Each training path computes
 * features with HoGOperator, packs them into the shared svm_problem through loadSamples and calls
 * libsvm. iterativeTrain repeats this over rounds: it draws samples, trains, lowers the model bias
 * until a target detection rate holds on the training set, keeps the model, and feeds negatives
 * scored positive into the next round's draw. findHardSamples, detectionRate and tune read the
 * problem and model left by the latest load and training, so those must run first.
 */
package com.mitabex.cv.LST.svm;

import com.mitabex.cv.LST.HoG.HoGOperator;
import com.mitabex.cv.LST.LSTemplate;
import com.mitabex.cv.LST.LSTemplates;
import com.mitabex.cv.hog.svm.LSTConvertor;
import com.mitabex.cv.svm.SVMModel;
import com.mitabex.cv.utility.DirVistor;

import java.io.IOException;
import java.util.ArrayList;

import libsvm.svm;
import libsvm.svm_model;
import libsvm.svm_node;
import libsvm.svm_parameter;
import libsvm.svm_problem;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.SequenceFile;

public class HoGSVMTrainer {
	
	/**
	 * Template handed to every HoGOperator this trainer builds.
	 */
	LSTemplate lst  = null;
	LSTemplates lsts = null;
	int cellHalfWidth;
    int cellHalfHeight;
    int cellHoGLength;
    /**
     * Every image is scaled to 160 rows by 96 columns before its HoG features are computed.
     */
    int scaledRows = 160;
    int scaledCols = 96;
	
	/**
	 * findHardSamples adds before it checks with >, so up to 201 indices can come back with this
	 * value.
	 */
	int maxHardSamples = 200;

	/**
	 * Overwritten by each loadSamples call, which puts positives before negatives.
	 */
	private svm_problem problem = new svm_problem();
	private svm_parameter param = new svm_parameter();
	/**
	 * Latest model from iterativeTrain, read by findHardSamples and predict.
	 */
	SVMModel model = null;
	/**
	 * iterativeTrain adds one model per round, and main writes them all out in that order.
	 */
	ArrayList<SVMModel> models = new ArrayList<SVMModel>();
	double[] w = null;
	
	public HoGSVMTrainer(){
		
	}
	
	/**
	 * Linear kernel, so libsvm ignores degree, gamma and coef0; nr_weight 0 gives both classes the
	 * same penalty C = 1.
	 */
	public HoGSVMTrainer(LSTemplate lst,int cellHalfWidth,int cellHalfHeight,int cellHoGLength){
	    param.svm_type = svm_parameter.C_SVC;
	    param.kernel_type = svm_parameter.LINEAR;
	    param.degree = 3;
	    param.gamma = 0;	// 1/num_features
	    param.coef0 = 0;
	    param.nu = 0.5;
	    param.cache_size = 100;
	    param.C = 1;
	    param.eps = 1e-3;
	    param.p = 0.1;
	    param.shrinking = 1;
	    param.probability = 0;
	    param.nr_weight = 0;
	    param.weight_label = new int[0];
	    param.weight = new double[0];
		this.lst = lst ;
		this.cellHalfHeight = cellHalfHeight;
		this.cellHalfWidth = cellHalfWidth;
		this.cellHoGLength = cellHoGLength;
	}
	
	/**
	 * Dot product of x with w, matched by position, minus the first rho; x needs one node per
	 * weight.
	 */
	private double predict(svm_node[] x){
		double sum = 0;
		for(int i=0;i<x.length;i++){
			sum += x[i].value*w[i];
		}
		return sum - model.rho[0];
	}
	
	/**
	 * Scans the problem in stored order and keeps only negatives whose decision value is above
	 * zero, stopping once the list passes maxHardSamples.
	 */
	public ArrayList<Integer> findHardSamples(double dist){
		ArrayList<Integer> hardSamples = new ArrayList<Integer>();
		int samples = problem.l;
		int correct = 0;
		double decVal = 0;
		for(int i=0;i<samples;i++){
			decVal = model.predictVal(problem.x[i]);
			if(decVal > 0 && problem.y[i] < 0 ){
				hardSamples.add(i);
				// restrict nums of hard samples
				if(hardSamples.size()>this.maxHardSamples)
					break;
			}
		}
		
		System.out.printf("\ntotal samples:%d hardsamples:%d,rate:%.4f\n",problem.l,hardSamples.size(),correct/(double)problem.l);
		return hardSamples;
	}
	
	/**
	 * Linear membership scan over the list.
	 */
	private boolean included(ArrayList<Integer> set,int index){
		for(int i=0;i<set.size();i++){
			if(set.get(i)==index)
				return true;
		}
		return false;
	}
	
	/**
	 * Matches on substring, not equality, so an item found inside an already selected path counts
	 * as already selected.
	 */
	private boolean included(ArrayList<String> set,String item){
		for(int i=0;i<set.size();i++){
			if(set.get(i).contains(item))
				return true;
		}
		return false;
	}
	
	/**
	 * Takes up to maxSamples hard samples from a random start, wrapping round, then fills the rest
	 * from allSamples from another random start, skipping any already selected. Example: 3 hard,
	 * maxSamples 5 and 10 files give 3 hard plus up to 2 others. Each entry of allSamples is tried
	 * at most once, so the result can be shorter than maxSamples.
	 */
	private ArrayList<String> genSamples(ArrayList<String> allSamples,ArrayList<String> hardSamples,int maxSamples){
		ArrayList<String> samplesSelected = new ArrayList<String>();
		// With no hard samples toSelect is 0 and the modulo below never runs.
		int toSelect = Math.min(hardSamples.size(),maxSamples);
		int start = (int)(Math.random()*hardSamples.size());
		for(int i=0;i<toSelect;i++){
			samplesSelected.add(hardSamples.get((start++)%hardSamples.size()));
		}

		int easySamples = maxSamples - toSelect ;
		int i=0;
		start = (int)(Math.random()*allSamples.size());
		int trys = 0 ;
		while(i<easySamples&&trys<allSamples.size()){
			if(!included(samplesSelected,allSamples.get(start%allSamples.size()))){
			    samplesSelected.add(allSamples.get((start)%allSamples.size()));
			    i++;
			}
			trys++;
			start++;
		}
		
		return samplesSelected;
	}
	
	/**
	 * Counts a sample as called positive when its decision value exceeds b. The return is the
	 * share of positives called positive; with no positives it is 0/0.0, i.e. NaN.
	 */
	public double detectionRate(SVMModel model,double b){
		int samples = problem.l;
		int positive = 0;
		int negive = 0;
		int posCorrect = 0;
		double decVal;
		double posfalarm = 0;
		for(int i=0;i<samples;i++){
			decVal = model.predictVal(problem.x[i]);
			
			if(problem.y[i]>0){
				positive ++;
				
				if(decVal > b)
					posCorrect+=1;
			}
			
			if(problem.y[i]<0){
				negive ++;
				if(decVal>b)
					posfalarm++;
			}

		}
		System.out.printf("\ndetection rate:%.4f false alarm rate:%.4f",posCorrect/(double)positive,posfalarm/(double)negive);
		return posCorrect/(double)positive;
	}
	
	/**
	 * Tries the thresholds rho, rho-step, rho-2*step and so on until the detection rate reaches
	 * the target. tried has already been incremented past the passing try, so success on the
	 * second try (rho-0.05) leaves rho lowered by 0.1.
	 */
	public void tune(SVMModel model,double detectionRate,double step){
		int tried = 0;
		double rate;
		do{
            rate = detectionRate(model,model.rho[0]-1.0*step*(tried++));
		}while(!(rate>=detectionRate));
		model.rho[0] = model.rho[0]-1.0*step*tried ;
	}
	
	/**
	 * Each round redraws samples, recomputes features, trains, tunes and stores a model. With zero
	 * rounds the model field is returned unchanged.
	 */
	public svm_model iterativeTrain(Configuration conf,String posDir,String negDir,
			int maxPosSamples,int maxNegSamples,int rounds) throws IOException{
		
		ArrayList<String> allPosSamples = DirVistor.listImFiles(conf, posDir);
		ArrayList<String> allNegSamples = DirVistor.listImFiles(conf, negDir);
		
		ArrayList<String> posSamplesUsed , negSamplesUsed;
		double[][] hogsPos,hogsNeg;
		ArrayList<Integer> hardSamples;
		ArrayList<String> hardPosSamples = new ArrayList<String>(),hardNegSamples = new ArrayList<String>();
		for(int round=0;round<rounds;round++){

			System.out.printf("\nround:%d",round);
		
			posSamplesUsed = genSamples(allPosSamples,hardPosSamples,maxPosSamples);

			// Built with a cell HoG length of 9 here, not cellHoGLength.
			HoGOperator hOperator = new HoGOperator(lst,cellHalfWidth,cellHalfHeight,9);
		    hogsPos = hOperator.calHoGsFromHDFS(conf, posSamplesUsed, scaledRows, scaledCols);
		    
			negSamplesUsed = genSamples(allNegSamples,hardNegSamples,maxNegSamples);
			
			hogsNeg = hOperator.calHoGsFromHDFS(conf, negSamplesUsed, scaledRows, scaledCols);
			// Prints the first two positive and negative vectors, so each set needs at least two
			// samples.
			for(int i=0;i<2;i++){
				System.out.println("pos");
				for(int j=0;j<hogsNeg[0].length;j++){
					System.out.printf("%.4f,",hogsPos[i][j]);
				}
			    System.out.println("neg");
				for(int j=0;j<hogsNeg[0].length;j++){
					System.out.printf("%.4f,",hogsNeg[i][j]);
				}
			}
			loadSamples(hogsPos,hogsNeg);
		    
		    this.param.gamma = 1.0/hogsPos[0].length;

		    model = new SVMModel(svm.svm_train(problem, this.param));

		    // Target detection rate 0.995, with the threshold lowered 0.05 per try.
		    tune(model,0.995,0.05);
		    models.add(model);
		    // find hard negative samples
		    hardSamples = findHardSamples(0.3);
		    
		    // Cleared so that only the latest round's hard samples seed the next draw.
		    hardPosSamples.clear();hardNegSamples.clear();
            // according to hard sample's index in problem.x,get sample from which dataset 
		    for(int i=0;i<hardSamples.size();i++){
		    	// Positives occupy indices below posSamplesUsed.size(); with 2000 positives, index
		    	// 2005 maps to negSamplesUsed.get(5).
		    	if(hardSamples.get(i)<posSamplesUsed.size())
		    		hardPosSamples.add(posSamplesUsed.get(hardSamples.get(i)));
		    	else
		    		hardNegSamples.add(negSamplesUsed.get(hardSamples.get(i)-posSamplesUsed.size()));
		    }
		}
		return model;
	}
	
	/**
	 * Trains one model from the given file lists, with no tuning and nothing stored in the fields.
	 */
	public svm_model train(Configuration conf,ArrayList<String> posFiles1,ArrayList<String> negFiles1) throws IOException{
		HoGOperator hOperator = new HoGOperator(lst,cellHalfWidth,cellHalfHeight,cellHoGLength);
	    double[][] hogsPos = hOperator.calHoGsFromHDFS(conf, posFiles1, scaledRows, scaledCols);
	    
	    double[][] hogsNeg = hOperator.calHoGsFromHDFS(conf, negFiles1, scaledRows, scaledCols);
	    
	    loadSamples(hogsPos,hogsNeg);
	    
	    this.param.gamma = 1.0/hogsPos[0].length;

	    svm_model model = svm.svm_train(problem, param);
	    
		return model;
	}
	
	/**
	 * Lists files from a start index up to a maximum count in each directory, then trains once.
	 */
	public svm_model train(Configuration conf,String posDir,String negDir,
			int startPosSample,int maxPosSamples,int startNegSample,int maxNegSamples,String outputFile) throws IOException{
		
		ArrayList<String> posFiles1 = DirVistor.listImFiles(conf, posDir, startPosSample, maxPosSamples);
		HoGOperator hOperator = new HoGOperator(lst,cellHalfWidth,cellHalfHeight,cellHoGLength);
	    double[][] hogsPos = hOperator.calHoGsFromHDFS(conf, posFiles1, scaledRows, scaledCols);
	    
		ArrayList<String> negFiles1 = DirVistor.listImFiles(conf, negDir, startNegSample, maxNegSamples);
	    double[][] hogsNeg = hOperator.calHoGsFromHDFS(conf, negFiles1, scaledRows, scaledCols);
	    
	    loadSamples(hogsPos,hogsNeg);
	    
	    this.param.gamma = 1.0/hogsPos[0].length;
	    this.param.svm_type = svm_parameter.C_SVC;
	    svm_model model = svm.svm_train(problem, param);
	    
		return model;
	}
	
	/**
	 * Feature length comes from the first positive vector, so there must be at least one positive
	 * and every vector must be that long. Feature indices start at 1 and each node list is dense.
	 */
	private void loadSamples(double[][] posSamples,double[][] negSamples){
	    // load training samples from in-memory data set
	    int dim = posSamples[0].length;
	    problem.l = posSamples.length+negSamples.length;
	    problem.x = new svm_node[problem.l][];
	    problem.y = new double[problem.l];
            
	    param.gamma = 1.0/dim;

	    for(int i=0 ; i<posSamples.length ; i++){
	        svm_node[] x = new svm_node[dim];
	        for(int j=0 ; j<dim ; j++){
	            x[j] = new svm_node();
	            x[j].index = j+1;
	            x[j].value = posSamples[i][j];
	        }
	        problem.x[i] = x;
	        problem.y[i] = 1;
	    }
	    
	    for(int i=0 ; i<negSamples.length ; i++){
	        svm_node[] x = new svm_node[dim];
	        for(int j=0 ; j<dim ; j++){
	            x[j] = new svm_node();
	            x[j].index = j+1;
	            x[j].value = negSamples[i][j];
	        }
	        problem.x[i+posSamples.length] = x;
	        problem.y[i+posSamples.length] = -1;
	    }
	}
	
	/**
	 * Lists only regular files directly in dirName, returned as full path strings, without
	 * descending into subdirectories.
	 */
	public ArrayList<String> listFiles(String dirName,Configuration conf) throws IOException{
		Path path = new Path(dirName);  
		ArrayList<String> files = new ArrayList<String>() ;
		
		FileSystem fs = FileSystem.get(conf);
		FileStatus[] fileStatusArray = fs.listStatus(path);
		for(int i=0; i<fileStatusArray.length; i++){
 			if(fs.isFile(fileStatusArray[i].getPath())==true){
 				files.add(fileStatusArray[i].getPath().toString());
 			}
		}
		return files ;
	}
	
	/**
	 * Loads templates, builds the template for 160x96 windows, runs 40 rounds with 2000 positives
	 * and 2000 negatives, and saves every round's model.
	 */
	public static void main(String[] args) throws IOException{
		boolean local = false;
		LSTemplates lsts = new LSTemplates();
		lsts.loadLSTs("/Users/researcher/lsts_hogged_2000_20.data");
		LSTConvertor convertor = new LSTConvertor(160, 96, 32, 32, 4);
		convertor.genBlocksFromLSTs(lsts, 150);
		LSTemplate lst = convertor.getRelatedLST();
	    HoGSVMTrainer trainer = new HoGSVMTrainer(lst,8,8,9);
	    trainer.lsts = lsts;
	    
		String posDir,negDir;
		int startPosSample=0,maxPosSamples=0,startNegSample=0,maxNegSamples = 0;
		Configuration conf;
		
		posDir = "/Users/researcher/LST/train/pos_96X160";
		negDir = "/Users/researcher/LST/train/neg_96X160";
	  
		startPosSample = 0;maxPosSamples = 2000;startNegSample = 0;maxNegSamples = 2000;
	  
		conf = new Configuration();
		trainer.iterativeTrain(conf, posDir, negDir, maxPosSamples, maxNegSamples, 40);
	  
		FileSystem fs = FileSystem.get(conf);
	  
		// Keys are the round numbers, and each value is that round's tuned model.
		SequenceFile.Writer writer = SequenceFile.createWriter(fs, conf, new Path("/Users/researcher/cascade-models.data"), LongWritable.class, SVMModel.class);
	  
		for(int i=0;i<trainer.models.size();i++)writer.append(new LongWritable(i), trainer.models.get(i));
		writer.close();
	}
}
