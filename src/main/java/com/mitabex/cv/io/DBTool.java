/*
 * Dataset helpers for image files named "<class>_..._<id>.jpg" (or .png). They read the class from
 * the text before the first underscore and the numeric id from the text after the last one, then
 * copy or rename the files into new folders. shuffleTags instead reads a list of file names and
 * prints cp commands that relabel each file with another class.
 */
package com.mitabex.cv.io;

import com.mitabex.cv.utility.DirVistor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class DBTool {
	/**
	 * A name without an underscore makes pos -1, and substring throws.
	 */
	static String getClassName(String fileName){
		File file = new File(fileName);

		String fileNameNoPath = file.getName();
		int pos = fileNameNoPath.indexOf("_");
		String className = fileNameNoPath.substring(0, pos);

		return className;
	}

	/**
	 * Example: "skirt_long_12.jpg" ends the scan with pos at 11, just after the last underscore,
	 * and yields 12; a name with no underscore keeps pos at 0, so "12.png" also yields 12. If
	 * neither extension is found, dotPos is -1 and substring throws; non-numeric text makes
	 * parseInt throw.
	 */
	public static int getImageID(String fileName){
		File file = new File(fileName);
        
        String fileNameNoPath = file.getName();
        int start = 0;
        int pos = 0;
        while(true){
            pos = fileNameNoPath.indexOf("_",  start);
            if (pos == -1){
            		pos = start;
            		break;
            }
            start = pos + 1;
        }

        int dotPos = fileNameNoPath.indexOf(".jpg");
        if(dotPos == -1)
        {
        		dotPos = fileNameNoPath.indexOf(".png");
        }
        String id = fileNameNoPath.substring(pos, dotPos);
        System.out.println(id);
        return Integer.parseInt(id);
	}
	
	public static void createTestDB(String inputPath, String outputPath, String tag, int lowBound, int upBound){
		ArrayList<String> fileNames = new ArrayList<String>();
		DirVistor.listImgFiles(inputPath, fileNames);
		for (String fileName: fileNames){
			String className = getClassName(fileName);
			// Keeps files whose class contains tag and whose id lies in the inclusive range
			// lowBound..upBound; each call recomputes and prints the id.
			if (className.contains(tag) && getImageID(fileName)>=lowBound && getImageID(fileName)<=upBound){
				String outputFilePathName = String.format("%s/%s_%d.jpg", outputPath, className, getImageID(fileName));
				FileAccess.Copy(fileName, outputFilePathName);
			}
		}
	}
	
	public static void shuffleTags(String fileName) throws IOException{
		ArrayList<String> lines = new ArrayList<String>();
		FileInputStream input = new FileInputStream(new File(fileName));
		final BufferedReader br = new BufferedReader(new InputStreamReader(input, "utf-8"));
        HashMap<String, String> map = new HashMap<String, String>();
		// Reading stops at end of file or at the first empty line, so any later lines are ignored.
		while(true){
			String line = br.readLine();
			if (line == null || line.isEmpty())
				break;
			lines.add(line);
		}

		HashSet<String> classNames = new HashSet<String>();
		String oldFile = new String();
		ArrayList<String> outputs = new ArrayList<String>();
		
		for(String line: lines){
			int pos = line.indexOf("_");
			String className = line.substring(0, pos);
			classNames.add(className);
		}
		
		String[] classNamesArray = new String[classNames.size()];
		Object[] arrayNames =  classNames.toArray(); 
		for(int i = 0; i < classNames.size(); i++)
			classNamesArray[i] = (String)arrayNames[i];
		
		// Builds a cycle over the classes in the set's iteration order: each maps to the next and
		// the last wraps to the first, so with three classes a, b, c met in that order it gives a
		// to b, b to c and c to a. A single class maps to itself.
		for(int i = 0; i < classNames.size(); i ++){
			map.put(classNamesArray[i], classNamesArray[(i+1)%classNames.size()]);
		}
		
		for(String line: lines){
			oldFile = line;
			int pos = line.indexOf("_");
			String className = line.substring(0, pos);
			int index = (int)(Math.random() * classNames.size()); 
			String toSubstitute = map.get(className);
			// replace swaps every occurrence of the class text in the line, not only the prefix.
			String newFile = line.replace(className, toSubstitute);
			String cmd = String.format("cp %s ../style_rand/%s", oldFile, newFile);
			outputs.add(cmd);
			System.out.printf("\n%s", cmd);
		}

	}
	
	/**
	 * Matching is on the full path string, so a directory name containing className selects every
	 * file in it. Numbering starts at 0 and advances only on matches, in listing order.
	 */
	public static void rename(String srcDir, String dstDir, String className){
		String dirName = srcDir;
		ArrayList<String> fileNames = new ArrayList<String>();
		DirVistor.listImgFiles(dirName, fileNames);
		int count = 0;
		for(String fileName: fileNames){
			if(!fileName.contains(className))
				continue;
			String newFileName = String.format("%s/%s_%d.jpg", dstDir, className, count++);
			FileAccess.Copy(fileName, newFileName);
		}
	}
	
	public static void createDB(String className){
		String dirName = "/Users/student/Downloads/袖长/" + className;
		
		ArrayList<String> fileNames = new ArrayList<String>();
		DirVistor.listImgFiles(dirName, fileNames);
		
		for(String fileName: fileNames){
			int id = getImageID(fileName);
			// Ids below 1000 keep their id in the first folder; larger ids go to the second with
			// 1000 subtracted, e.g. 1005 becomes 5.
			if(id < 1000){
		    		String newFileName = String.format("/Users/student/Documents/images/Skirts/xiuchang/%s_%d.jpg", className, id);
		    		FileAccess.Copy(fileName, newFileName);
			}
			else{
				String newFileName = String.format("/Users/student/Documents/images/Skirts/xiuchangTestTest/%s_%d.jpg", className, id - 1000);
				FileAccess.Copy(fileName, newFileName);
			}
		}
		
		
	}
	
	static void listAllFiles(String dirName){
		ArrayList<String> pathNames = new ArrayList<String>();
		DirVistor.listImgFiles(dirName, pathNames);
		
		// Prints only the base name of each image found.
		for(String fileName: pathNames){
			File file = new File(fileName);
			System.out.println(file.getName());
		}
	}
	
	public static void main(String[] args) throws IOException{
		String srcDir = "/Users/student/Documents/images/Skirts/pattern";
		String dstDir = "/Users/student/Documents/images/Skirts/patternPart";
		rename(srcDir, dstDir, "字母");
	}
}
