/*
 * Builds one color dictionary per tag and merges all per-tag dictionaries into a single combined
 * file. Each step reads the tag list through ImageCollector, calling loadTabDB before getAllTags.
 * main runs only the merge; the per-tag build runs only when the skip flag is false.
 */
package com.mitabex.cv.fpursuit.bow;

import com.mitabex.cv.db.mir.ImageCollector;
import com.mitabex.cv.utility.FileUtility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.hadoop.conf.Configuration;

public class BatchColorDictGenerator {
   
	//将各标签的颜色字典合并为一个字典
	public void combineDict(String dirName) throws IOException{
		ArrayList<String> combinedLines = new ArrayList<String>();
		
		ImageCollector collector = new ImageCollector();	
			
		collector.loadTabDB(new Configuration(),"/Users/someuser/Corel5K/alltags");
		ArrayList<String> tags = collector.getAllTags();
				
		// Lines are appended in tag order with no deduplication, so the combined file holds each
		// tag's entries one block after another.
		for(String tag:tags){
			String dictName = String.format("/Users/someuser/Corel5K/colorDicts/%s.dict", tag);
			// Each tag's dictionary file must already exist, because it is loaded by its tag name.
			ArrayList<String> lines = FileUtility.loadLines(new Configuration(), dictName);
			combinedLines.addAll(lines);
		}
		FileUtility.saveLinesToFile(new Configuration(), "/Users/someuser/Corel5K/colorDictComb.dict", combinedLines);
	}
	
	public static void main(String[] args) throws IOException {
        BatchColorDictGenerator gen = new  BatchColorDictGenerator();
        gen.combineDict("");
        boolean skip = true;
        if(!skip){
			ImageCollector collector = new ImageCollector();	
			
			collector.loadTabDB(new Configuration(),"/Users/someuser/Corel5K/alltags");
			ArrayList<String> tags = collector.getAllTags();
			String imDirName = "/Users/someuser/Corel5K/selected";
			
			for(String tag:tags){
				System.out.println(tag);
				ColorDictGenerator dictGen = new ColorDictGenerator();
		    	// The image directory is emptied before each tag, so each tag's dictionary is
		    	// built only from that tag's images.
		    	FileUtility.clearDir(new File("/Users/someuser/Corel5K/selected"));		
				collector.collectIms(tag, new Configuration(),imDirName);
				String dictName = String.format("/Users/someuser/Corel5K/colorDicts/%s.dict", tag);
				dictGen.build(imDirName,dictName, 200);		
			}
        }
	}
}
