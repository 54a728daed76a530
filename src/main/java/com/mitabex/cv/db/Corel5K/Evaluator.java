/*
 * Scores predicted image tags against ground-truth tags by per-tag precision and recall.
 * parseResult fills testedResult from a result file in which each image-path line is followed by
 * its "tag:" lines. loadGroundDB fills tag2ImList and allTags from one text file per image, with
 * one tag per line. stat must run after both loads, because it walks allTags and compares each
 * tag's predictions with its ground truth. getAllTags and printUntouchedTags then list the
 * ground-truth tags that none of the given result files predicted.
 */
package com.mitabex.cv.db.Corel5K;

import com.mitabex.cv.utility.DirVistor;
import com.mitabex.cv.utility.FileUtility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;

public class Evaluator {
	
	/**
	 * Tag to predicted image IDs, with no repeats per tag (see putTested).
	 */
	HashMap<String,ArrayList<String>>testedResult;
	/**
	 * Tag to ground-truth image names; repeats are not filtered here.
	 */
	HashMap<String,ArrayList<String>>tag2ImList;
	
	double allPrec;
	double allRecall;
	/**
	 * Counts tags with at least one prediction; it is the divisor for the averages stat prints.
	 */
	double nzSize;
	
	ArrayList<String> allTags;
	
	public Evaluator(){
		testedResult = new HashMap<String,ArrayList<String>>();
		tag2ImList = new HashMap<String,ArrayList<String>>();
		allPrec = 0;
		allRecall = 0;
		nzSize = 0;
		
		allTags = new ArrayList<String>();
	}
	
	/**
	 * Takes the text between the first "//" and ".jpeg", so "a//123.jpeg" gives "123"; a name
	 * without ".jpeg" makes substring throw.
	 */
	String extractImageID(String fileName){
		
		int start = fileName.indexOf("//");
		int end = fileName.indexOf(".jpeg");
		
		
		return fileName.substring(start+2, end);
	}
	
	/**
	 * Skips the four-character "tag:" prefix and stops at the first comma, so "tag:sky,0.8" gives
	 * "sky"; a line without a comma throws.
	 */
	String extractTag(String line){
		
		int start = 4;
		int end = line.indexOf(',');
		
		return line.substring(start,end);
		
	}
	
	/**
	 * The linear contain check keeps each tag's list duplicate-free, at O(n) per insert.
	 */
	void putTested(String tag, String fileName){
		
		ArrayList<String> imageIDs = testedResult.get(tag);
		
		if(imageIDs==null){
			
			imageIDs = new ArrayList<String>();
			imageIDs.add(fileName);
			testedResult.put(tag, imageIDs);
		}else{
			
			if(!contain(imageIDs, fileName)){
				imageIDs.add(fileName);
			}
			
		}
		
	}
	
	/**
	 * Tags with no predictions add 0 to the sums and are left out of nzSize: with precisions 1.0
	 * and 0.5 and one unpredicted tag, the printed precision is 0.75; if nzSize is 0, the result
	 * is NaN.
	 */
	public void stat(){
		
		for(String tag:allTags){
			
			precRecall(tag);
		}
		
		double prec = allPrec/allTags.size();
		double recall = allRecall/allTags.size();
		
		prec = allPrec/nzSize;
		recall = allRecall/nzSize;
		
		System.out.printf("\nprec:%.4f,recall:%.4f\n", prec, recall);

	}
	
	public boolean contain(ArrayList<String> set, String item){
		
		for(String itemInSet:set){
			
			if(itemInSet.equals(item)){
				return true;
			}
		}
		return false;
		
	}
	
	/**
	 * Precision is hits over predicted images, recall is hits over ground-truth images; 3 hits
	 * among 4 predictions, against 6 true images, gives 0.75 and 0.5.
	 */
	public void precRecall(String tag){
		
		ArrayList<String> tested  = testedResult.get(tag);
		
		ArrayList<String> groundTrue = tag2ImList.get(tag);
		
		double total = 0, prec = 0, recall= 0;;
		if(tested!=null){
			nzSize++;
			total = tested.size();
			double hit = 0;
			
			for(String imageID:tested){
				
				if(contain(groundTrue,imageID)){				
					hit++;			
				}
			}
			
			prec = hit/total;
			recall = hit/groundTrue.size();
		}else{
			
			prec = 0;
		}
		
		allPrec += prec;
		allRecall += recall;
		
		int a = 0;
	}
	
