/*
 * Computes GIST features for every file under a directory tree, then prints each file's L1
 * distance to the query image's first feature. loadSamples fills the parallel lists samples and
 * names, which query reads by shared index, so loadSamples must run first.
 */
package com.midadex.isimilar.test;

import com.midadex.isimilar.Image;
import com.midadex.isimilar.feature.GistFeaExtractor;
import com.midadex.isimilar.feature.ImFeature;
import com.midadex.isimilar.feature.ImGistFeature;
import com.midadex.isimilar.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MacGistTester {

	/**
	 * Parallel to names: entry i of both lists comes from one file, and a file yielding several
	 * features appears once per feature.
	 */
	List<ImFeature> samples = new ArrayList<ImFeature>();
	ArrayList<String> names = new ArrayList<String>();
	
	/**
	 * Recurses depth-first, adding each plain file as dir plus slash plus name; dir must be a
	 * readable directory, since File.listFiles returns null otherwise.
	 */
	public static void listFiles(String dir,ArrayList<String> pathNames){
        File root = new File(dir);
        File[] filesOrDirs = root.listFiles();
        
        ArrayList<String> results = new ArrayList<String>();
        
        for (int i = 0; i < filesOrDirs.length; i++) {
            if (filesOrDirs[i].isDirectory()) {
                listFiles(filesOrDirs[i].getAbsolutePath(),pathNames);
            }else{
                results.add(filesOrDirs[i].getName());
                System.out.println(dir+"/"+filesOrDirs[i].getName());
                
                String pathName = dir+"/"+filesOrDirs[i].getName();
                pathNames.add(pathName);
            }
        }
    }
	
	public void loadSamples(String baseDir){
		GistFeaExtractor extractor = new GistFeaExtractor();
		ArrayList<String> files = new ArrayList<String>();
		listFiles(baseDir,files);
		
		for(String file:files){
			List<ImFeature> feas = extractor.extract(new Image(FileUtil.fileToBytes(new File(file))));
			for(ImFeature fea:feas){
				samples.add(fea);
				names.add(file);
			}
		}
	}
	
	public void query(String queryFile){
		GistFeaExtractor extractor = new GistFeaExtractor();
		List<ImFeature> feas = extractor.extract(new Image(FileUtil.fileToBytes(new File(queryFile))));
		
		// Only the query's first feature is compared.
		ImGistFeature fea = (ImGistFeature) feas.get(0);
		short[] desc = fea.getGistFea();
		
		for(int i=0;i <samples.size();i++){
			short[]  sample = ((ImGistFeature)samples.get(i)).getGistFea();
			long sum = 0;
			for(int j=0;j<desc.length;j++){
				// Shorts widen to int before subtracting, so nothing overflows; desc {3,5} against
				// sample {1,9} gives 2+4=6.
				sum += Math.abs(desc[j] - sample[j]);
			}
			
			System.out.printf("\ndist:%d %s",sum,names.get(i));
		}
	}
	
	public static void main(String[] args) {
		MacGistTester tester = new MacGistTester();
		tester.loadSamples("/Users/someuser/Desktop/fashion/samples/alligned");
		tester.query("/Users/someuser/Desktop/fashion/samples/alligned/c1.png");

	}

}
