/*
 * Extracts images from a sequence file of long id / image-bytes pairs into a local folder, writing
 * each one as <id>.jpg, up to an optional count. The filesystem is built only from core-site.xml
 * opened through Configurations, so the root URI must be set first, as main does.
 */
package com.midadex.isimilar.test;

import com.midadex.isimilar.admin.Configurations;
import com.midadex.isimilar.util.FileUtil;

import java.io.File;
import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.SequenceFile;

public class TestSeqFile {
	private static void read(Path path, File dir, int cout) throws IOException {
		// false skips Hadoop's default resources, so only core-site.xml configures the filesystem.
		Configuration conf = new Configuration(false);
		conf.addResource(Configurations.openStream("core-site.xml"));
		FileSystem fs = FileSystem.get(conf);

		SequenceFile.Reader reader = new SequenceFile.Reader(fs, path, conf);
		LongWritable id = new LongWritable();
		BytesWritable data = new BytesWritable();

		if (!dir.exists()) {
			dir.mkdirs();
		}

		int i = 0;
		// The count test runs after next: with cout 2, records at i=0 and i=1 are written, and the
		// third is read but not written.
		while (reader.next(id, data) && i++ < cout) {
			// Only getLength bytes are written; a repeated id overwrites the earlier file of the
			// same name.
			FileUtil.bytesToFile(data.getBytes(), 0, data.getLength(), new File(dir, id.get() + ".jpg"));
		}
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			System.out.println("Usage:");
			System.out.println("  args[0]:The path of sequence file");
			System.out.println("  args[1]:Indicate the folder to hold the retrieved images");
			System.out.println("  args[2]:optional, the count to get");
			return;
		}
		Configurations.setRootUri(new File("../conf/").getAbsoluteFile().toURI().toString());
		// Without a third argument the limit is Integer.MAX_VALUE, so the whole file is extracted.
		read(new Path(args[0]), new File(args[1]), args.length > 2 ? Integer.parseInt(args[2]) : Integer.MAX_VALUE);
	}

}
