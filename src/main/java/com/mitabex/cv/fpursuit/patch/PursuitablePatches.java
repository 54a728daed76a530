/*
 * Reads and writes patch lists as text through FileUtility, one obj2String line per
 * PursuitablePatchFea. The one-argument load uses a fresh Configuration.
 */
package com.mitabex.cv.fpursuit.patch;

import com.mitabex.cv.utility.FileUtility;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.hadoop.conf.Configuration;

/**
 * A file of feature patches, a line each.
 */
public class PursuitablePatches {

    public static ArrayList<PursuitablePatchFea> load(String fileName) throws IOException {
        return load(new Configuration(), fileName);
    }

    public static ArrayList<PursuitablePatchFea> load(Configuration conf, String fileName) throws IOException {
        ArrayList<PursuitablePatchFea> patches = new ArrayList<PursuitablePatchFea>();
        // IDs count up from 0 in the order lines are returned, so PatchProbModel's pool.get(feaID)
        // finds the patch at list position feaID. Dropping or reordering lines shifts every later
        // ID.
        for (String line : FileUtility.loadLines(conf, fileName)) {
            PursuitablePatchFea patch = new PursuitablePatchFea();
            patch.load(line);
            // the handle of a patch is its line in the file
            patch.setPatchID(patches.size());
            patches.add(patch);
        }
        return patches;
    }

    /**
     * Lines are written in list order, the same order in which load assigns IDs.
     */
    public static void save(ArrayList<PursuitablePatchFea> patches, String fileName) throws IOException {
        ArrayList<String> lines = new ArrayList<String>();
        for (PursuitablePatchFea patch : patches) {
            lines.add(patch.obj2String());
        }
        FileUtility.saveLinesToFile(new Configuration(), fileName, lines);
    }
}