	public void loadGroundDB(String tagDirName)throws IOException{
		
		ArrayList<String> fileNames = new ArrayList<String>();
		
		Configuration conf = new Configuration();
		
		DirVistor.listAllFiles(conf, tagDirName, fileNames);
		
		for(String fileName:fileNames){
			
			ArrayList<String> tags = FileUtility.loadLines(conf, fileName);		
			
			int pos = fileName.indexOf(".txt");
			if(pos==-1)continue;
			
			// The image name is cut from a fixed offset up to ".txt"; files without ".txt" are
			// skipped above.
			String imFileName = fileName.substring(44, pos);
			
			for(String tag:tags){
				
				System.out.println(tag);
				
				if(tag.equals("bear")){
					System.out.println();
				}
				
				if(!contain(allTags, tag)){
					allTags.add(tag);
				}
				
				
				ArrayList<String> imList = tag2ImList.get(tag);
				if(imList==null){
					imList = new ArrayList<String>();
					tag2ImList.put(tag, imList);
				}
				
				imList.add(imFileName);
			}
		}
		
	}
	
	/**
	 * Adds to the caller's set, so repeated calls build the union of tags across result files.
	 */
	public void getAllTags(String fileName, HashSet<String> tags)throws IOException{
		
			ArrayList<String> lines = FileUtility.loadLines(new Configuration(), fileName);
			
			int index = 0;
			
			String line,tag;
			
			for(int i = 0; i < lines.size(); i++){
				
				line = lines.get(i);
				
				if(line.contains("tag:")){
					tag = extractTag(line);
					tags.add(tag);
				}
			}
		
	}
	
	public void parseResult(String fileName)throws IOException{
		
		ArrayList<String> lines = FileUtility.loadLines(new Configuration(), fileName);
		
		int index = 0;
		
		String line = lines.get(index++), tag,imageID;
		
		
		
		while(index < lines.size()){
			
			// Tag lines after a path belong to that image; the first non-tag line ends the inner
			// loop and stays in line, so the outer loop checks it again.
			if(line.contains("/User")){
				
				imageID = extractImageID(line);
				
				while(index < lines.size()){
					
					line = lines.get(index++);

					if(line.contains("tag:")){
						
						tag = extractTag(line);
						putTested(tag, imageID);
					}else{
						break;
					}		
				}	
			}else{
				// skip lines that are neither image paths nor tags
				line = lines.get(index++);
			}
		}
	}

	/**
	 * Prints each ground-truth tag absent from tags, followed by its comma-separated image names.
	 */
	public void printUntouchedTags(HashSet<String> tags){
		
		Iterator iter2 = tag2ImList.entrySet().iterator();		
		
		
		while(iter2.hasNext()){
			
			String tagID = new String();
			
			Map.Entry entry = (Map.Entry) iter2.next();
			
			if(!tags.contains(entry.getKey())){
				System.out.printf("\n%s", entry.getKey());
				
				ArrayList<String> imList = (ArrayList<String>) entry.getValue();
				for( String imID:imList){
					System.out.printf(",%s", imID);
				}
			}
		}
	}
	
	public static void main(String[] args)throws IOException{
		
		Evaluator evl = new Evaluator();
		
		evl.parseResult("/Users/imageresearch/Corel5K/tags_using_color30X30.txt");
		
		evl.loadGroundDB("/Users/imageresearch/Corel5K/test-tags");
		
		evl.stat();
		
		HashSet<String> tags = new HashSet<String>();
		evl.getAllTags("/Users/imageresearch/Corel5K/tags_using_hog2.txt", tags);
		evl.getAllTags("/Users/imageresearch/Corel5K/tags_using_color2K.txt", tags);
		evl.getAllTags("/Users/imageresearch/Corel5K/tags_using_gabor.txt", tags);
		System.out.println(tags.size());
		for(String s:tags){
		}
		
		evl.printUntouchedTags(tags);		
	}

}
