/*
 * Runs several feature extractors on the same image at once and joins their outputs into one list.
 * init must run before extract: it reads a comma-separated list of feature names, builds and
 * initializes one extractor per distinct type, and creates a fixed pool of daemon threads. extract
 * submits one task per extractor, then combineResults waits on every task in turn and concatenates
 * the lists, skipping any task that failed.
 */
package com.midadex.isimilar.feature;

import com.midadex.isimilar.Config;
import com.midadex.isimilar.Image;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

public class ParallelMultiExtractor implements FeaExtractor {

    /**
     * Config key holding comma-separated feature names, for example "sift, hog"; names are trimmed
     * and upper-cased before lookup.
     */
    public static final String MULTI_EXTRACTOR_PROP = "isimilar.feature.multi.extractors";

    /**
     * Config key for the number of pool threads; when absent, init uses the smaller of the
     * processor count and the number of extractors.
     */
    public static final String THREAD_POOL_SIZE_PROP = "isimilar.feature.multi.threads";

    private FeaExtractor[] extractors;

    private ExecutorService threadPool;

    @Override
    public List<ImFeature> extract(final Image image) {
        @SuppressWarnings("unchecked")
        Future<List<ImFeature>>[] results = new Future[extractors.length];
        for (int i = 0; i < results.length; i++) {
            // Copies the loop index into a final local because the anonymous Callable cannot
            // capture the changing loop variable.
            final int pos = i;
            results[pos] = threadPool.submit(new Callable<List<ImFeature>>() {

                @Override
                public List<ImFeature> call() throws Exception {
                    return extractors[pos].extract(image);
                }
            });
        }
        // Returns only after every submitted task has finished or failed.
        return combineResults(results);
    }

    private List<ImFeature> combineResults(Future<List<ImFeature>>[] results) {
        int size = 0;
        for (int i = 0; i < results.length; i++) {
            try {
                // The first pass only sizes the list; get blocks until the task ends, and an
                // extractor that threw is ignored here and again in the second pass.
                size += results[i].get().size();
            }
            catch (Exception e) {
            }
        }
        ArrayList<ImFeature> result = new ArrayList<ImFeature>(size);
        for (int i = 0; i < results.length; i++) {
            try {
                // Every future is already done by now, so this get returns at once; lists are
                // joined in extractor order.
                result.addAll(results[i].get());
            }
            catch (Exception e) {
            }
        }
        return result;
    }

    @Override
    public FeatureType getFeatureType() {
        // A combined extractor has no single feature type, so this returns null and callers must
        // allow for that.
        return null;
    }

    @Override
    public void init(Config conf) {
        String str = conf.getProperty(MULTI_EXTRACTOR_PROP);
        FeatureType[] feats = getExtractor(str);
        // A missing or empty property, or one whose names all fail to resolve, leaves no feature
        // and stops initialization.
        if (feats.length == 0) {
            throw new IllegalArgumentException("No available feature in the input string:" + str);
        }
        extractors = new FeaExtractor[feats.length];
        for (int j = 0; j < extractors.length; j++) {
            // Each extractor is created from its feature type and initialized with the same
            // configuration before it is stored.
            final FeaExtractor extractor = feats[j].newExtractor(conf);
            extractor.init(conf);
            extractors[j] = extractor;
        }

        // With 8 processors and 3 features the default is 3 threads, so no thread sits idle.
        final int defaultSize = Math.min(Runtime.getRuntime().availableProcessors(), feats.length);
        int poolSize = conf.getInt(THREAD_POOL_SIZE_PROP, defaultSize);
        System.out.printf("Thread pool size %d\n", poolSize);
        threadPool = Executors.newFixedThreadPool(poolSize, new ThreadFactory() {

            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r);
                // Daemon threads do not keep the JVM running once other threads end.
                t.setDaemon(true);
                return t;
            }
        });
    }

    private static FeatureType[] getExtractor(String algsStr) {
        if (algsStr == null || algsStr.equals("")) {
            return new FeatureType[0];
        }
        // A set drops repeated names for the same FeatureType, so each type gets at most one
        // extractor; its iteration order, not the configured order, fixes the output order.
        Set<FeatureType> algs = new HashSet<FeatureType>();
        for (String alg: algsStr.split(",")) {
            FeatureType extAlogrithm = FeatureType.valueOf(alg.trim().toUpperCase());
            // Names that resolve to null are skipped rather than failing the whole list.
            if (extAlogrithm != null) {
                algs.add(extAlogrithm);
            }
        }
        return algs.toArray(new FeatureType[algs.size()]);
    }

}
