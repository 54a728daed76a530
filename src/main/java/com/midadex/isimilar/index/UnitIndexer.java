/*
 * Base for per-field image indexers: the field name determines the feature type, which supplies
 * the extractor. index extracts an image's features and passes them to the subclass's indexFeats;
 * when that returns true, flush is called with the next sequence number. Subclasses supply merging
 * (ckeckMerge, addIndex), flushing and compaction.
 */
package com.midadex.isimilar.index;

import com.midadex.isimilar.Config;
import com.midadex.isimilar.Image;
import com.midadex.isimilar.SimilarException;
import com.midadex.isimilar.feature.FeaExtractor;
import com.midadex.isimilar.feature.FeatureType;
import com.midadex.isimilar.feature.ImFeature;
import com.midadex.isimilar.io.Directory;

import java.io.IOException;
import java.util.List;

public abstract class UnitIndexer implements ImageIndexer {
	private final FeatureType feat;
	private final FeaExtractor extractor;
	/**
	 * Incremented after each flush, so flushes receive 0, 1, 2 and so on.
	 */
	private int seqId = 0;
	private final String field;

	protected UnitIndexer(String field, Config conf) {
		this.feat = Indexes.parseFeatureType(field);
		this.extractor = feat.newExtractor(conf);
		this.field = field;
	}

	public String field() {
		return this.field;
	}

	@Override
	public final void index(long imageId, Image image) throws SimilarException,
			IOException {
		List<ImFeature> feats = extractor.extract(image);
		// An extraction that is null or empty is an error rather than an image with nothing to
		// index.
		if (feats == null || feats.size() == 0) {
			throw new SimilarException("Extract feature for image failed");
		}
		// A true result means the subclass wants its buffered data written out.
		boolean needFulsh = indexFeats(imageId, feats);
		if (needFulsh)
			flush(seqId++);
	}

	protected abstract boolean indexFeats(long imageId, List<ImFeature> feats)
			throws IOException, SimilarException;

	public FeatureType getFeatureType() {
		return this.feat;
	}

	public FeaExtractor getExtractor() {
		return this.extractor;
	}
	
	protected abstract void addIndex(Directory dir) throws IOException;
	
	protected abstract boolean ckeckMerge(Directory dir);
	
	protected abstract void flush(int seqId) throws IOException;
	
	protected abstract void compact() throws IOException;
}
