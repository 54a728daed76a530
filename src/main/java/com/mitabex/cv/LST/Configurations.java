package com.mitabex.cv.LST;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class Configurations {

	public final static int HOG_HALF_WIDTH = 8;
	public final static int HOG_HALF_HEIGHT = 8;

	public final static double SCALE_FOR_SKETCH = 0.7;
	public final static int LAMDA_INTERVALS = 50;  //sub is not cared in this part
	public final static int SUB = 2;  // 2,4,8
	public final static int SHIFT_OFFSET = 2;
	public final static int ORIENTATION = 16;  //9, 18
    public final static int SHIFT_ORE = 1; 
    public final static double PI = 3.1415926;
	public final static int TOTAL_SKETCH = 100;
	public static int IMAGES = 0;  //the holistic training set size
	public final static double UPPER_BOUND = 6; // the upper bound on the derivative of lambda
	public final static int SHUTUP = 0;     //0 - show information while running algorithm, except the last step.(do positive)
	                                        //1 - don't show information while running algorithm, except the last step.
	                                        //2 - don't show information at all.
	public final static double CORR_THRESH = 0.1;  //correlation map threshold
	
	public final static int HOG_LENGTH = 36;//the length of HOG vector
	
	
	public static String lst_templates_file = "/detection/human/lsts_hogged_1000_5.data";

	//map-red running configurations
	public static String map_red_temp_dir = "/home/cloudadmin/detection";
	public static String map_red_input_path = "/Users/sampleuser/sampleDB.db";
	public static String map_red_output_path = "/Users/sampleuser/LST/output";
	
	
	public static Rectangle boundingBox = new Rectangle(0, 0, 159, 95);
	public static ArrayList<Rectangle> lstWins = new ArrayList<Rectangle>();
	
	public static void loadConfigs(String fileName) throws IOException{
		File file = new File(fileName);
		InputStream input = new FileInputStream(file);
		InputStreamReader reader = new InputStreamReader(input);
		BufferedReader br = new BufferedReader(reader);
		String line = br.readLine();
		StringTokenizer tokenizer = new StringTokenizer(line, ",");
		int left = Integer.parseInt(tokenizer.nextToken());
		int top = Integer.parseInt(tokenizer.nextToken());
		int right = Integer.parseInt(tokenizer.nextToken());
		int bottom = Integer.parseInt(tokenizer.nextToken());
		boundingBox.setLeft(left); boundingBox.setTop(top);
		boundingBox.setRight(right);boundingBox.setBottom(bottom);
		//load substructures bounding box information
		line = br.readLine();
		int lstWinNum = Integer.parseInt(line);
		for(int i=0; i<lstWinNum; ++i){
			Rectangle lstWin = new Rectangle(0, 0, 0, 0);
			line = br.readLine();
			tokenizer = new StringTokenizer(line, ",");
			left = Integer.parseInt(tokenizer.nextToken());
			top = Integer.parseInt(tokenizer.nextToken());
			right = Integer.parseInt(tokenizer.nextToken());
			bottom = Integer.parseInt(tokenizer.nextToken());
			lstWin.setLeft(left); lstWin.setTop(top);
			lstWin.setRight(right); lstWin.setBottom(bottom);
			lstWins.add(lstWin);
		}
	}
	
	public static Rectangle getBBox(){
		return boundingBox;
	}
	
	public static ArrayList<Rectangle> getLSTWins(){
		return lstWins;
	}



}
