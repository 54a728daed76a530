/*
 * Wraps a query image and serializes it as its class name followed by the image's own data.
 * Rewriting runs the searcher's extractor on the image, turns the features into keys, and returns
 * a field query named after the searcher's feature type.
 */
package com.midadex.isimilar.search;

import com.midadex.isimilar.Image;
import com.midadex.isimilar.feature.ImFeature;
import com.midadex.isimilar.index.Key;
import com.midadex.isimilar.io.ClassHelper;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collection;
import java.util.List;

/**
 * A query by image. After rewrite {@link Query#rewrite(UnitSearcher)}, the
 * features extracted from the image are converted to keys of a
 * {@link FieldQuery}
 * 
 * 
 */
public class ImageQuery extends Query {
	private Image queryImage;

	public ImageQuery(Image queryImage) {
		this.queryImage = queryImage;
	}

	public ImageQuery() {
	}

	public Image getImage() {
		return queryImage;
	}

	@Override
	public void readFields(DataInput in) throws IOException {
		String className = in.readUTF();
		try {
			// The image class needs a no-argument constructor; any failure creating it is rethrown
			// unchecked before readFields.
			queryImage = (Image) ClassHelper.getClassThrow(className)
					.newInstance();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		queryImage.readFields(in);
	}

	@Override
	public void write(DataOutput out) throws IOException {
		ClassHelper.writeClassName(queryImage.getClass(), out);
		queryImage.write(out);
	}

	@Override
	public FieldQuery rewrite(UnitSearcher unitSearcher) {
		List<ImFeature> features = unitSearcher.getExtractor().extract(
				queryImage);
		Collection<Key> keys = unitSearcher.feat2Key(features);
		FieldQuery keyQuery = new FieldQuery(unitSearcher.getFeatureType()
				.name(), keys);
		return keyQuery;
	}
}
