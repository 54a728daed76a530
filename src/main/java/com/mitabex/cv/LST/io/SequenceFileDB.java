package com.mitabex.cv.LST.io;

import java.io.IOException;
import java.net.URI;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.SequenceFile;

public class SequenceFileDB {
	SequenceFile.Writer  writer = null;
	SequenceFile.Reader reader = null;
	private int productCount = 0;
	SampleImage  product = null;
	FileSystem fsout = null;
	FileSystem fsin = null;
	
	public  SequenceFileDB(String dbFileName, boolean write){
		Configuration conf = new Configuration();
		conf.set("hadoop.job.ugi", "cloudadmin,supergroup");
		if(write){
			try { 
				fsout = FileSystem.get(URI.create(dbFileName),conf); 
	        	Path path = new Path(dbFileName);
	        	writer = SequenceFile.createWriter(fsout, conf, path, LongWritable.class, SampleImage.class);
	        }catch (IOException e) {
	                System.out.println(e);
	        }  	
			
		
		}else{
			try {
				fsin = FileSystem.get(URI.create(dbFileName),conf);
				Path path = new Path(dbFileName);
				
				reader = new SequenceFile.Reader(fsin, path, conf);
				
			} catch (IOException e) {
				System.out.println(e);
			}
			
		}
	}
	
	public boolean putObject(SampleImage obj){
		try {
			writer.append(new LongWritable(productCount++), obj);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public boolean hasNextObject(){
		LongWritable key = new LongWritable();
		try {
			product = new SampleImage();
			if(reader.next(key,product))return true;
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public SampleImage getNextObject(){
		return product;
		
	}
	
	public void closeDB(){
		if(writer != null)
			try {
				writer.close();
				if(fsout != null)        fsout.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		if(reader != null)
			try {
				reader.close();
				if( fsin != null )fsin.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		
	}
	
	

	public static void main(String[] args) {
		SequenceFileDB db = new SequenceFileDB("/Users/sampleuser/sample.db", false);
		if(db.hasNextObject()){
			SampleImage product = db.getNextObject();
			
			product.getImages();
			
		
		}

	}

}
