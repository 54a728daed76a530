/*
 * Loads feature records from a Hadoop SequenceFile into one static list and runs ad hoc checks
 * over it. read fills the list and, for SIFT features, also writes each descriptor as a line of
 * integers to a local file. distcmpr, testLinearScan and stat all read that shared list, so read
 * must run first: otherwise stat returns null and distcmpr fails on get. Those methods cast every
 * feature to ImVectorFeature, so the loaded type must be a vector feature. main only calls read.
 */
package com.midadex.isimilar.test;

import com.midadex.isimilar.feature.FeatureKey;
import com.midadex.isimilar.feature.FeatureType;
import com.midadex.isimilar.feature.ImFeature;
import com.midadex.isimilar.feature.ImSiftFeature;
import com.midadex.isimilar.feature.ImVectorFeature;
import com.midadex.isimilar.io.SerializeUtil;
import com.midadex.isimilar.util.PrimitiveArrayUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.SequenceFile;

/**
 * knn搜索的测试用例
 */
public class KNNTester {

    private class Canopy {

        double[] centroid = new double[128];
        double t1;
        double t2;
    }
    /**
     * Shared by every method and only ever appended to, so calling read twice keeps both loads.
     */
    private static ArrayList<ImFeature> features = new ArrayList<ImFeature>();

    private static void canopy(double t1, double t2) {
    }

    /**
     * Reads records until the reader is exhausted or cout records have been read. Because i is
     * pre-incremented from 0, a cout of 0 or less never matches and the whole file is read.
     */
    private static void read(Path path, int cout) throws IOException {
        Configuration conf = new Configuration();
        conf.set("hadoop.job.ugi", "hadoopuser,supergroup");
        conf.set("fs.default.name", "hdfs://hadoop-master.example:54321");

        FileSystem fs = path.getFileSystem(conf);
        SequenceFile.Reader reader = new SequenceFile.Reader(fs, path, conf);
        FeatureKey key = new FeatureKey();
        BytesWritable data = new BytesWritable();

        FSDataOutputStream output = fs.create(new Path("/cluster/sift5"));
        Class<? extends ImFeature> featClass = null;
        int i = 0;

        // 写sift点
        File file = new File("siftPoints");
        FileWriter fw = null;
        BufferedWriter bw = null;
        fw = new FileWriter(file);
        bw = new BufferedWriter(fw);
        while (reader.next(key, data)) {
            // The feature class comes from the first record's key only, so every later record is
            // deserialized as that same class.
            if (featClass == null) {
                featClass = FeatureType.valueOf(
                        key.featType()).getFeatureClass();
            }
            ImFeature feat = SerializeUtil.readObjectFromByteArray(featClass,
                    data.getBytes(), data.getLength());
            features.add(feat);

            // Descriptor values are cast to int, which drops fractions (12.9 is written as 12),
            // and each feature becomes one space-separated line.
            if (featClass == ImSiftFeature.class) {
                ImSiftFeature feaSift = (ImSiftFeature) feat;
                double desc[] = feaSift.getFeaDesc();
                StringBuilder strbuilder = null;
                strbuilder = new StringBuilder();
                for (int j = 0; j < desc.length; j++) {
                    strbuilder.append((int) desc[j]);
                    strbuilder.append(' ');
                }
                strbuilder.append('\n');
                bw.write(strbuilder.toString());
            }
            key = new FeatureKey();
            if (++i == cout)
                break;
        }
        System.out.println("loaded size:" + features.size());
        output.flush();
        reader.close();
        output.close();
        // The BufferedWriter is closed last, and its buffered lines reach siftPoints no later than
        // this close.
        bw.close();
    }

    // 计算距离
    private static double dist(ImVectorFeature fea1, ImVectorFeature fea2) {
        // The raw vectors are passed as Object; euclidDistance in PrimitiveArrayUtil computes the
        // result.
        Object obj1 = fea1.getFeatVector();
        Object obj2 = fea2.getFeatVector();
        return PrimitiveArrayUtil.euclidDistance(obj1, obj2);
    }

