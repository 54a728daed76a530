package com.midadex.isimilar.search;

import com.midadex.isimilar.Config;
import com.midadex.isimilar.SimilarException;
import com.midadex.isimilar.SimilarRuntime;
import com.midadex.isimilar.feature.FeaExtractor;
import com.midadex.isimilar.feature.FeatureType;
import com.midadex.isimilar.feature.ImFeature;
import com.midadex.isimilar.index.ImEnum;
import com.midadex.isimilar.index.Indexes;
import com.midadex.isimilar.index.Key;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * UnitSearcher is search based on a single field in the index.
 *
 */
public abstract class UnitSearcher extends AbstractSearcher {
	private static final Logger LOG = Logger.getLogger(UnitSearcher.class);

	/** Which field is search on. */
	private FeatureType feat;
	private FeaExtractor extractor;
	private String field;

	/**
	 * @param field
	 * @param conf configuration for the SIMILAR system. it MUST have the same attributes 
	 * as the setup of indexing. 
	 */
	protected UnitSearcher(String field, Config conf) {
		feat = Indexes.parseFeatureType(field);
		extractor = feat.newExtractor(conf);
		this.field = field;
	}
	public String field() {
		return field;
	}
	/**
	 * Transform a feature query to index query.
	 */
	public FieldQuery rewrite(Query query) throws SimilarException {
		return query.rewrite(this);
	}
	public FeaExtractor getExtractor() {
		return extractor;
	}
	public abstract Collection<Key> feat2Key(List<ImFeature> feats);
	/** 
	 * search based on query result, the final result stored in the collector.
	 * @param query
	 * @param collector
	 * @param count
	 * @throws SimilarException
	 * @throws IOException
	 */
	public void findSimilars(Query query, Collector collector, int count) 
			throws SimilarException, IOException {
		if (!(query instanceof FieldQuery))
			query = query.rewrite(this);
		else if (!((FieldQuery)query).getField().equals(feat.name()))
			throw new IllegalArgumentException("Bad query " + query);
		long t1 = System.currentTimeMillis();
		findSimilars((FieldQuery)query, collector, count);
		if (SimilarRuntime.getRuntime().isVerbose())
			System.out.println(field + " fetch cost " + (System.currentTimeMillis() - t1));
	}
	/**
	 * search based on key, the result will merged into a TopSimilars.
	 * @param query
	 * @param collector
	 * @param count
	 * @throws SimilarException
	 * @throws IOException
	 */
	protected abstract void findSimilars(
			FieldQuery query,
			Collector collector,
			int count)
	        throws SimilarException, IOException;

	public FeatureType getFeatureType() {
		return feat;
	}
	/**
	 * create a collector.
	 */
	@Override
	protected Collector getCollector()  {
		return new SimpleCollector();
	}
	private class SimpleCollector implements Collector {
		private List<ImEnum> imEnums = new LinkedList<ImEnum>();
		@Override
		public void clearup() {
			imEnums.clear();
		}
		@Override
		public void collect(String field, ImEnum imEnum) {
			if (field.equals(UnitSearcher.this.field) && imEnum != null)
				imEnums.add(imEnum);
			else if (imEnum != null)
				LOG.warn("Collector ignore a field: " + field);
		}
		@Override
		public void ready(Query query) {

		}
		@Override
		public List<ImEnum> retrieve(String field) {
			return field.equals(UnitSearcher.this.field) ? imEnums : null;
		}
		@Override
		public Map<String, List<ImEnum>> retrieveAll() {
			Map<String, List<ImEnum>> map = new HashMap<String, List<ImEnum>>(2);
			map.put(field, imEnums);
			return map;
		}

	}

	@Override
	public boolean compatibleWith(Searchable searcher) {
		if (!(searcher instanceof UnitSearcher))
			return false;
		UnitSearcher unitSearcher = (UnitSearcher) searcher;
		return unitSearcher.feat.equals(feat);
	}
	@Override
	public String toString() {

		return "UnitSearcher for " + field();
	}
}
