package com.mitabex.cv.LST;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * This class is use to store the filtered energy in general.
 * It stores the energy(for each filter type) for one image.
 * <p>
 * The data structure is energy[image index][filter scale][filter orientation][rows][cols]
 *
 */

public class FilteredImages {
	public int[] halfSizes = null; //the half sizes of different scales
	public double[][][][][] filteredEnergy = null;//the 5-d array for storing the middle result
	public short[][][] unfiltered = null; // the origin unfiltered images
	private int loadStart = 0; // the first stored image index of the file being loaded
	
	/**
	 * The allocate function, for allocation operation
	 * @param images, the size of images in training set
	 * @param scales, the size of scales 
	 * @param oris, the size of oris
	 */
	public void allocate(int images, int scales, int oris){
		// The rows and cols arrays stay null until each slice is assigned or loaded.
		filteredEnergy = new double[images][scales][oris][][];
		halfSizes = new int[scales];
		unfiltered = new short[images][][];
	}
	
	public short[][] getUnfilteredImage(int imageIndex){
		return unfiltered[imageIndex];
	}
	
	public short[][][] getUnfilteredImages(){
		return unfiltered;
	}
	
	public void setUnfilteredImage(int imageIndex, short[][] image){
		unfiltered[imageIndex] = image;
	}
	
	public void save(BufferedWriter bw, int imageIndex, int scale, int ori) throws IOException{
		double[][] content = this.filteredEnergy[imageIndex][scale][ori];
		int rows = content.length;
		// Needs at least one row; each row is written as one line.
		int cols = content[0].length;
		String line = String.format("%d,%d,%d\n", imageIndex, scale, ori);
		bw.write(line);
		line = String.format("%d,%d\n", rows, cols);
		bw.write(line);
		
		//write the double file into the file
		for(int i=0; i<rows; ++i){
			line = "";
			for(int j=0; j<cols; ++j){
				if(j!=cols-1){
					// Locale.ROOT keeps '.' as the decimal separator so Double.parseDouble can
					// read the values back.
					line += String.format(Locale.ROOT, "%.4f,", content[i][j]);
				}else{
					line += String.format(Locale.ROOT, "%.4f\n", content[i][j]);
				}
			}
			bw.write(line);
		}
	}
	
	
	
	public void save(String fileName, int startImageIndex, int endImageIndex) throws IOException{
		if(this.filteredEnergy == null){
			System.out.println("nothing to save!");
			return;
		}
		
			File file = new File(fileName);
			OutputStream output = new FileOutputStream(file);
			OutputStreamWriter writer = new OutputStreamWriter(output);
			BufferedWriter bw = new BufferedWriter(writer);
			//get the scales and the oris
			int scales = filteredEnergy[0].length;
			int oris = filteredEnergy[0][0].length;
			String line = String.format("%d,%d,%d,%s\n", startImageIndex, endImageIndex, scales, oris);
			bw.write(line);
			
			int images = this.filteredEnergy.length;
			if(startImageIndex < 0 || endImageIndex > images - 1){
				System.out.println("Image range exceeds the bound");
				return;
			}
			
			for(int imageIndex=startImageIndex; imageIndex<=endImageIndex; ++imageIndex){
				for(int scale=0; scale<scales; ++scale){
					for(int ori=0; ori<oris; ++ori){
						save(bw, imageIndex, scale, ori);
					}
				}
			}
			bw.close();
			output.close();
		
		
	}
	
