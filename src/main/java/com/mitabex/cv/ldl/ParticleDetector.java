/*
 * Finds objects in an image with a sliding-window detector and draws a box around each hit.
 * detect(String) loads a colour image, shrinks it by a ratio of at most 1.0, and passes it to
 * detect(short[][][]). That method runs detectAtScale at several shrink factors, and each
 * 160-by-96 window is judged by classifier, using features from getFeature that score the
 * BlockParticles picked by the classifier's feature IDs. Hits are mapped back to original
 * coordinates, drawn onto imageOriginal and written to a numbered image file. detect(short[][][])
 * reads the ratio and imageOriginal set by detect(String), and load or loadFromHDFS must run
 * before any classification.
 */
package com.mitabex.cv.ldl;

import com.mitabex.cv.LST.detector.BoostedClassifier;
import com.mitabex.cv.LST.detector.Ocurrence;
import com.mitabex.cv.utility.DirVistor;
import com.mitabex.cv.utility.MyImage;
import com.mitabex.cv.utility.ScalingOperator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.hadoop.conf.Configuration;

public class ParticleDetector{
	BoostedClassifier classifier = new BoostedClassifier();
	/**
	 * Its particles list is indexed directly by the classifier's feature IDs, so each ID must be a
	 * valid index into it.
	 */
	BlockParticles particles = new BlockParticles();
	public double getBias() {
		return bias;
	}
	/**
	 * Passed unchanged to every classify call; setBias changes it for later detections.
	 */
	double bias = 6.5;
	
	/**
	 * With scale_step 0.8 the four passes use shrink factors 1, 0.8, 0.64 and 0.512.
	 */
	int scales = 4;
	int bboxHeight = 160;
	int bboxWidth = 96;
	int scanStep = 8;
	
	double scale_step = 0.8;
	/**
	 * Working-image size over original size, set by detect(String); detect divides coordinates by
	 * ratio*scale to get back to the original.
	 */
	double ratio = 0.0;
	short[][][] imageOriginal = null;
	
