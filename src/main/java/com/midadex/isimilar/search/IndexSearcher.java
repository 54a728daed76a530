/*
 * Searches an index directory by running one sub-search per weighted feature field and merging the
 * per-field results into one weighted ranking. open reads the index metadata, checks the warehouse
 * name and builds the unit searchers. The inherited findSimilars template then gets a
 * MultiFieldCollector, fills it through this class's findSimilars, and hands it to a
 * SimpleWeightMeasure that adds up each image's per-field similarity times that field's weight.
 * Sub-searches run either in sequence or on a daemon thread pool shared by every instance.
 */
package com.midadex.isimilar.search;

import com.midadex.isimilar.Config;
import com.midadex.isimilar.SimilarException;
import com.midadex.isimilar.SimilarRuntime;
import com.midadex.isimilar.feature.FeatureType;
import com.midadex.isimilar.index.ImEnum;
import com.midadex.isimilar.index.Indexes;
import com.midadex.isimilar.io.Directory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * Search engine implement to find the similar image through the given index
 * image directory.
 * <p>
 * <strong>NOTE:</strong> This class is thread safe.
 * 
 */
public class IndexSearcher extends AbstractSearcher {
	private static final Logger LOG = Logger.getLogger(IndexSearcher.class);
	/** 指定搜索时的各字段类型所占的权重 */
	private static final String WEIGHT = "isimilar.index.field.weight";
	/** 指定搜索时是否启用多线程 */
	private static final String MULTI_THREAD = "isimilar.index.searcher.multithread";
	/** 线程池, 只被初始化一次 */
	private static ExecutorService sharedThreadPool = null;
	/** 由每一种{@link UnitSearcher}子逻辑搜索器组成 */
	private final UnitSearcher[] unitSearchers;
	/** 如果该搜索器由多个线程并发执行, 则该值不为空, 否则为null */
	private final ExecutorService threadPool;
	/** 索引所属的仓库名 */
	private final String warehouse;
	/**
	 * Only read in the constructor, for the weight string and the multithread flag.
	 */
	private Config conf;
	/** 各字段类型在搜索时所占比例 */
	private Map<String, Float> fieldWeight;
	/** 目录, 由此打开 {@link UnitSearcher} */
	private final Directory dir;
	/** 真正参与搜索的 {@link UnitSearcher}, 由其以权重的方式决定各自搜索结果在总和里的比重 */
	private UnitSearcher[] inuesUnitSearchers;

	/**
	 * Lazily creates one cached pool for all instances; synchronized so concurrent constructors
	 * cannot create two pools.
	 */
	private static synchronized ExecutorService getThreadPool() {
		if (sharedThreadPool == null) {
			sharedThreadPool = Executors
					.newCachedThreadPool(new ThreadFactory() {
						private AtomicInteger maxThreadId = new AtomicInteger();

						@Override
						public Thread newThread(Runnable r) {
							Thread t = new Thread(r);
							// Daemon threads keep idle pooled threads from holding the JVM open at
							// exit.
							t.setDaemon(true);
							t.setName(new StringBuilder(
									"Index Search Thread ").append(
									maxThreadId.incrementAndGet()).toString());
							return t;
						}
					});
		}
		return sharedThreadPool;
	}

	private IndexSearcher(String warehouse, Indexes.IndexMeta meta, Directory dir,
			Config conf) throws SimilarException, IOException {
		this.warehouse = warehouse;
		this.conf = conf;
		// The pool choice below counts all opened unit searchers, not just the in-use ones.
		this.unitSearchers = Indexes.openUnitSearchers(meta, dir);
		this.fieldWeight = getFieldWeight(this.conf.getProperty(WEIGHT));
		// When the weight map has as many entries as there are unit searchers, every searcher is
		// used without checking field names; otherwise getInuse filters by field.
		this.inuesUnitSearchers = fieldWeight.size() == unitSearchers.length ? unitSearchers
				: getInuse();
		if (unitSearchers.length > 1)
			if (this.conf.getBoolean(MULTI_THREAD, true)) {
				// Multithreading is on unless the config sets the flag to false, and
				// useMultithread must be called before open for it to apply.
				this.threadPool = getThreadPool();
			} else {
				this.threadPool = null;
			}
		else {
			this.threadPool = null;
		}
		this.dir = dir;
		LOG.info(String.format(
				"Field weight: %s, in use unit searcher count %d", fieldWeight,
				inuesUnitSearchers.length));
	}

