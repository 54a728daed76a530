/*
 * Writes two fixed lines, each a tag followed by comma-separated numbers, to one path through
 * FileUtility using a default Hadoop Configuration.
 */
package com.mitabex.cv.test;

import com.mitabex.cv.utility.FileUtility;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.hadoop.conf.Configuration;

public class HDFSWriter {

	public static void main(String[] args) throws IOException {
		ArrayList<String> lines=new ArrayList<String>();
		String line1="blue,0,1,2";
		String line2="yellow,7,8,9";
		lines.add(line1);
		lines.add(line2);
		
		FileUtility.saveLinesToFile(new Configuration(), "/Users/jdoe/bow/tag2ims.data", lines);

	}

}
