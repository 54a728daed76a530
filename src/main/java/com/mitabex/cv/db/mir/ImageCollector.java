/*
 * Builds an in-memory index from each tag to the image files carrying it, and uses it to copy or
 * number those images. loadTabDB fills tag2ImList from the tag files and the other methods read
 * that map, so it must run first. getImFileName turns each tag file path into an image path under
 * imsPath. main loads the Corel5K tags, prints per-tag counts, then repeatedly reads a tag and
 * copies its images into an output folder.
 */
package com.mitabex.cv.db.mir;

import com.mitabex.cv.utility.DirVistor;
import com.mitabex.cv.utility.FileUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;

public class ImageCollector {
	
	
	/**
	 * Roots used by getImFileName and printTag2ImIDs; set only by the constructor.
	 */
	String tagsPath;
	String imsPath;
	
	/**
	 * Maps a tag to full image paths in load order; an image is added once per matching tag line
	 * read.
	 */
	HashMap<String,ArrayList<String>> tag2ImList;
	
	HashMap<String, Integer> name2ID;
	HashMap<Integer, String> id2Name;
	
	public ImageCollector(){
		tagsPath = "/Users/imageresearch/Corel5K/alltags";
		imsPath = "/Users/imageresearch/Corel5K/allims";
		
		tag2ImList = new HashMap<String,ArrayList<String>>();
		
		name2ID = new HashMap<String, Integer>();
		id2Name = new HashMap<Integer, String>();
	}
	
	/*
	 * collect all the images with the provided tag into the directory outputDirName
	 * tag is the keyword to be searched by
	 * outputDirName is the destination of the selected images
	 * */
	public void collectIms(String tag, Configuration conf, String outputDirName)throws IOException{
		
		// The tag must equal a stored tag string exactly; no trimming or case folding is done
		// here.
		ArrayList<String> imList = tag2ImList.get(tag);
		
		//if exists corresponding images
		if(imList!=null){			
			int count = 0;			
			
			for(String imFileName:imList){
				
				File fileSrc = new File(imFileName);
				
				// Copies are named 0.jpg, 1.jpg and so on in list order, restarting at 0 on each
				// call, so a second call into the same folder overwrites earlier copies; main
				// clears the folder first.
				String dstFileName = String.format("%s/%d.jpg", outputDirName, count++);
				
				File fileDst = new File(dstFileName);
				
				FileInputStream input = new FileInputStream(fileSrc);
								
				FileUtility.inputStreamToFile(input, fileDst);
			}
			
		}else{
			
			System.out.printf("\nSorry, there is no such tag");
		}
	}
	
	String getImFileName(String tagFileName){
		
		String imFileName = new String(tagFileName);
		
		//get its image name
		imFileName = imFileName.substring(this.tagsPath.length() + 5);
		imFileName = imFileName.replace("tags", "im");
		imFileName = imFileName.replace("txt", "jpeg");
		
		String fileNameNoPath = imFileName;
		
		// No separator is added, so the kept part must start with '/' to form a path under
		// imsPath.
		String ret = String.format("%s%s",this.imsPath, fileNameNoPath);
		
		return ret;
		
	}
	
	/*
	 * load the tag files (one tag per line) into a hashmap from tag to image file names
	 * conf is the hdfs configuration
	 * tagDirName is the directory path of the tag database
	 * */
	public void loadTabDB(Configuration conf, String tagDirName)throws IOException{
		
		ArrayList<String> fileNames = new ArrayList<String>();
		
		
		DirVistor.listAllFiles(conf, tagDirName, fileNames);
		
		for(String fileName:fileNames){
			
			// Each line of a tag file counts as one tag for that file's image.
			ArrayList<String> tags = FileUtility.loadLines(conf, fileName);		
			
			String imFileName = getImFileName(fileName);
			
			for(String tag:tags){
				
				ArrayList<String> imList = tag2ImList.get(tag);
				// A list is created the first time a tag is seen; calling loadTabDB again appends
				// to the same lists rather than replacing them.
				if(imList==null){
					imList = new ArrayList<String>();
					tag2ImList.put(tag, imList);
				}
				
				imList.add(imFileName);
			}
		}	
	}
	