	/**
	 * @return 通过在 {@link #fieldWeight} 里定义为不为0的字段类型筛选处理之后的 {@link UnitSearcher}
	 */
	private UnitSearcher[] getInuse() {
		// The array is sized by the number of weighted fields and filled in unit searcher order.
		UnitSearcher[] inuse = new UnitSearcher[fieldWeight.size()];
		int i = 0;
		for (UnitSearcher unitSearcher : unitSearchers) {
			if (fieldWeight.containsKey(unitSearcher.field())) {
				inuse[i++] = unitSearcher;
			}
		}
		return inuse;
	}

	/** "LSH-20,ASC-30,WSHSF-50" */
	private static Map<String, Float> getFieldWeight(String weightStr) {
		HashMap<String, Float> weight = new HashMap<String, Float>();
		String[] tmpStr = weightStr.split(",");
		String[] fields = new String[tmpStr.length];
		int[] weights = new int[tmpStr.length];
		int sum = 0;
		for (int i = 0; i < tmpStr.length; i++) {
			// Each entry is split on "-", taking the field name from the first part and an integer
			// weight from the second.
			String[] s = tmpStr[i].split("-");
			fields[i] = s[0];
			weights[i] = Integer.parseInt(s[1]);
			sum += weights[i];
		}
		for (int i = 0; i < weights.length; i++) {
			// Zero-weight fields are left out of the map, so "A-0,B-50,C-50" yields only B 0.5 and
			// C 0.5, and A's searcher is not used.
			if (weights[i] != 0) {
				weight.put(fields[i], (weights[i] / (float) sum));
			}
		}
		return weight;
	}

	@Override
	public String toString() {
		return new StringBuilder("IndexSearcher on dir ").append(dir)
				.toString();
	}

	public static IndexSearcher open(String warehouseName, Directory dir)
			throws SimilarException, IOException {
		Indexes.IndexMeta meta = Indexes.readIndexMeta(dir);
		// Fails with SimilarException before any unit searcher is opened when the directory
		// belongs to another warehouse.
		if (!meta.getWarehouseName().equals(warehouseName)) {
			throw new SimilarException(String.format(
					"Warehouse mismatch, excepted %s got %s", warehouseName,
					meta.getWarehouseName()));
		}
		return new IndexSearcher(warehouseName, meta, dir,
				Indexes.getIndexConfig(warehouseName));
	}

	public String getWarehouse() {
		return warehouse;
	}

	public static void useMultithread(Config conf, boolean multithread) {
		conf.setProperty(MULTI_THREAD, String.valueOf(multithread));
	}

