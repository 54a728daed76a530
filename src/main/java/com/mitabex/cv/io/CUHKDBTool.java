/*
 * Copies a face photo directory and a sketch directory into one output folder, renaming every
 * image to its lowercase subject name plus a suffix, "_0" for photos and "_1" for sketches. This
 * places each subject's photo and sketch side by side. The subject name is the base file name up
 * to its last underscore, after hyphens have become underscores.
 */
package com.mitabex.cv.io;

import com.mitabex.cv.utility.DirVistor;

import java.io.File;
import java.util.ArrayList;

public class CUHKDBTool {
    /**
     * Example: "F-005-01.jpg" becomes "F_005_01.jpg", the last underscore is at index 5, and the
     * result is "f_005". A name with no hyphen or underscore leaves pos at -1, and substring
     * throws.
     */
    static String getPhotoSubjectName(String fileName){
        File file = new File(fileName);
        
        String fileNameNoPath = file.getName();
        fileNameNoPath = fileNameNoPath.replaceAll("-", "_");
        int pos = -1;
        while(true){
            int pos1 = fileNameNoPath.indexOf("_", pos+1);
            if(pos1 == -1){
                break;
            }
            pos = pos1;
        }
        String className = fileNameNoPath.substring(0, pos);
        className = className.toLowerCase();
        return className;
    }
    
    static String getSketchSubjectName(String fileName){
    	File file = new File(fileName);
        
        String fileNameNoPath = file.getName();
        // Dropping "-sz1" first keeps it out of the subject; e.g. "F2-005-01-sz1.jpg" yields
        // "F2_005", and removing the first "2" gives "f_005", which matches the photo name.
        fileNameNoPath = fileNameNoPath.replace("-sz1", "");
        fileNameNoPath = fileNameNoPath.replaceAll("-", "_");
        int pos = -1;
        while(true){
            int pos1 = fileNameNoPath.indexOf("_", pos+1);
            if(pos1 == -1){
                break;
            }
            pos = pos1;
        }
        String className = fileNameNoPath.substring(0, pos);
        className = className.replaceFirst("2", "");
        className = className.toLowerCase();
        return className;
    }
    
    public static void convertPhotoDir(String photoDir, String outputDir){
        ArrayList<String> fileNames = new ArrayList<String>();
        DirVistor.listImgFiles(photoDir, fileNames);
        for(String fileName: fileNames){
            String subjectName = getPhotoSubjectName(fileName);
            // Two inputs with the same subject map to the same target name.
            String targetFileName = String.format("%s_0.jpg", subjectName);
            FileAccess.Copy(fileName, outputDir + "/" + targetFileName);
        }
    }
    
    public static void convertSketchDir(String sketchDir, String outputDir){
    	ArrayList<String> fileNames = new ArrayList<String>();
        DirVistor.listImgFiles(sketchDir, fileNames);
        for(String fileName: fileNames){
            String subjectName = getSketchSubjectName(fileName);
            String targetFileName = String.format("%s_1.jpg", subjectName);
            FileAccess.Copy(fileName, outputDir + "/" + targetFileName);
        }
    }
    
    public static void main(String[] args){
        convertPhotoDir("/Users/student/Documents/images/CUHK_cropped/photos", "/Users/student/Documents/images/person/person");
        convertSketchDir("/Users/student/Documents/images/CUHK_cropped/sketches", "/Users/student/Documents/images/person/person");
    }
}
