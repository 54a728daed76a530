package com.mitabex.cv.LST.io;

import java.io.File;
import java.io.IOException;
import java.util.Random;

import com.mitabex.cv.TestImages;

/** sample databases of drawn images for the tests of the jobs that read them */
public class SampleDBs {
	/**
	 * figures in dir/pos, clutter then mislabeled figures in dir/neg, uploaded in that order by TrainDBMaintainer
	 * @return the database's path
	 */
	public static String make(File dir, Random r, int figures, int clutter, int mislabeled) throws IOException {
		File pos = new File(dir, "pos"), neg = new File(dir, "neg");
		for (int i = 0; i < figures; i++)
			TestImages.figure(new File(pos, i + ".jpg"), 96, 160, r);
		for (int i = 0; i < clutter; i++)
			TestImages.clutter(new File(neg, i + ".jpg"), 96, 160, r);
		// The m prefix keeps these files from overwriting the clutter files of the same number in
		// neg.
		for (int i = 0; i < mislabeled; i++)
			TestImages.figure(new File(neg, "m" + i + ".jpg"), 96, 160, r);
		String db = new File(dir, "sample.db").getPath();
		TrainDBMaintainer maintainer = new TrainDBMaintainer(db);
		maintainer.uploadDir(pos.getPath(), true);
		maintainer.uploadDir(neg.getPath(), false);
		// The flush writes the database out before any reader opens it.
		maintainer.flushDB();
		return db;
	}
}
