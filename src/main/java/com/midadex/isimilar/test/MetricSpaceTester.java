/*
 * Bulk-loads or queries a metric space of SimpleRecord points from the command line. main either
 * loads features from a Hadoop sequence file into a local shard, or runs random
 * k-nearest-neighbour searches against it. The constructor creates the named space if it is
 * missing and then opens it, and every other method works on that single open space, so close must
 * come last. randomSearh prints the indexed k-NN result for each query next to seqScan, a
 * brute-force pass over all points that keeps the closest ones.
 */
package com.midadex.isimilar.test;

import com.midadex.isimilar.Config;
import com.midadex.isimilar.SimilarException;
import com.midadex.isimilar.feature.FeatureKey;
import com.midadex.isimilar.feature.FeatureType;
import com.midadex.isimilar.feature.ImFeature;
import com.midadex.isimilar.feature.bridge.FeatBridge;
import com.midadex.isimilar.feature.bridge.SimpleRecord;
import com.midadex.isimilar.feature.bridge.SimpleRecordBridge;
import com.midadex.isimilar.io.Directory;
import com.midadex.isimilar.io.LocalFSDirectory;
import com.midadex.isimilar.io.SerializeUtil;
import com.midadex.isimilar.similarity.DistPoint;
import com.midadex.isimilar.similarity.MetricSpace;
import com.midadex.isimilar.similarity.Point;
import com.midadex.isimilar.similarity.PointAccesser;

import java.io.File;
import java.io.IOException;
import java.util.TreeSet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.SequenceFile;

public class MetricSpaceTester {
	private MetricSpace space;

	/**
	 * Creating only when the space is absent means reopening an existing shard keeps its points;
	 * readOnly goes straight to MetricSpace.open.
	 */
	public MetricSpaceTester(String name, File localDir, boolean readOnly, Config conf) throws IOException, SimilarException {
		Directory dir = LocalFSDirectory.open(localDir);
		if (!MetricSpace.exist(name, dir)) {
			MetricSpace.create(name, dir, SimpleRecord.class, conf);
		}
		space = MetricSpace.open(name, dir, readOnly);
	}

	public void loadFromFeatFile(String path, int count) throws IOException, Exception {
		FeatBridge bridge = new SimpleRecordBridge();
		Configuration conf = new Configuration();
		conf.set("hadoop.job.ugi", "hdfsuser,supergroup");
		conf.set("fs.default.name", "hdfs://namenode.example:54321");
		FileSystem fs = FileSystem.get(conf);

		SequenceFile.Reader reader = new SequenceFile.Reader(fs, new Path(path), conf);
		FeatureKey key = new FeatureKey();
		BytesWritable data = new BytesWritable();
		ImFeature feat = null;
		int i = 0;
		try {
			// reader.next runs before the count test, so reaching count still consumes one more
			// record from the file without adding it.
			while (reader.next(key, data) && i < count) {
				// One feature instance, typed by the first key's feature type, is reused for every
				// record, so the file is expected to hold a single feature type.
				if (feat == null) {
					feat = (ImFeature) FeatureType.valueOf(key.featType()).getFeatureClass().newInstance();
				}
				// getLength bounds the read because the BytesWritable backing array can be longer
				// than the current record.
				SerializeUtil.readWritableFromByteArray(feat, data.getBytes(), data.getLength());
				space.addPoint(bridge.toPoint(key.imageId(), feat));
				i++;
			}
		} finally {
			reader.close();
		}
		System.out.println(i);
	}

	public void close() throws IOException {
		space.close();
	}

	public void randomSearh(int count) throws Exception {
		Point[] points = new Point[count];
		for (int i = 0; i < count; i++) {
			// Ids are taken as 1..count(): with count() of 1000 and a random value of 0.9995, the
			// product 999.5 truncates to 999, and adding one gives 1000.
			points[i] = space.getPoint(1 + (long) (Math.random() * space.count()));
		}

		for (int i = 0; i < count; i++) {
			long t1 = System.currentTimeMillis();
			// Asks for 10 neighbours with Double.MAX_VALUE as the radius, so no distance cutoff
			// applies.
			DistPoint[] results = space.getKnn(points[i], 10, Double.MAX_VALUE);

			System.out.println("cost " + (System.currentTimeMillis() - t1));
			for (DistPoint pair : results) {
				System.out.println(pair);
			}
			seqScan(points[i], 10);
		}
	}

	public void searchFirst() throws IOException {
		Point p = space.getPoint(1l);
		System.out.println(space.getKnn(p, 20, Double.MAX_VALUE).length);
	}

	public void seqScan(Point p, int count) throws IOException {
		// The comparator keeps entries ordered by distance, so last() is always the farthest one
		// kept.
		TreeSet<DistPoint> results = new TreeSet<DistPoint>(MetricSpace.DistPointComparator.getInstance());
		PointAccesser pointIterator = space.getAccesser();
		// currPoint fills this record in place; once a record is stored in results it must not be
		// refilled, which the swap below handles.
		Point point = new SimpleRecord();
		double maxDist = Double.MAX_VALUE;
		while (pointIterator.next()) {
			double dist = p.distance(pointIterator.currPoint(point));

			if (dist < maxDist) {
				results.add(new DistPoint(dist, point));
				// With count 10, the 11th insert evicts the farthest entry, and maxDist becomes
				// the distance of the 10th, which later points must beat.
				if (count < results.size()) {
					// reuse the evicted point's record for the next read
					point = results.pollLast().getPoint();
					maxDist = results.last().getDist();
				} else {
					// The record just added now belongs to results, so the next read needs a fresh
					// one.
					point = new SimpleRecord();
				}
			}
		}

		for (DistPoint dp : results) {
			System.out.println(dp);
		}
	}

	public static void main(String[] args) throws Exception {
		Config conf = new Config(false);
		conf.addConfigFile(new File("../conf/city_gist-index.properties"));
		MetricSpaceTester tester = null;
		// "write <path> <count>" loads that many records into the shard; any other first argument
		// runs 20 random read-only searches.
		if (args[0].equals("write")) {
			int size = Integer.parseInt(args[2]);
			tester = new MetricSpaceTester("GIST", new File("../data/shard_1"), false, conf);
			tester.loadFromFeatFile(args[1], size);
		} else {
			tester = new MetricSpaceTester("GIST", new File("../data/shard_1"), true, conf);
			tester.randomSearh(20);
		}
		System.out.println("To close...............");
		tester.close();
	}
}
