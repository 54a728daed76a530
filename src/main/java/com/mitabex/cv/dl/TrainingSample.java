/*
 * Builds a triplet sample by reading the three image files named in a SampleDescriptor from a
 * Hadoop FileSystem directory. Each image's colour lattice is turned into a double[3][rows][cols]
 * array. main reads descriptor lines from a records file and loads each triplet in turn.
 */
package com.mitabex.cv.dl;

import com.mitabex.cv.utility.FileUtility;
import com.mitabex.cv.utility.MyImage;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class TrainingSample {
	
	double[][][]  o1;
	double[][][]  o2;
	double[][][]  o3;
	
	public static TrainingSample genTrainingSample(SampleDescriptor descriptor,Configuration conf,String path) throws IOException{
		
		TrainingSample sample = new TrainingSample();
		
		MyImage    image = new MyImage();
		FileSystem fs    = FileSystem.get(conf);
		// The directory and file name are joined with "/" whatever the directory already ends
		// with.
		String     pathName = String.format("%s/%s", path,descriptor.o1FileName);
		FSDataInputStream input = fs.open(new Path(pathName));
		image.loadFromStream(input);
		
		short[][][] rgb = image.getColorLattice();
		// Sized from the image itself, so the sample's dimensions follow each file rather than the
		// trainer's 100x100 input.
		sample.o1 = new double[3][image.getRows()][image.getCols()];
		for(int i=0;i<3;i++){
			for(int row=0;row<image.getRows();row++){
				for(int col=0;col<image.getCols();col++){
					// Channel values are widened from short to double unchanged, with no scaling.
					sample.o1[i][row][col] = rgb[i][row][col];
				}
			}
		}
		
		//o2
		
		image = new MyImage();
		pathName = String.format("%s/%s",path,descriptor.o2FileName);
		input = fs.open(new Path(pathName));
		image.loadFromStream(input);
		
		rgb  = image.getColorLattice();
		sample.o2 = new double[3][image.getRows()][image.getCols()];
		for(int i=0;i<3;i++){
			for(int row=0;row<image.getRows();row++){
				for(int col=0;col<image.getCols();col++){
					sample.o2[i][row][col] = rgb[i][row][col];
				}
			}
		}
		
		//o3
		
		image = new MyImage();
		pathName = String.format("%s/%s",path,descriptor.o3FileName);
		input = fs.open(new Path(pathName));
		image.loadFromStream(input);
		
		rgb  = image.getColorLattice();
		sample.o3 = new double[3][image.getRows()][image.getCols()];
		for(int i=0;i<3;i++){
			for(int row=0;row<image.getRows();row++){
				for(int col=0;col<image.getCols();col++){
					sample.o3[i][row][col] = rgb[i][row][col];
				}
			}
		}
		
		return sample;
		
	}
	
	public static void main(String[] args) throws IOException{
		SampleDescriptor descriptor = new SampleDescriptor();
		descriptor.o1FileName = "1.jpg";
		descriptor.o2FileName = "2.jpg";
		descriptor.o3FileName = "3.jpg";
		
		Configuration conf = new Configuration();
		// The default filesystem comes from the system property mitabex.dl.fs, falling back to the
		// built-in value when it is unset.
		conf.set("fs.default.name", System.getProperty("mitabex.dl.fs", "hdfs://127.0.0.1:9000"));
		conf.set("hadoop.job.ugi", "hadoop,hadoop");
		
		ArrayList<String> lines = null;
		// Each line is expected to hold three comma-separated file names, as parsed by
		// SampleDescriptor.
		lines = FileUtility.loadLines(conf, "/home/cv/sample_records.txt");
		
		for(String sampleRecord:lines){
			// The returned samples are discarded, so this loop only loads each record.
			genTrainingSample(new SampleDescriptor(sampleRecord),conf,"/home/cv/images/");
		}
	}
	

}