	@Override
	public void findSimilars(final Query query, Collector collector,
			final int count) throws SimilarException, IOException {
		// With a single sub-searcher the merge step is skipped, so it is asked for 2.5 times as
		// many results; for count 10 that is 25.
		final UnitSearcher[] subSearchers = inuesUnitSearchers;
		/*
		 * 只有一个子逻辑搜索器时, 将其输出数目放大2.5倍
		 */
		final int unitCount = subSearchers.length > 1 ? count
				: (int) (count * 2.5f);
		final boolean verbose = SimilarRuntime.getRuntime().isVerbose();
		// Without a pool each unit searcher runs in turn on the calling thread, and its result is
		// collected under its field name.
		if (threadPool == null) {
			for (final UnitSearcher searcher : subSearchers) {
				long t1 = System.currentTimeMillis();
				TopSimilars result = searcher.findSimilars(query, unitCount);
				if(verbose){
					System.out.println(searcher + " cost " + (System.currentTimeMillis() - t1));
				}
				collector.collect(searcher.field(), new TopSimilarsEnum(result));
			}
		} else {
			/*
			 * 以线程池执行各个查询请求
			 */
			List<Callable<FieldTopSimilars>> tasks = new ArrayList<Callable<FieldTopSimilars>>(
					subSearchers.length);
			for (final UnitSearcher searcher : subSearchers) {
				tasks.add(new Callable<FieldTopSimilars>() {
					@Override
					public FieldTopSimilars call() throws Exception {
						long t1 = System.currentTimeMillis();
						TopSimilars result = searcher
								.findSimilars(query, unitCount);
						if(verbose){
							System.out.println(searcher + " cost " + (System.currentTimeMillis() - t1));
						}
						return new FieldTopSimilars(searcher.field(), result);
					}
				});
			}
			List<Future<FieldTopSimilars>> result = null;
			try {
				// invokeAll blocks until every task has finished or failed.
				result = threadPool.invokeAll(tasks);
			} catch (InterruptedException e) {
				LOG.warn("Search thread interrupted", e);
				// On interrupt nothing is collected, so the measure sees no fields.
				return;
			}
			for (Future<FieldTopSimilars> future : result) {
				try {
					FieldTopSimilars pair = future.get();
					// Futures are read in task order; a failed sub-search is logged and its field
					// is simply absent from the collector.
					collector.collect(pair.field, pair.similars.iterator());
				} catch (Exception e) {
					LOG.warn("Get feature search result failed", e);
				}
			}
		}
	}

	@Override
	public void close() throws IOException {
		// Closes all opened unit searchers, including those excluded by a zero weight.
		for (Searchable searcher : unitSearchers) {
			searcher.close();
		}
	}

	/** 并发处理搜索的中间结果 */
	private class FieldTopSimilars {
		final String field;
		final TopSimilars similars;

		FieldTopSimilars(String field, TopSimilars similars) {
			this.field = field;
			this.similars = similars;
		}
	}

	/**
	 * Holds exactly one ImEnum per field; the map it returns from retrieveAll is the live one that
	 * clearup empties after topSimilars has run.
	 */
	private class MultiFieldCollector implements Collector {
		private Map<String, List<ImEnum>> rawResults = new HashMap<String, List<ImEnum>>();

		@Override
		public void ready(Query query) {
			// do nothing
		}

		@Override
		public void collect(String field, ImEnum imEnum) {
			// Collecting the same field twice in one search is treated as an error.
			if (rawResults.put(field, Arrays.asList(imEnum)) != null) {
				throw new RuntimeException(
						"Field raw results has been collected: " + field);
			}
		}

		@Override
		public void clearup() {
			rawResults.clear();
		}

		@Override
		public List<ImEnum> retrieve(String key) {
			return rawResults.get(key);
		}

		@Override
		public Map<String, List<ImEnum>> retrieveAll() {
			return rawResults;
		}
	}

	@Override
	public Query rewrite(Query query) throws SimilarException {
		// An already rewritten multi-field query is returned unchanged, so rewriting twice does
		// not nest queries.
		if (query instanceof MultiFieldQuery) {
			return query;
		}
		UnitSearcher[] subSearchers = inuesUnitSearchers;
		MultiFieldQuery mulitKeyQuery = new MultiFieldQuery(subSearchers.length);
		// Sub-queries are added in the same order as the in-use unit searchers.
		for (int i = 0; i < subSearchers.length; ++i) {
			mulitKeyQuery.addQuery(query.rewrite(subSearchers[i]));
		}
		return mulitKeyQuery;
	}

