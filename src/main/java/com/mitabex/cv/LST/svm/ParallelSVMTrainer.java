/*
 * Builds and runs a Hadoop MapReduce job that trains SVM models over the input at lstPath. runJob
 * copies each field into the job Configuration under a fixed key, which is how the mapper and
 * reducer get sample directories, HoG cell sizes, sample ranges and list files. Map and reduce
 * both emit LongWritable keys with SVMModel values, and one reducer writes a sequence file under
 * modelPath. main sets the fields first and then calls runJob.
 */
package com.mitabex.cv.LST.svm;

import com.mitabex.cv.svm.SVMModel;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.SequenceFileOutputFormat;

public class ParallelSVMTrainer {
	int cellHalfWidth,cellHalfHeight;//cell width/2,cell height/2
	int cellHoGLength;//一个block的HoG特征维数  
	
	String posSampleDir="";
	String negSampleDir="";
	String modelPath="";
	String lstPath="";
	/**
	 * in case we only have some of the positive samples and negative samples
	 */
	String posListFile="";
	String negListFile="";
	
	/**
	 * 用于保存已经使用的LSTs的ID
	 */
	String usedLSTFile="";		
	
	/**
	 * Sample ranges handed to the tasks as start.pos.index, max.pos.num, start.neg.index and
	 * max.neg.num.
	 */
	int startPosIndex;
	int maxPosNum;
	int startNegIndex;
	int maxNegNum;
	
	public void runJob(Configuration conf){
		
		try {
			// These values must be set before new Job(conf), because the Job works on its own copy
			// of the configuration and later changes to conf would not reach it.
			conf.set("svm.pos.dir", posSampleDir);
			conf.set("svm.neg.dir", negSampleDir);
			conf.setInt("hog.half.width", cellHalfWidth);
			conf.setInt("hog.half.height", cellHalfHeight);
			conf.setInt("cell.hog.length", cellHoGLength);
			conf.setInt("start.pos.index", startPosIndex);
			conf.setInt("max.pos.num", maxPosNum);
			conf.setInt("start.neg.index", startNegIndex);
			conf.setInt("max.neg.num", maxNegNum);
			// posListFile and negListFile stay empty strings unless assigned, so an empty value is
			// passed when only the sample directories are set.
			conf.set("pos.files", posListFile);
			conf.set("neg.files", negListFile);	
			conf.set("used.lsts.log", usedLSTFile);
			Job job = new Job(conf, "");//设置一个用户定义的job名称
			job.setJarByClass(HoGSVMTrainer.class);
			// One reduce task collects every SVMModel the mappers emit into a single output.
			job.setNumReduceTasks(1);//如果不需要运行Reduce的话，就可以将运行的Reduce个数设为0：
			job.setMapperClass(SVMTrainMapper.class);//为job设置Mapper类 
			job.setReducerClass(SVMTrainReducer.class);//设置Reducer类
			
			job.setMapOutputKeyClass(LongWritable.class);//设置map的输出key类型
			job.setMapOutputValueClass(SVMModel.class);//设置map的输出value类型
			job.setOutputKeyClass(LongWritable.class);//设置Reduce的输出key类型
			job.setOutputValueClass(SVMModel.class);//设置Reduce的输出value类型
			job.setOutputFormatClass(SequenceFileOutputFormat.class);//将输出的文件类型设置成Sequence的类型
			
			FileInputFormat.addInputPath(job, new Path(lstPath));//添加输入路径
		    
		    FileSystem fs=FileSystem.get(conf);
		    
		    // The old model output is removed first because FileOutputFormat refuses to run a job
		    // whose output directory already exists.
		    fs.delete(new Path(modelPath));
		    
		    FileOutputFormat.setOutputPath(job, new Path(modelPath));//设置输出路径
		    try {
				// After submit, waitForCompletion does not submit again; it only waits and, with
				// true, prints progress.
				job.submit();
				job.waitForCompletion(true);
			} catch (InterruptedException e) {
				// Failures are only printed, and runJob returns normally in each case.
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static void main(String[] args) {
		ParallelSVMTrainer trainer=new ParallelSVMTrainer();
	
		trainer.cellHalfWidth=4;
		trainer.cellHalfHeight=4;
		trainer.cellHoGLength=9;
		
		// With local fixed to false, the cluster branch runs.
		boolean local=false;
		if(local){
			trainer.posSampleDir="/Users/researcher/LST/train/pos_96X160";
			trainer.negSampleDir="/Users/researcher/LST/train/neg_96X160";
			trainer.modelPath="/Users/researcher/LST/train/svm_models.data";
			
			trainer.lstPath="/Users/researcher/lsts_hogged_200_5.data";
			trainer.usedLSTFile="/Users/researcher/LST/train/usedLSTs.data";
			trainer.startPosIndex=0;
			trainer.maxPosNum=40;
			trainer.startNegIndex=0;
			trainer.maxNegNum=40;
			
			trainer.runJob(new Configuration());
		}
		else{
			trainer.posSampleDir="/detection/human/train/train/pos";
			trainer.negSampleDir="/detection/human/train/train/neg_96X160";
			trainer.modelPath="/detection/human/train/train/svm_models";
			
			trainer.lstPath="/detection/human/lsts_hogged_init_200_5.data";//200个初始化的模型
			trainer.usedLSTFile="/detection/human/train/train/usedInitLSTs.data";
			// Only this branch sets the list files that limit which samples are used.
			trainer.posListFile="/detection/human/train/train/posList.data";
			trainer.negListFile="/detection/human/train/train/negList.data";
			trainer.startPosIndex=0;
			trainer.maxPosNum=2000;
			trainer.startNegIndex=0;
			trainer.maxNegNum=2000;
			trainer.runJob(new Configuration());
		}		
	}
}
