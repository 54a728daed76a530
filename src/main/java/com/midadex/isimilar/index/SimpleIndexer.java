/*
 * Indexes each image as a single point in a metric space named after the field. The constructor
 * creates that space in the directory if it is absent and then opens it with the flag false to add
 * points. indexFeats requires exactly one vector feature per image and adds a VectorRecord of
 * image id and vector. addIndex copies every point of the same-named space in another directory
 * into this one, and since points go straight into the space, flush and compact do nothing.
 */
package com.midadex.isimilar.index;

import com.midadex.isimilar.Config;
import com.midadex.isimilar.SimilarException;
import com.midadex.isimilar.feature.ImFeature;
import com.midadex.isimilar.feature.ImVectorFeature;
import com.midadex.isimilar.feature.bridge.SimpleRecord;
import com.midadex.isimilar.io.Directory;
import com.midadex.isimilar.similarity.MetricSpace;
import com.midadex.isimilar.similarity.PointAccesser;

import java.io.IOException;
import java.util.List;

public class SimpleIndexer extends UnitIndexer {
	private Config conf;
	private MetricSpace space;

	public SimpleIndexer(String field, Directory dir, Config conf)
			throws SimilarException, IOException {
		super(field, conf);
		this.conf = conf;
		// The field name is also the metric space name.
		String name = field;
		if (!MetricSpace.exist(name, dir)) {
			try {
				MetricSpace.create(name, dir, VectorRecord.class, this.conf);
			} catch (SimilarException e) {
				throw new IOException(new StringBuilder(
						"Create metric space failed when open index table ")
						.append(name).toString(), e);
			}
		}
		try {
			space = MetricSpace.open(name, dir, false);
		} catch (SimilarException e) {
			throw new IOException(new StringBuilder(
					"Open metric space failed when open index table ")
					.append(name).toString(), e);
		}
	}

	@Override
	public void close() throws IOException {
		this.space.close();
	}

	@Override
	protected boolean indexFeats(long imageId, List<ImFeature> feats)
			throws IOException, SimilarException {
		// Exactly one feature is accepted; one that is not an ImVectorFeature fails with
		// ClassCastException on the cast below.
		if (feats.size() != 1) {
			throw new IllegalArgumentException(
					"feature count is not 1 for SimpleIndexer");
		}
		space.addPoint(new VectorRecord(imageId, ((ImVectorFeature) feats
				.get(0)).getFeatVector()));
		// Nothing is buffered here, so no flush is ever requested.
		return false;
	}

	/**
	 * Point class registered when the space is created; its no-arg constructor gives addIndex an
	 * empty record to fill.
	 */
	public static class VectorRecord extends SimpleRecord {

		public VectorRecord(long imageId, Object vector) {
			super(imageId, vector);
		}

		public VectorRecord() {
		}
	}

	@Override
	protected void addIndex(Directory dir) throws IOException {
		MetricSpace otherSpace;
		try {
			otherSpace = MetricSpace.open(field(), dir, true);
		} catch (SimilarException e) {
			throw new IOException(new StringBuilder("Open metric space ")
					.append(field()).append(" failed").toString(), e);
		}
		PointAccesser accesser = otherSpace.getAccesser();
		// One record is reused: currPoint overwrites it on each step before addPoint.
		VectorRecord record = new VectorRecord();
		while (accesser.next()) {
			accesser.currPoint(record);
			space.addPoint(record);
		}
		accesser.close();
		otherSpace.close();
	}

	/**
	 * Any directory is accepted for merging.
	 */
	@Override
	protected boolean ckeckMerge(Directory dir) {
		return true;
	}

	@Override
	protected void flush(int seqId) throws IOException {
		
	}

	@Override
	protected void compact() throws IOException {
		
	}
}