    // 相互比较
    private static void distcmpr(int to, int r) {
        // Counts features whose distance to features[to], truncated to int, lies strictly between
        // 0 and r. With r=10, a distance of 9.7 becomes 9 and counts, while 10.3 becomes 10 and
        // does not. Any distance below 1, including the query's distance to itself, is dropped.
        int count = 0;
        ImVectorFeature fea1 = (ImVectorFeature) (features.get(to));
        System.out.println(fea1);
        for (int i = 0; i < features.size(); i++) {
            ImVectorFeature fea2 = (ImVectorFeature) (features.get(i));
            int dist = (int) dist(fea1, fea2);
            if (dist < r && dist != 0) {
                System.out.println("dist is:" + dist + fea2);
                count++;
            }
        }
        System.out.println("points under this dist:" + count);

    }

    /**
     * A timing loop whose euclidDistance results are discarded. For each i it compares
     * features[i]'s vector against a zero vector of the same length, size times vector-length
     * times over. times must not exceed the list size, or get(i) throws.
     */
    public void testLinearScan(int times) {
        for (int i = 0; i < times; i++) {
            for (int j = 0; j < features.size(); j++) {
                ImVectorFeature temp = (ImVectorFeature) (features.get(i));
                double[] tempVector = PrimitiveArrayUtil.toDoubleArray(temp
                        .getFeatVector());
                double[] x = new double[tempVector.length];
                for (int k = 0; k < tempVector.length; k++) {
                    PrimitiveArrayUtil.euclidDistance(x, tempVector);
                }
            }
        }
    }

    /**
     * Builds a per-dimension histogram in which result[k][j] counts features whose dimension j
     * falls in bin k of interval equal-width bins spanning that dimension's observed min to max.
     * The dimensionality is taken from the first feature.
     */
    public static double[][] stat(int interval) {
        if (features.size() == 0)
            return null;
        ImFeature fea = features.get(0);
        ImVectorFeature vectorfea = (ImVectorFeature) fea;
        Object obj = vectorfea.getFeatVector();
        double[] temp = PrimitiveArrayUtil.toDoubleArray(obj);
        double[][] result = new double[interval][temp.length];
        double min[] = new double[temp.length];
        double max[] = new double[temp.length];
        double step[] = new double[temp.length];
        for (int i = 0; i < temp.length; ++i) {
            // These are the starting bounds of the min/max scan, so a dimension whose values all
            // exceed 65535 keeps min at 65535, and one whose values are all negative keeps max at
            // 0.
            min[i] = 65535;
            max[i] = 0;
        }

        for (int i = 0; i < features.size(); i++) {
            ImVectorFeature fea2 = (ImVectorFeature) features.get(i);

            double[] vector = PrimitiveArrayUtil.toDoubleArray(fea2
                    .getFeatVector());
            for (int j = 0; j < temp.length; ++j) {
                if (vector[j] < min[j])
                    min[j] = vector[j];
                if (vector[j] > max[j])
                    max[j] = vector[j];
            }
        }
        for (int i = 0; i < temp.length; ++i) {
            // Example: min 0, max 8 and interval 4 give a step of 2, so a value of 5 satisfies 4
            // <= 5 < 6 and lands in bin k=2. Upper bounds are exclusive, so a value equal to max
            // falls in no bin. When min equals max the step is 0 and nothing is counted for that
            // dimension.
            step[i] = (max[i] - min[i]) / interval;
            System.out.println(step[i] + " " + min[i] + " " + max[i]);
        }

        for (int i = 0; i < features.size(); i++) {
            ImVectorFeature fea2 = (ImVectorFeature) features.get(i);

            double[] vector = PrimitiveArrayUtil.toDoubleArray(fea2
                    .getFeatVector());
            for (int j = 0; j < temp.length; ++j) {
                for (int k = 0; k < interval; ++k) {
                    if (vector[j] >= k * step[j] + min[j]
                            && vector[j] < (k + 1) * step[j] + min[j]) {
                        result[k][j]++;
                    }
                }
            }
        }
        return result;
    }

    public static void main(String[] args) throws IOException {

        // Loads at most 50000 records from this sequence file into features.
        read(new Path("/iSimilar/feature/sift/1200000_"), 50000);

    }
}
