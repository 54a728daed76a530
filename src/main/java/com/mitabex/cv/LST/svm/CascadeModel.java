/*
 * Loads, saves and applies a cascade of boosted SVM stages that all refer to one LSTemplates
 * instance. load reads the templates, then a text model file: a stage count line, then per stage a
 * "modelCount,threshold" line followed by one "id,weight,threshold,dim,w..." line per SVMModel.
 * save writes the same layout back. predictLable runs the stages in list order and rejects at the
 * first stage that answers -1.
 */
package com.mitabex.cv.LST.svm;

import com.mitabex.cv.LST.LSTemplates;
import com.mitabex.cv.svm.SVMModel;
import com.mitabex.cv.utility.DirVistor;
import com.mitabex.cv.utility.FileUtility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.StringTokenizer;

import org.apache.hadoop.conf.Configuration;

public class CascadeModel {
	/**
	 * Stages in evaluation order; predictLable walks them from index 0 upward.
	 */
	ArrayList<BoostedSVMs> cascadedSVMs=new ArrayList<BoostedSVMs>();
	/**
	 * Filled by load before any stage is parsed and handed to every stage load creates.
	 */
	LSTemplates lsts=new LSTemplates();

	
	//the input should be a patch from a large scene.
	boolean predict(Configuration conf,  String imageFile) {
		return true;
	}
	
	/**
	 * Appends the stage so it runs after all existing ones; unlike load, this does not set its
	 * lsts.
	 */
	public void addNewStage(BoostedSVMs boosted){
		cascadedSVMs.add(boosted);
	}
	
	
	public void load(Configuration conf,
			String lstFile, String modelFile) throws IOException {
		
		this.lsts.loadLinedLSTs(lstFile);
		ArrayList<String> lines=FileUtility.loadLines(conf, modelFile);
		int cursor=0;
		String line=null;
		// cursor advances one line per read; a file with fewer lines than the counts promise
		// throws IndexOutOfBoundsException.
		int stages=Integer.parseInt(lines.get(cursor++));
		for (int i=0; i<stages; i++){
			BoostedSVMs svmModels=new BoostedSVMs();
			svmModels.lsts=this.lsts;
			this.cascadedSVMs.add(svmModels);
			
			line=lines.get(cursor++);
			StringTokenizer tokenizer=new StringTokenizer(line, ",");
			// A header such as "2,0.5" gives two models with boostedThreshold 0.5.
			int models=Integer.parseInt(tokenizer.nextToken());
			double boostedThreshold=Double.parseDouble(tokenizer.nextToken());
			svmModels.boostedThreshold=boostedThreshold;
			for (int j=0; j<models; j++){
				SVMModel model=new SVMModel();
				svmModels.addModel(model);
				line=lines.get(cursor++);
				tokenizer=new StringTokenizer(line, ",");
				int lstID=Integer.parseInt(tokenizer.nextToken());
				model.modelID=lstID;
				
				double weight=Double.parseDouble(tokenizer.nextToken());
				model.weight=weight;
				
				double threshold=Double.parseDouble(tokenizer.nextToken());
				model.bestThreshold=threshold;
				
				// The weights follow on the same line, so "7,1.0,0.3,2,0.1,0.2" yields id 7,
				// weight 1.0, threshold 0.3, w=[0.1,0.2]; too few tokens throw
				// NoSuchElementException.
				int dim=Integer.parseInt(tokenizer.nextToken());
				model.w=new double[dim];
				for (int k=0; k<dim; k++){
					double v=Double.parseDouble(tokenizer.nextToken());
					model.w[k]=v;
				}
			}
		}
	}
	
	public void save(Configuration conf, String fileName) throws IOException{
		ArrayList<String> lines=new ArrayList<String>();
		lines.add(String.format("%d", cascadedSVMs.size()));
		String line=null;
		for (int i=0; i<this.cascadedSVMs.size(); i++){
			BoostedSVMs stageModel=cascadedSVMs.get(i);
			// Locale.ROOT keeps '.' as the decimal mark so load can parse it back, but rounding to
			// four places means a save/load round trip loses precision.
			line=String.format(Locale.ROOT, "%d,%.4f", stageModel.bestModels.size(), 
					stageModel.boostedThreshold);
			lines.add(line);
			
			for (int j=0; j<stageModel.bestModels.size(); j++){
				SVMModel model=stageModel.bestModels.get(j);
				
				line=String.format(Locale.ROOT, "%d,%.4f,%.4f,%d", model.modelID, model.weight,
						model.bestThreshold, model.w.length);
				for (int k=0; k<model.w.length; k++){
					line+=String.format(Locale.ROOT, ",%.4f", model.w[k]);
				}
				
				lines.add(line);
			}
			
			
		}
		
		FileUtility.saveLinesToFile(conf, fileName, lines);
		
	}
	
	public int predictLable(Configuration conf, String fileName) throws IOException{
		// Returns -1 at the first rejecting stage; only a sample every stage accepts gets 1, and
		// an empty cascade accepts everything.
		for (int i=0; i<cascadedSVMs.size(); i++){
			BoostedSVMs ensembleSVM=cascadedSVMs.get(i);
			int label=ensembleSVM.predictLabel(conf, fileName);
			if (label==-1)
				return -1;
		}
		return 1;
	}
	
	public static void main(String args[]) throws IOException{
		CascadeModel cascaded=new CascadeModel();
		Configuration conf=new Configuration();
		
		cascaded.load(conf, "/Users/exampleuser/lined_lsts_hogged_200_5.data", "/Users/exampleuser/downloads/_detection_human_train_train_cascade-result (4).data");
		
		ArrayList<String> files=DirVistor.listImFiles(conf, "/Users/exampleuser/LST/train/neg_96X160", 1000, 1000);
		// Counts the listed images the cascade accepts as positive.
		int count=0;
		for (int i=0; i<files.size(); i++){
			int label= cascaded.predictLable(conf, files.get(i));
			if (label==1)
				count++;
		}
		System.out.printf("\npos predicted:%d", count);
	}

}
