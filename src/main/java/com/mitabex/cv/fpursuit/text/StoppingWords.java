/*
 * Holds a process-wide static set of stop words: load adds each line of a file as one entry,
 * accumulating across calls, and isStoppingWord does an exact, case-sensitive lookup.
 */
package com.mitabex.cv.fpursuit.text;

import com.mitabex.cv.utility.FileUtility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

import org.apache.hadoop.conf.Configuration;

public class StoppingWords {
	static HashSet<String> stoppingWords = new HashSet<String>();
	
	public static void load(String fileName) throws IOException{
		ArrayList<String> lines = FileUtility.loadLines(new Configuration(),fileName);
		stoppingWords.addAll(lines);
	}
	
	public static boolean isStoppingWord(String term){
		if(stoppingWords.contains(term)){
			return true;
		}
		
		return false;
	}
}