	///print the tag database
	public void printTagDB(){
		
		Iterator iter = tag2ImList.entrySet().iterator();		
		
		while(iter.hasNext()){
			
			Map.Entry entry = (Map.Entry) iter.next();
			
			ArrayList<String> imList = (ArrayList<String>) entry.getValue();
			
			System.out.printf("\n%s,%d", entry.getKey(),imList.size());
			
		}		
		
	}
	
	
	public ArrayList<String> getAllTags(){
		
		ArrayList<String> allTags = new ArrayList<String>();
		
		// Order follows HashMap iteration, so the result is not sorted.
		Iterator iter = tag2ImList.entrySet().iterator();		
		
		while(iter.hasNext()){
			
			Map.Entry entry = (Map.Entry) iter.next();
			
			ArrayList<String> imList = (ArrayList<String>) entry.getValue();
			
			allTags.add((String) entry.getKey());
			
		}
		
		return allTags;
		
	}
	
	//get the images-id of each tag and store them in hdfs.  key=tag, value = image-id list
	public void printTag2ImIDs(){
		
		ArrayList<String> fileNames = new ArrayList<String>();
		DirVistor.listImgFiles(imsPath, fileNames);				
		
		HashMap<String, Integer> name2IDs = new HashMap<String, Integer>();
		HashMap<String, ArrayList<Integer>> tag2ImIDs = new HashMap<String, ArrayList<Integer>>();
		
		
		// An image's ID is its position in the listImgFiles result; for example, the third listed
		// file gets 2.
		for(int i=0; i < fileNames.size(); i++){
			name2IDs.put(fileNames.get(i),i);
		}
		
				
		Iterator iter = tag2ImList.entrySet().iterator();		
		
		while(iter.hasNext()){
			
			Map.Entry entry = (Map.Entry) iter.next();
			
			ArrayList<String> imList = (ArrayList<String>) entry.getValue();
			
			ArrayList<Integer> idList = new ArrayList<Integer>();			
			
			for(String imName:imList){
				
				System.out.println(imName);
				
				// Every path in tag2ImList must equal a listed file name exactly; a missing one
				// makes get return null, and unboxing then throws NullPointerException.
				int ID = name2IDs.get(imName);
				
				idList.add(ID);
			}
			
			tag2ImIDs.put(entry.getKey().toString(), idList);			
		}
		
		iter = tag2ImIDs.entrySet().iterator();	
		
		ArrayList<String> lines = new ArrayList<String>();
		
		while(iter.hasNext()){
			
			String line = new String();
			
			Map.Entry entry = (Map.Entry) iter.next();
			
			ArrayList<Integer> idList = (ArrayList<Integer>) entry.getValue();
			
			
			System.out.printf("\n");
			
			System.out.printf("%s",entry.getKey());
			
			// Each saved line is the tag followed by comma-separated IDs, for example
			// 'sky,0,7,12'.
			line += entry.getKey().toString();
			
			
			for(Integer id:idList){
				
				System.out.printf(",%d", id);
				
				line += String.format(",%d", id);
			}
			
			
			lines.add(line);
		}
		
		try {
			FileUtility.saveLinesToFile(new Configuration(), "/Users/imageresearch/Corel5K/tag2imIDlist2.data", lines);
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		//show each image
		for( int i = 0; i < 100; i++){
			
			System.out.printf("\nplease input the image index");
			
			InputStreamReader reader = new InputStreamReader(System.in);
			
			BufferedReader br = new BufferedReader(reader);
			
			
			try {
				// Only IOException is caught, so non-numeric input ends the method with
				// NumberFormatException; an index with no match prints nothing.
				int num = Integer.parseInt(br.readLine());
				
				iter = name2IDs.entrySet().iterator();		
				
				while(iter.hasNext()){
					
					String tagID = new String();
					
					Map.Entry entry = (Map.Entry) iter.next();
					
					Integer id = (Integer) entry.getValue();
					
					if(id==num){
						
						System.out.println(entry.getKey());
						break;
					}
				}
				
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			
			
		}		
		
	}
	
	
	public static void main(String[] args)throws IOException{
		
		ImageCollector collector = new ImageCollector();
		
		collector.loadTabDB(new Configuration(), "/Users/imageresearch/Corel5K/alltags");
		collector.printTagDB();
		
		// Runs until the process is stopped, clearing the output folder before each copy.
		while(true){
			
			System.out.printf("\nplease input the tag you want to output");
			
			InputStreamReader reader = new InputStreamReader(System.in);
			
			BufferedReader br = new BufferedReader(reader);
			String tag;
			tag = br.readLine();
			
			FileUtility.clearDir(new File("/Users/imageresearch/Corel5K/selected"));
			collector.collectIms(tag, new Configuration(), "/Users/imageresearch/Corel5K/selected");		
		}
	}

}
