/*
 * Packs image files into a SequenceFileDB, one SampleImage per file. Each sample gets the bounding
 * box read from Configurations, the file's raw bytes, a positive or negative label and an ID from
 * a counter that rises with every upload. The directory overloads list image files through
 * DirVistor and pass each one to uploadFile. A file whose upload throws has its stack trace
 * printed and is skipped. flushDB closes the database once uploads are done.
 */
package com.mitabex.cv.LST.io;

import com.mitabex.cv.LST.Configurations;
import com.mitabex.cv.utility.DirVistor;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class TrainDBMaintainer {

	/**
	 * Next image ID to assign. It starts at 0 for each maintainer, so IDs are unique only within
	 * one instance's uploads.
	 */
	int lastID;
	SequenceFileDB db;

	public TrainDBMaintainer(String dbFileName) {
		lastID = 0;
		db = null;
		// The maintainer opens the database with true and only puts objects into it; main passes
		// false when it reads samples back.
		db = new SequenceFileDB(dbFileName, true);
	}

	/**
	 * Upload a file to the training database. The file can be any format.
	 * 
	 * @param fileName
	 *            file path
	 * @throws IOException
	 */
	public void uploadFile(String fileName, boolean positive)
			throws IOException {
		// The four box sides come from the shared Configurations, so every uploaded sample carries
		// the same box whatever the image.
		SampleImage sample = new SampleImage();
		sample.setBottomBBox(Configurations.getBBox().getBottom());
		sample.setTopBBox(Configurations.getBBox().getTop());
		sample.setLeftBBox(Configurations.getBBox().getLeft());
		sample.setRightBBox(Configurations.getBBox().getRight());
		File file = new File(fileName);
		// The whole file is read into memory without any format check, so a non-image file is
		// stored as-is.
		byte[] content = FileUtil.fileToBytes(file);
		sample.addImage(content);
		sample.setPositive(positive);
		// Post-increment: the first upload gets ID 0, the next 1, and so on. The counter advances
		// before putObject, so a put that throws still uses up an ID.
		sample.setImageID(lastID++);
		db.putObject(sample);
	}
	
	public void uploadDir(String dirName, boolean positive) {
		ArrayList<String> fileNames = new ArrayList<String>();
		DirVistor.listImgFiles(dirName, fileNames);
		for(String fileName : fileNames) {
			try {
				uploadFile(fileName, positive);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void uploadDir(Configuration conf, String dirName, boolean positive) throws IOException {
		ArrayList<String> fileNames = new ArrayList<String>();
		String uri = "hdfs://namenode.example:54321/user/sampleuser/img/12/3_10052.jpg";
		Configuration config = new Configuration();
		FileSystem fs = FileSystem.get(URI.create(uri), config);
		fs.open(new Path(uri));
	}
	
	/**
	 * Uploads at most size files. The count rises only after an upload succeeds, so failed files
	 * are not counted. With size 0 or below, the count starts at 1 and never equals size, so every
	 * file is uploaded.
	 */
	public void uploadDir(String dirName, boolean positive, int size) {
		ArrayList<String> fileNames = new ArrayList<String>();
		DirVistor.listImgFiles(dirName, fileNames);
		int count = 0;
		for(String fileName : fileNames) {
			try {
				uploadFile(fileName, positive);
				if(++count == size)
					break;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Uploads files from index startPos up to, but not including, startPos + size, clipped at the
	 * end of the list. For example, with 10 files, startPos 8 and size 5, only indexes 8 and 9 are
	 * uploaded. A failed file still uses a slot in the range.
	 */
	public void uploadDir(String dirName, boolean positive, int startPos, int size) {
		ArrayList<String> fileNames = new ArrayList<String>();
		DirVistor.listImgFiles(dirName, fileNames);
		if(startPos >= fileNames.size())
			return;
		int endPos = startPos + size;
		for(int i = startPos; i < endPos && i < fileNames.size(); i++) {
			String fileName = fileNames.get(i);
			try {
				uploadFile(fileName, positive);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void uploadImage(String fileName, boolean positive) {
		
	}

	/**
	 * Close the database.
	 */
	public void flushDB() {
		// Closes the underlying database; call this after the last upload.
		db.closeDB();
	}

	public static void main(String argv[]) throws IOException {
		TrainDBMaintainer dbMaintainer = new TrainDBMaintainer(
				"/Users/apple/temp/corel5KTrainDB.db");
		dbMaintainer.uploadDir(null,"", true);

		SequenceFileDB db = new SequenceFileDB(
				"/Users/sampleuser/Corel5K/corel5KTrainDB.db", false);
		int imageID = 0;
		// Reads back every stored sample in order, writing the first image of each to a numbered
		// JPEG and printing its stored ID and label. The file number comes from a local counter,
		// not from the stored ID.
		while (db.hasNextObject()) {
			SampleImage sample = db.getNextObject();
			byte[] content = sample.getFirstImContent();
			FileUtil.bytesToFile(
					content,
					0,
					content.length,
					new File(
							"/Users/sampleuser/LST/" + (imageID++)
									+ ".jpg"));
			System.out.println(sample.getImageID() + " "
					+ sample.getPositive());
		}

	}
}
