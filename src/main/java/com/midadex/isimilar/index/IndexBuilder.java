/*
 * Builds an image similarity index in a directory by passing each image's features to one unit
 * indexer per indexed field, which buffer them in memory until a flush writes them out under a
 * shared sequence id. open either reopens an existing index, after checking it belongs to the same
 * warehouse, or clears the directory and creates a new one; the constructor then opens the unit
 * indexers and keeps one extractor per feature type. index extracts features from an image and
 * hands them to indexFeats, and addIndex merges another directory's index into this one. A
 * read-write lock lets indexing and merging run together while a flush holds it alone. close
 * flushes, compacts, closes the unit indexers and writes the metadata, after which index,
 * indexFeats and addIndex throw.
 */
package com.midadex.isimilar.index;

import com.midadex.isimilar.Config;
import com.midadex.isimilar.Image;
import com.midadex.isimilar.SimilarException;
import com.midadex.isimilar.feature.FeaExtractor;
import com.midadex.isimilar.feature.FeatureType;
import com.midadex.isimilar.feature.ImFeature;
import com.midadex.isimilar.index.Indexes.IndexMeta;
import com.midadex.isimilar.io.Directory;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;

/**
 * Builder of a index
 */
public class IndexBuilder implements ImageIndexer {

    private static final Logger LOG = Logger.getLogger(IndexBuilder.class);

    /**
     * One unit indexer per indexed field; every flush and compaction is applied to all of them
     * with the same sequence id.
     */
    private final UnitIndexer[] indexers;
    /**
     * One extractor per distinct feature type, so a type shared by several unit indexers is
     * extracted only once per image.
     */
    private final FeaExtractor[] extractors;
    private final IndexMeta indexMeta;

    /**
     * Set by close and tested by checkState before any indexing or merge work starts.
     */
    private volatile boolean isClosed = false;
    /**
     * Images indexed since the last flush; doFlush skips writing when it is zero.
     */
    private volatile int imageInBuffer = 0;
    /**
     * indexFeats and addIndex take the read lock, and doFlush takes the write lock, so no unit
     * indexer receives features or merged data while its buffer is being flushed.
     */
    private final ReadWriteLock flushLock = new ReentrantReadWriteLock();

    private final Directory dir;
    private final Config conf;

    IndexBuilder(IndexMeta indexMeta, Directory dir, Config conf)
            throws SimilarException, IOException {
        this.indexers = Indexes.openUnitIndexers(indexMeta, dir);
        this.extractors = getExtractors(indexers);
        this.indexMeta = indexMeta;
        this.dir = dir;
        this.conf = conf;
        LOG.info("open index builder success in dir " + dir.toString());
        LOG.info("Index info " + indexMeta.toString());
    }

    private FeaExtractor[] getExtractors(UnitIndexer[] indexers) {
        // Capacity is sized so the map never rehashes: for 3 indexers it is (int)(3 / 0.75) + 1 =
        // 5.
        Map<FeatureType, FeaExtractor> extractors = new HashMap<FeatureType, FeaExtractor>(
                (int) (indexers.length / 0.75F) + 1);
        for (UnitIndexer unitIndexer : indexers) {
            // The first unit indexer seen for a feature type supplies its extractor; later
            // indexers of the same type do not replace it.
            if (!extractors.containsKey(unitIndexer.getFeatureType())) {
                extractors.put(unitIndexer.getFeatureType(),
                        unitIndexer.getExtractor());
            }
        }
        return extractors.values().toArray(
                new FeaExtractor[extractors.size()]);
    }

    /**
     * The warehouse config is loaded in both branches; with overwrite false an existing index must
     * carry the same warehouse name, otherwise the directory is emptied and a fresh index with new
     * metadata is created.
     */
    public static IndexBuilder open(String warehouseName, Directory dir,
                                    boolean overwrite) throws SimilarException, IOException {
        Config conf = Indexes.getIndexConfig(warehouseName);
        IndexMeta metadata = null;
        if (!overwrite && Indexes.indexExist(dir)) {
            metadata = Indexes.readIndexMeta(dir);
            if (!metadata.getWarehouseName().equals(warehouseName)) {
                throw new SimilarException("warehouse mismatch ");
            }
        } else {
            dir.clear();
            metadata = Indexes.createIndex(warehouseName, dir, conf);
        }
        return new IndexBuilder(metadata, dir, conf);
    }

    public Config getConfig() {
        return this.conf;
    }