	public void save(String fileNamePrefix, int files) throws IOException{
		if(this.filteredEnergy == null){
			System.out.println("nothing to save!");
			return;
		}
		
		int images = this.filteredEnergy.length;
		// Example: 10 images in 3 files gives interv 3 and left 1, so files -0..-2 hold images
		// 0-2, 3-5 and 6-8, and an extra file -3 holds image 9. files must be above 0.
		int interv = images / files;
		int left = images % files;
		int start =0;
		int end =0;
		for(int i=0; i<files; ++i){
			start = i*interv;
			end = start + interv -1;
			
			String fileName = String.format("%s-%d.conv", fileNamePrefix, i);
			save(fileName, start, end);
		}
		
		// When images < files, interv is 0, so every numbered file holds only its header and this
		// extra file holds all images.
		if(left != 0){
			start = end+1;
			end = images - 1;
			String fileName = String.format("%s-%d.conv", fileNamePrefix, files);
			save(fileName, start, end);
		}
		
		
	}
	
	
	/**
	 * Reads one block: an "image,scale,ori" line, a "rows,cols" line, then rows lines of cols
	 * comma-separated values each.
	 */
	public void loadOne(BufferedReader br) throws IOException{
		String line = br.readLine();
		StringTokenizer tokenizer = new StringTokenizer(line, ",");
		int imageIndex = Integer.parseInt(tokenizer.nextToken()) - loadStart;
		int scale = Integer.parseInt(tokenizer.nextToken());
		int ori = Integer.parseInt(tokenizer.nextToken());
		line = br.readLine();
		tokenizer = new StringTokenizer(line, ",");
		int rows = Integer.parseInt(tokenizer.nextToken());
		int cols = Integer.parseInt(tokenizer.nextToken());
		filteredEnergy[imageIndex][scale][ori] = new double[rows][cols];
		
		//read info into the object
		for(int i=0; i<rows; ++i){
			line = br.readLine();
			tokenizer = new StringTokenizer(line, ",");
			for(int j=0; j<cols; ++j){
				filteredEnergy[imageIndex][scale][ori][i][j] = Double.parseDouble(tokenizer.nextToken());
			}
		}
	}
	
	public void load(String fileName) throws IOException{
		File file = new File(fileName);
		InputStream input = new FileInputStream(file);
		InputStreamReader reader = new InputStreamReader(input);
		BufferedReader br = new BufferedReader(reader);
		String line = br.readLine();
		StringTokenizer tokenizer = new StringTokenizer(line, ",");
		int start =Integer.parseInt(tokenizer.nextToken());
		int end = Integer.parseInt(tokenizer.nextToken());
		int scales = Integer.parseInt(tokenizer.nextToken());
		int oris = Integer.parseInt(tokenizer.nextToken());
		int images = end - start + 1;
		filteredEnergy = new double[images][scales][oris][][];
		
		// Image indexes in the file are absolute, so loadStart shifts them to start at 0 in this
		// array, e.g. a file for images 6..8 fills slots 0..2; the finally block resets it so a
		// failed load does not shift later loadOne calls.
		loadStart = start;
		try{
			// Reads exactly one block per image, scale and orientation, in the same nested order
			// that save writes them.
			for(int i=0; i<images*scales*oris; ++i)
				loadOne(br);
		}finally{
			loadStart = 0;
		}
		
		br.close();
		input.close();
	}
	
	public int getImageNum(){
		if(this.filteredEnergy == null)
			return 0;
		else
			return this.filteredEnergy.length;
	}
	
	public int getImageRows(int index){
		// Scale 0, orientation 0 stands in for the size of every slice of this image.
		return this.filteredEnergy[index][0][0].length;
	}
	
	public int getImageCols(int index){
		return this.filteredEnergy[index][0][0][0].length;
	}
	
	/**
	 * Get the scales number
	 * @return
	 */
	public int getScales(){
		if(this.filteredEnergy == null){
			return 0;
		}else{
			// Assumes at least one image; every image shares the same scale count.
			return this.filteredEnergy[0].length;
		}
	}
	
	/**
	 * Get the orientations for the given scale.
	 * @param scale
	 * @return
	 */
	public int getOris(int scale){
		if(this.filteredEnergy == null){
			return 0;
		}else{
			if(scale<0 || scale>this.getScales()-1){
				System.out.println("The scale index exceeds the bound");
			}
			return this.filteredEnergy[0][scale].length;
		}
	}
	
	/**
	 * Get the filtered energy content[rows][cols]
	 * @param imageIndex
	 * @param scaleIndex
	 * @param oriIndex
	 * @return
	 */
	public double[][] getFiltered(int imageIndex, int scaleIndex, int oriIndex){
		if(this.filteredEnergy == null){
			return null;
		}else{
			return filteredEnergy[imageIndex][scaleIndex][oriIndex];
		}
	}

}