	int index = 0;
	public ArrayList<Ocurrence> detect(String fileName) throws IOException{
		MyImage image = new MyImage();
		image.loadFromFile(new File(fileName));
		
		short[][][] content = image.getColorLattice();
		this.imageOriginal = content;
		// content[0].length is the row count, since the first index is the channel; e.g. 800 rows
		// gives ratio 0.5, while 400 or fewer keeps ratio 1.0, so the image is never enlarged.
		int maxSize = Math.max(content.length, content[0].length);
		this.ratio = Math.min(1.0, 400.0/maxSize);
		short[][][] zoomed = ScalingOperator.resize(content, ratio);
		return detect(zoomed);
	}
	public ArrayList<Ocurrence> detect(short[][][] image) throws IOException{
		this.index++;
		ArrayList<Ocurrence> ocurrs = new ArrayList<Ocurrence>();
		for(int i=0; i<scales; i++){
			double scale = Math.pow(scale_step, i);
			ArrayList<Ocurrence> ocurrs1 = this.detectAtScale(scale, image);
			for(Ocurrence ocurr: ocurrs1){
				// With ratio 0.5 and scale 0.8 the factor is 0.4, so row 40 becomes top 100 and
				// the 160-row window ends at 100 + 400 - 1 = 499.
				int _top = (int)(ocurr.getRow()/ (ratio*scale));
				int _left = (int)(ocurr.getCol()/ (ratio*scale));
				int _bottom = _top + (int)(bboxHeight/(ratio*scale)) - 1;
				int _right = _left + (int)(bboxWidth/(ratio*scale)) - 1;
				System.out.printf("\ndetect at row=%d,col=%d, scale:%.4f",(int)(ocurr.getRow()/ (ratio*scale)),
						(int)(ocurr.getCol()/ (ratio*scale)), scale);
				ocurrs.add(ocurr);
				//draw the detected bounding box into the image.
			
				short r = (short)(Math.random()*255);
				short g = (short)(Math.random()*255);
				short b = (short)(Math.random()*255);
				for(int col=0; col < _right - _left+1; col++){
					imageOriginal[0][_top][_left+col] = r;
					imageOriginal[1][_top][_left+col] = g;
					imageOriginal[2][_top][_left + col] = b;
					
					imageOriginal[0][_bottom][_left+col] = r;
					imageOriginal[1][_bottom][_left+col] = g;
					imageOriginal[2][_bottom][_left + col] = b;
				}
				// Covers rows _top to _bottom - 1; the bottom corners were already painted by the
				// loop above.
				for(int row=0; row < _bottom-_top; row++){
					imageOriginal[0][_top+row][_left] = r;
					imageOriginal[1][_top+row][_left] = g;
					imageOriginal[2][_top+row][_left] = b;
					
					imageOriginal[0][_top+row][_right] = r;
					imageOriginal[1][_top+row][_right] = g;
					imageOriginal[2][_top+row][_right] = b;
				}
			}
		}
		// Boxes accumulate in the array loaded by detect(String), so the saved image shows the
		// hits from every scale.
		String fileName = String.format("/Users/sampleuser/%d.jpg", index);
		MyImage.writeImage(imageOriginal, fileName);
		return ocurrs;
	}
	/**
	 * Prints the channel-0 values of the window whose top-left corner is column x, row y, as
	 * 1-based A(i,j)=value; entries.
	 */
	public void crop(int x, int y, short[][][] image){
		System.out.println();
		for(int i=0; i<bboxHeight; i++)
			for(int j=0; j<bboxWidth; j++)
				System.out.printf("A(%d,%d)=%d;",i+1, j+1, image[0][i+y][j + x]);
	}
	/**
	 * E.g. 400 resized rows and a 160-row window give (400-160)/8 = 30, so tops 0 to 240 are
	 * tried; the returned rows and columns are in resized-image coordinates.
	 */
	public ArrayList<Ocurrence> detectAtScale(double scale, short[][][] image) throws IOException{
		ArrayList<Ocurrence> occurences = new ArrayList<Ocurrence>();
		short[][][] image2 = ScalingOperator.resize(image, scale);
		for(int y=0; y <= (image2[0].length -bboxHeight)/scanStep; y++)//rows scanning
			for(int x=0; x <= (image2[0][0].length - bboxWidth)/scanStep; x++){
				boolean flag = classifier(y*scanStep, x*scanStep, image2);
				if(flag){//if flag is true, then added this occurrence at the List
					Ocurrence ocur = new Ocurrence();
					ocur.setRow(y*scanStep);
					ocur.setCol(x*scanStep);
					ocur.setScale(scale);
					occurences.add(ocur);
				}
			}
		return occurences;
	}
	public void setBias(double bias){
		this.bias = bias;
	}
	public void load(String classifierPath, String particlePath) throws IOException{
		classifier.load(classifierPath);
		particles.loadFromLocal(particlePath);
	}
	public void loadFromHDFS(Configuration conf, String classifierPath, String particlePath) throws IOException{
		classifier.loadFromHDFS(conf, classifierPath);
		particles.loadFromHDFS(conf, particlePath);
	}
	/**
	 * Entry i is the score of the particle at index feaIDs[i], so the vector follows the
	 * classifier's feature order; ArrayList.get throws if an ID exceeds the particle count.
	 */
	public float[] getFeature(int top, int left, short[][] image){
		ArrayList<BlockParticle> parts = particles.particles;
		int[] feaIDs = classifier.getFeaIDs();
		float[] val = new float[feaIDs.length];
		for(int i=0; i< feaIDs.length; i++){
			BlockParticle particle = parts.get(feaIDs[i]);
			int particleId = particle.particleID;
			int feaId = feaIDs[i];
			val[i] = (float) particle.score(top, left, image);
		}
		return val;
	}
	public float[] getFeature(int top, int left, short[][][] image){
		ArrayList<BlockParticle> parts = particles.particles;
		int[] feaIDs = classifier.getFeaIDs();
		float[] val = new float[feaIDs.length];
		for(int i=0; i< feaIDs.length; i++){
			BlockParticle particle = parts.get(feaIDs[i]);
			int particleId = particle.particleID;
			int feaId = feaIDs[i];
			val[i] = (float) particle.score(top, left, image);
		}
		return val;
	}
	public boolean classifier(int top, int left, short[][] image){
		return classifier.classify(this.getFeature(top, left, image), this.bias);
	}
	public boolean classifier(int top, int left, short[][][] image){
		return classifier.classify(this.getFeature(top, left, image), this.bias);
	}
	/**
	 * The image is padded to at least 160 by 96 before the window at (top, left) is classified.
	 */
	public boolean classifier(String imageName, int top, int left) throws IOException{
		short[][] im = this.loadImage(imageName);
		return classifier(top, left, im);
	}
	public boolean classifierColor(String imageName, int top, int left) throws IOException{
		short[][][] im = this.loadColorImage(imageName);
		return classifier(top, left, im);
	}