    /**
     * A unit indexer whose feature type has no entry in feats gets nothing for this image, but the
     * image still counts toward imageInBuffer.
     */
    public void indexFeats(long imageId, Map<FeatureType, List<ImFeature>> feats)
            throws SimilarException, IOException {
        checkState();
        Lock lock = flushLock.readLock();
        lock.lock();
        boolean needFlush = false;
        try {
            for (UnitIndexer indexer : this.indexers) {
                List<ImFeature> feat = feats.get(indexer.getFeatureType());
                if (feat != null) {
                    // A true result means this unit indexer wants a flush; the flush runs only
                    // after the read lock is released, because a ReentrantReadWriteLock read
                    // holder that then asks for the write lock blocks forever.
                    if (indexer.indexFeats(imageId, feat)) {
                        needFlush = true;
                    }
                }
            }
            ++imageInBuffer;
        } finally {
            lock.unlock();
        }
        if (needFlush) {
            doFlush();
        }
    }

    /**
     * Taking the write lock waits for all running indexFeats and addIndex calls to finish. When
     * several threads ask for a flush at once, the first one writes and resets the count, and the
     * rest find zero and return.
     */
    private void doFlush() throws IOException {
        Lock lock = flushLock.writeLock();
        lock.lock();
        if (imageInBuffer == 0) { // no image no need flush
            lock.unlock();
            return;
        }
        // One sequence id is drawn from the metadata per flush and passed to every unit indexer.
        final int seqId = indexMeta.increaseSeqId();
        LOG.info(new StringBuilder()
                .append("Ready to flush index, seqId=").append(seqId)
                .append(" in memory image count = ").append(imageInBuffer)
                .toString());
        try {
            for (UnitIndexer indexer : indexers) {
                indexer.flush(seqId);
            }
            // If a unit flush throws, the count is not reset, and the finally block still releases
            // the write lock.
            imageInBuffer = 0;
        } finally {
            lock.unlock();
        }
        LOG.info("Flush index success, seqId=" + seqId);
    }

    private void checkState() throws SimilarException {
        if (isClosed) {
            throw new SimilarException("IndexBuilder is closed");
        }
    }

    @Override
    public void close() throws IOException {
        // Set before flushing so that calls checking state from now on are rejected.
        isClosed = true;
        doFlush();
        // Compaction runs after the final flush so that the files written by it are merged too.
        doCompact();
        for (int i = 0; i < indexers.length; i++) {
            indexers[i].close();
            if (LOG.isInfoEnabled()) {
                LOG.info("Close unit index for field " + indexers[i].field());
            }
        }
        // Written last, so the stored metadata includes the sequence ids consumed by the flushes
        // above.
        Indexes.writeIndexMeta(indexMeta, dir);
        LOG.info("Index builder closed");
    }

    private void doCompact() throws IOException {
        LOG.info("Begin to Compact index in dir " + dir);
        for (UnitIndexer indexer : indexers) {
            indexer.compact();
        }
        LOG.info("Compact return success in dir " + dir);
    }

    /**
     * Returns the builder's own array, so changes to its slots affect this builder.
     */
    public UnitIndexer[] getSubIndexers() {
        return this.indexers;
    }

    @Override
    public void index(long imageId, Image image) throws SimilarException,
            IOException {
        checkState();
        Map<FeatureType, List<ImFeature>> feats = new HashMap<FeatureType, List<ImFeature>>(
                (int) (extractors.length / 0.75F) + 1);
        for (FeaExtractor extractor : extractors) {
            // Every extractor runs on the image, and its feature list is stored under its feature
            // type.
            feats.put(extractor.getFeatureType(), extractor.extract(image));
        }
        indexFeats(imageId, feats);
    }

    /**
     * All checks (equal metadata, then checkMerge for each unit indexer) run before any data is
     * merged, so a failed check throws before any unit indexer's addIndex is called. The merge
     * holds the read lock, so it can overlap indexing but not a flush.
     */
    public void addIndex(Directory dir) throws SimilarException, IOException {
        checkState();
        IndexMeta otherMeta = Indexes.readIndexMeta(dir);
        if (!this.indexMeta.equals(otherMeta)) { // should check the index for
            // each part is same, means
            // same parameter and same
            // data?
            throw new SimilarException("Index meta mismatch in dir " + dir);
        }
        for (UnitIndexer unitIndexer : indexers) {
            if (!unitIndexer.ckeckMerge(dir)) {
                throw new SimilarException("Check merge failed for feature "
                        + unitIndexer.field() + " in dir " + dir);
            }
        }
        LOG.info("To add index in dir " + dir);
        Lock lock = flushLock.readLock();
        lock.lock();
        try {
            for (UnitIndexer unitIndexer : indexers) {
                unitIndexer.addIndex(dir);
            }
        } finally {
            lock.unlock();
        }
        LOG.info(new StringBuilder()
                .append("Add index successfully, src=").append(dir)
                .append(", dest=").append(this.dir).toString());
    }
}