	@Override
	public boolean compatibleWith(Searchable searcher) {
		if (!(searcher instanceof IndexSearcher))
			return false;
		IndexSearcher indexSearcher = (IndexSearcher) searcher;
		if (warehouse.equals(indexSearcher.warehouse)
				&& checkUnitSearcher(indexSearcher)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Requires equal searcher counts and, for each feature type here, a compatible searcher of the
	 * same type in the other instance.
	 */
	private boolean checkUnitSearcher(IndexSearcher indexSearcher) {
		if (unitSearchers.length != indexSearcher.unitSearchers.length)
			return false;
		Map<FeatureType, UnitSearcher> unitSearcherSet1 = toMap(unitSearchers);
		Map<FeatureType, UnitSearcher> unitSearcherSet2 = toMap(indexSearcher.unitSearchers);
		Iterator<Map.Entry<FeatureType, UnitSearcher>> iterator = unitSearcherSet1
				.entrySet().iterator();
		Map.Entry<FeatureType, UnitSearcher> pair;
		while (iterator.hasNext()) {
			pair = iterator.next();
			UnitSearcher toCheck = unitSearcherSet2.get(pair.getKey());
			if (toCheck == null || !toCheck.compatibleWith(pair.getValue())) {
				return false;
			}
		}
		return true;
	}

	private Map<FeatureType, UnitSearcher> toMap(UnitSearcher[] unitSearchers) {
		Map<FeatureType, UnitSearcher> results = new HashMap<FeatureType, UnitSearcher>();
		for (UnitSearcher unitSearcher : unitSearchers) {
			// A repeated feature type keeps only the last searcher.
			results.put(unitSearcher.getFeatureType(), unitSearcher);
		}
		return results;
	}

	private class SimpleWeightMeasure implements SimilarityMeasure {
		private Map<String, List<ImEnum>> rawResults;

		@Override
		public void set(Query query, Collector collector) {
			this.rawResults = collector.retrieveAll();
		}

		@Override
		public TopSimilars topSimilars(int count) {
			// A little optimize
			if (rawResults.size() == 1) {
				List<ImEnum> imEnums = rawResults.entrySet().iterator().next()
						.getValue();
				return ((TopSimilarsEnum) imEnums.get(0)).similars;
			}
			int totalCount = 0;
			Map<Long, SimilarImage> results = new HashMap<Long, SimilarImage>();
			for (Map.Entry<String, List<ImEnum>> entry : rawResults.entrySet()) {
				// Fields without a weight are skipped.
				Float weight = fieldWeight.get(entry.getKey());
				if (weight == null) {
					LOG.warn("skip field " + entry.getKey());
					continue;
				}
				TopSimilarsEnum imEnum = (TopSimilarsEnum) entry.getValue()
						.get(0);
				// The reported total is the largest totalHits among the fields, not their sum.
				if (totalCount < imEnum.similars.totalHits())
					totalCount = imEnum.similars.totalHits();
				while (imEnum.next()) {
					Long imageId = imEnum.id();
					SimilarImage simImage = results.get(imageId);
					if (simImage == null) {
						simImage = imEnum.getSimilarImage();
						// An image's score is the sum over fields of similarity times weight; with
						// weights 0.2 and 0.5, similarities 0.9 and 0.6 give 0.18 + 0.30 = 0.48,
						// and a field that did not return the image adds nothing.
						simImage.similarity = imEnum.similarity() * weight;
						results.put(imageId, simImage);
					} else {
						simImage.similarity += (imEnum.similarity() * weight);
					}
				}
			}
			SimilarImage[] tmp = new SimilarImage[results.size()];
			int i = 0;
			for (SimilarImage similarImage : results.values()) {
				tmp[i++] = similarImage;
			}
			// Ordering comes from SimilarImage's own compareTo; the sorted array is then cut to at
			// most count entries.
			Arrays.sort(tmp);
			int size = Math.min(count, tmp.length);
			return new TopSimilars(totalCount,
					size == tmp.length ? tmp : Arrays.copyOf(tmp, size));
		}

	}

	@Override
	protected Collector getCollector() {
		// A new collector and a new measure are created for each search, so concurrent searches
		// share no per-search state.
		return new MultiFieldCollector();
	}

	@Override
	protected SimilarityMeasure getSimilarityMeasure() {
		return new SimpleWeightMeasure();
	}
}