	/*Read Color Image and return color lattice.
	 * 
	 */
	public short[][][] loadColorImage(String imageName) throws IOException{
		// Images of at least 160 rows and 96 columns come back as loaded; smaller ones are centred
		// on a zero-filled canvas.
		MyImage image = new MyImage();
		image.loadFromFile(new File(imageName));
		short[][][] imageOriginal = image.getColorLattice();
		boolean toPad = false;
		short[][][] paddedImage = null;
		if(image.getRows() <160 || image.getCols() <96){
			toPad = true;
		} else{
			toPad = false;
			paddedImage = imageOriginal;
		}
		
		if(toPad){
			//pad the image into fixed size
			paddedImage = new short[3][Math.max(160, image.getRows())][Math.max(96, image.getCols())];
			int rows = image.getRows();
			int cols = image.getCols();
			
			// E.g. 100 rows by 80 columns gives a 160-by-96 canvas with margins 30 and 8; 200 rows
			// by 50 columns keeps 200 rows, with marginRows 0 and marginCols 23.
			int marginRows = Math.max(0, (160 - rows)/2);
			int marginCols = Math.max(0, (96 - cols)/2);

			for(int i=marginRows; i<marginRows + rows; i++)
				for(int j=marginCols; j<marginCols + cols;j++){
					paddedImage[0][i][j] = imageOriginal[0][i-marginRows][j-marginCols];
					paddedImage[1][i][j] = imageOriginal[1][i-marginRows][j-marginCols];
					paddedImage[2][i][j] = imageOriginal[2][i-marginRows][j-marginCols];
				}
		} else 
			return paddedImage;
		return paddedImage;
	}
	/*Read gray image and return gray lattice.
	*/
	public short[][] loadImage(String imageName) throws IOException{
		// Same padding rules as loadColorImage, on a single grey channel.
		MyImage image = new MyImage();
		image.loadFromFile(new File(imageName));
		short[][] imageOriginal = image.getGrayLattice();
		boolean toPad = false;
		short[][] paddedImage = null;
		if(image.getRows() <160 || image.getCols() <96){
			toPad = true;
		} else{
			toPad = false;
			paddedImage = imageOriginal;
		}
		
		if(toPad){
			//pad the image into fixed size
			paddedImage = new short[Math.max(160, image.getRows())][Math.max(96, image.getCols())];
			int rows = image.getRows();
			int cols = image.getCols();
			
			int marginRows = Math.max(0, (160 - rows)/2);
			int marginCols = Math.max(0, (96 - cols)/2);

			for(int i=marginRows; i<marginRows + rows; i++)
				for(int j=marginCols; j<marginCols + cols;j++)
					paddedImage[i][j] = imageOriginal[i-marginRows][j-marginCols];
		} else 
			return paddedImage;
		return paddedImage;
	}
	/**
	 * Runs detect on the first 100 images listed, so the listing needs at least 100 entries.
	 */
	public static void main(String[] args)throws IOException{
		ArrayList<String> pathNames = new ArrayList<String>();
		DirVistor.listImgFiles("/Users/sampleuser/Downloads/INRIAPerson/Test/pos", pathNames);
		ParticleDetector detector = new ParticleDetector();
		detector.load("/Users/sampleuser/Downloads/_detection_human_final-classifier-40000-12180 (1).data-form",
				"/Users/sampleuser/ldlmodel40000-form.data");
		int count = 0;
		for(int i=0; i< 100; i++){
			System.out.println(pathNames.get(i));
			detector.detect(pathNames.get(i));
		}
		System.out.println("false num:"+count);
	}
}
