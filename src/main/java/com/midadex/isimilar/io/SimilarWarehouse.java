package com.midadex.isimilar.io;

import com.midadex.isimilar.Config;
import com.midadex.isimilar.Image;
import com.midadex.isimilar.SimilarException;
import com.midadex.isimilar.Tag;
import com.midadex.isimilar.TagGroup;
import com.midadex.isimilar.TaggedImage;
import com.midadex.isimilar.admin.SimilarKeeper;
import com.midadex.isimilar.admin.SimilarProfiler;
import com.midadex.isimilar.admin.WarehouseConfig;
import com.midadex.isimilar.admin.WarehouseDescriptor;
import com.midadex.isimilar.util.ImageUtil;
import com.midadex.isimilar.util.ImmutableBytes;
import com.midadex.isimilar.util.NewInstanceException;

import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * Operation interface of an image warehouse. Put images, get tags of images and
 * other useful things should be done by this class.
 */
public class SimilarWarehouse implements Closeable {
    /**
     * Ids are built as a base shifted left by SUFFIX_BITS plus a per-block suffix, so one
     * unique-ID allocation covers one block of ids.
     */
    private static final int SUFFIX_BITS = 8;
    /**
     * With 8 suffix bits this is 255. generateId hands out suffixes 0 to 254 before it allocates a
     * new base, so suffix 255 is never used.
     */
    private static final int ONCE_MAX_COUNT = (1 << SUFFIX_BITS) - 1;
    private static final Logger LOG = Logger.getLogger(SimilarWarehouse.class);
    private static StoreFactory STORE_FACTORY = null; // Will be lazy
                                                      // initialized
    private static final Map<String, Ref> WAREHOUSE_INSTANCES = new ConcurrentHashMap<String, Ref>(); // Opened
                                                                                                      // warehouse
                                                                                                      // in
                                                                                                      // this
                                                                                                      // VM
                                                                                                      // keep
                                                                                                      // a
                                                                                                      // reference
    private static class Ref {
        /**
         * Starts at 1 because the Ref is created for the open call that builds the warehouse.
         */
        private int ref = 1;
        SimilarWarehouse warehouse;

        synchronized int increaseRef() {
            return ++ref;
        }

        synchronized int decreaseRef() {
            return --ref;
        }
    }

    /**
     * Creates the factory once per VM; later callers get the same instance. Any failure, including
     * a configured class that is not a StoreFactory, is rethrown as NewInstanceException.
     */
    private static StoreFactory getStoreFactory() {
        if (STORE_FACTORY == null) {
            synchronized (SimilarWarehouse.class) {
                if (STORE_FACTORY == null) {
                    Config conf = SimilarKeeper.getInstance().getConfig();
                    ClassLoader loader = Thread.currentThread()
                            .getContextClassLoader();
                    try {
                        STORE_FACTORY = getFactoryImplClass(conf, loader)
                                .newInstance();
                        STORE_FACTORY.init(conf);
                    } catch (Exception e) {
                        throw new NewInstanceException(
                                "Create StoreFactory instance failed", e);
                    }
                    LOG.info(new StringBuilder("Open Store factory: ")
                            .append(STORE_FACTORY.getClass().getName())
                            .toString());
                }
            }
        }
        return STORE_FACTORY;
    }

    private static Class<? extends StoreFactory> getFactoryImplClass(
            Config conf, ClassLoader loader) throws ClassNotFoundException {
        // When the property is unset, the in-memory factory is used. Otherwise the class is loaded
        // and initialized through the thread's context class loader.
        String className = conf.getProperty("isimilar.io.factory.impl");
        return className == null ? MemStoreFactory.class : Class.forName(
                className, true, loader).asSubclass(StoreFactory.class);
    }

    private static final ThreadLocal<MemoryDataOutput> OUTPUT_BUFFER = new ThreadLocal<MemoryDataOutput>() {
        @Override
        protected MemoryDataOutput initialValue() {
            return new MemoryDataOutput();
        }
    };
    private static final ThreadLocal<MemoryDataInput> INPUT_BUFFER = new ThreadLocal<MemoryDataInput>() {
        @Override
        protected MemoryDataInput initialValue() {
            return new MemoryDataInput();
        }
    };
    /**
     * get() clears the map on every call, so each setTags call starts empty. The map is reused by
     * the next call on the same thread, so the database must not keep a reference to it.
     */
    private static final ThreadLocal<Map<Tag, String>> TAG_VALUES_BUFFER = new ThreadLocal<Map<Tag, String>>() {
        @Override
        public java.util.Map<Tag, String> get() {
            Map<Tag, String> tmp = super.get();
            tmp.clear();
            return tmp;
        };

        @Override
        protected java.util.Map<Tag, String> initialValue() {
            return new HashMap<Tag, String>();
        }
    };
    private final String name;
    private final RawImageStorer imageStorer;
    private final TaggedImageDatabase taggedImageDB;
    /**
     * Starting the suffix at ONCE_MAX_COUNT makes the first generateId call allocate a base before
     * any id is returned.
     */
    private long baseId = -1;
    private int idIncNum = ONCE_MAX_COUNT;
    /**
     * Counts bytes handed to the storer since the last flush, including 8 bytes per image for its
     * id.
     */
    private long unflushedBytes = 0;
    private final long flushSize;
    private final int maxTinySize;
    /**
     * Used for group membership checks in setTag and setTags. tagGroupsArray keeps the configured
     * order for reads.
     */
    private final Set<TagGroup> tagGroups = new HashSet<TagGroup>();
    private TagGroup[] tagGroupsArray;
    /**
     * Volatile so put and the shutdown hook see the closed state without taking the lock.
     */
    private volatile boolean isClosed = false;

    // All instances will be closed at VM exit
    private static final WarehouseFinalizer CLEAR_SET = new WarehouseFinalizer();
    static {
        // The hook runs WarehouseFinalizer at VM exit, so warehouses still open then are flushed
        // and closed.
        Runtime.getRuntime().addShutdownHook(CLEAR_SET);
    }

    private SimilarWarehouse(String name, RawImageStorer writerImpl,
            TaggedImageDatabase imageDB, WarehouseConfig warehouseConfig,
            Config conf) {
        this.name = name;
        this.imageStorer = writerImpl;
        this.taggedImageDB = imageDB;
        // The setting is in megabytes and is shifted into bytes. The default 4096 gives 4096 << 20
        // bytes, which is 4 GiB.
        flushSize = conf.getLong("isimilar.io.flushsize", 4096) << 20; // Default
        // 4k
        // * 1M
        maxTinySize = warehouseConfig.getTinySize();
        tagGroupsArray = warehouseConfig.getTagGroups();
        if (tagGroupsArray.length > 0) {
            for (TagGroup group : tagGroupsArray) {
                tagGroups.add(group);
            }
        } else {
            LOG.warn(new StringBuilder(
                    "No availiable tag group for warehouse ").append(name)
                    .toString());
        }
    }

    /**
     * Open an warehouse. The behavior is similar to
     * {@link #open(String, Config)}. This method will use the default similar
     * configuration as the config parameter of
     * {@link #open(String, Config)}.
     * 
     * @param name
     *            The ware house name
     * @return The warehouse instance.
     * @throws SimilarException
     *             .
     * @throws IOException
     * @see {@link #open(String, Config)}
     */
    public synchronized static SimilarWarehouse open(String name)
            throws SimilarException, IOException {
        return open(name, SimilarKeeper.getInstance().getConfig());
    }

    /**
     * Open an image warehouse with given name. If the required warehouse does
     * not exist, is disabled or is not writable, the task will fail with a
     * {@link SimilarException}. The config parameter is user specified, image
     * warehouse will be opened using this configuration.
     * 
     * @param name
     *            The warehouse name will be opened.
     * @param config
     *            The config parameter, can not be null.
     * @return The warehouse instance. If warehouse opened by this VM
     *         successfully and not closed yet, this method will return the
     *         already opened instance, and the passed config parameter will be
     *         ignored.
     * @throws SimilarException
     *             if warehouse not exists, is disabled or permission is denied
     * @throws IOException
     *             if warehouse cannot be opened
     */
    private synchronized static SimilarWarehouse open(final String name,
            Config config) throws SimilarException, IOException {
        // 2 is the write permission
        final WarehouseDescriptor descriptor = checkWarehouse(name, 2);
        // Example: warehouse "photos" with descriptor id 26 gives "photos_1a". The same name with
        // a different id is cached as a separate instance.
        final String dbName = String.format("%s_%x", name, descriptor.id());
        Ref ref = WAREHOUSE_INSTANCES.get(dbName);
        // Open a warehouse that has already opened by this VM, return the last
        // opened one
        if (ref != null) {
            // A cached instance is shared, and the config passed to this call is ignored. Every
            // open must be matched by a close.
            ref.increaseRef();
            LOG.info(String.format("Open warehouse %s using cache", name));
            return ref.warehouse;
        }
        StoreFactory storeFactory = getStoreFactory();

        // open writer implementation
        RawImageStorer imageStorer = config.getBoolean(
                "isimilar.io.storeimage", true) ? storeFactory
                .openImageStorer(dbName) : new DefaultStorer();
        // The shared instance is an anonymous subclass whose close only decrements the count. The
        // real close runs only when the last holder closes it.
        final Ref newRef = new Ref();
        SimilarWarehouse warehouse = new SimilarWarehouse(name, imageStorer,
                storeFactory.openTaggedImageDatabase(dbName,
                        descriptor.getConf()), descriptor.getConf(), config) {
            private Ref warehouse = newRef;

            @Override
            public synchronized void close() throws IOException {
                // Locks the class, like open, so a concurrent open cannot pick up an instance that
                // is being removed and closed.
                synchronized (SimilarWarehouse.class) {
                    if (warehouse.decreaseRef() <= 0) {
                        WAREHOUSE_INSTANCES.remove(dbName);
                        super.close();
                    }
                }
            }
        };
        // The Ref is linked and registered only after construction succeeds. If a store fails to
        // open, nothing is cached.
        newRef.warehouse = warehouse;
        WAREHOUSE_INSTANCES.put(dbName, newRef);
        return warehouse;
    }

    /**
     * Checks run in a fixed order: existence, then disabled state, then permission. Each failure
     * throws its own SimilarException subtype.
     */
    private static WarehouseDescriptor checkWarehouse(String name, int perms)
            throws SimilarException {
        SimilarProfiler profiler = SimilarKeeper.getInstance().getProfiler();
        WarehouseDescriptor status = profiler.warehouseDescriptor(name);
        if (status == null) {
            throw new SimilarException.WarehouseNotExistException(name);
        }
        if (profiler.isWarehouseDisable(name)) {
            throw new SimilarException.WarehouseDisabledException(name);
        }
        if (!status.checkPermission(perms)) {
            throw new SimilarException.PermissionDeniedException(
                    new StringBuilder("try to write image warehouse ").append(
                            name).toString());
        }
        return status;
    }

    public String name() {
        return name;
    }

    /**
     * Return tag groups for this warehouse, the return array is a copy
     * 
     * @return The array of available tag groups defined, may be empty, never
     *         null
     */
    public TagGroup[] getTagGroups() {
        // Returns a copy, so callers cannot change the array used for the default tag reads.
        return java.util.Arrays.copyOf(tagGroupsArray, tagGroupsArray.length);
    }

    @Override
    public synchronized void close() throws IOException {
        if (!isClosed) {
            // Skips the flush when nothing was stored since the last one.
            if (unflushedBytes > 0) {
                imageStorer.flush();
            }
            imageStorer.close();
            taggedImageDB.close();
            // Set only after both stores close. If either close throws, the warehouse stays open
            // and close can be tried again.
            isClosed = true;
            LOG.info(String.format("Close warehouse '%s'..........", name));
        }
    }

    /**
     * Puts an image with tags submits to this warehouse. The imageBytes
     * parameter must be the raw bytes of the image, can not be a partial. The
     * file should be as the input of {@link ImageUtil#getTinyImage}. Raw image
     * bytes are buffered by the storer and flushed once the unflushed size
     * exceeds the configured flush size.<br/>
     * Id generation and storing are synchronized on this warehouse.
     * 
     * @param rawBytes
     *            The whole image file content
     * @param tags
     *            Tags labeled for the image. Could be empty or null, but must
     *            not have null value or key.
     * @return The id of the newly written image
     * @throws SimilarException
     *             .
     * @throws IOException
     *             any IO failed are thrown
     */
    public long put(ImmutableBytes rawBytes, Map<Tag, String> tags)
            throws SimilarException, IOException {
        // Unlocked check on the volatile flag. A close that runs after this check is not detected
        // here.
        if (isClosed) {
            throw new SimilarException.ImageWarehouseClosedException(
                    "cannot put image into a closed warehouse");
        }
        // Thread-local buffers let the tiny-image conversion run outside the warehouse lock
        // without allocating per call.
        MemoryDataInput inBuffer = INPUT_BUFFER.get();
        MemoryDataOutput outBuffer = OUTPUT_BUFFER.get().reset();
        inBuffer.setBuffer(rawBytes.getBytes(), rawBytes.getOffset(),
                rawBytes.getLength());
        try {
            // Only IOException from the conversion is turned into ConvertImageException, and it
            // happens before any id is taken.
            ImageUtil.getTinyImage(inBuffer, outBuffer, maxTinySize);
        } catch (IOException e) {
            throw new SimilarException.ConvertImageException(e);
        }
        long id;
        // Id generation, both writes and the flush accounting stay under one lock, so ids are
        // unique and the byte count matches what the storer holds.
        synchronized (this) {
            id = generateId();
            taggedImageDB.putTaggedImage(id, new TaggedImage(outBuffer
                    .getByteArray(), tags));
            imageStorer.storeImage(id, rawBytes);
            // Example: a 1000-byte image adds 1008 (Long.SIZE / 8 = 8 bytes for the id).
            unflushedBytes += rawBytes.getLength() + Long.SIZE / 8;
            // Flushes only when the count goes past flushSize, not when it equals it.
            if (unflushedBytes > flushSize) {
                LOG.info(String.format("begin to flush warehouse '%s'......",
                        name));
                imageStorer.flush();
                unflushedBytes = 0;
            }
        }
        return id;
    }

    private long generateId() {
        // Pre-increment: after suffix 254 the next call reaches 255 and starts a new block.
        if (++idIncNum >= ONCE_MAX_COUNT) {
            // Example: unique id 3 gives base 3 << 8 = 768 and ids 768 to 1022.
            baseId = SimilarKeeper.getInstance().getUniqueID(
                    "warehouse.writerid") << SUFFIX_BITS;
            // A negative base, from a negative unique id or one whose shift overflows, stops id
            // generation.
            if (baseId < 0) {
                throw new RuntimeException("Allocate image base id failed");
            }
            idIncNum = 0;
        }
        return baseId + idIncNum;
    }

    public Image getTinyImage(long imageId) throws IOException {
        return taggedImageDB.getTiny(imageId);
    }

    /**
     * Returns a tag value of an image. This method is thread safe and can be
     * called concurrently.
     * 
     * @param imageId
     *            The id of the image, the id must be a previously generated one
     * @param tag
     *            The tag that for get, the tags should be defined in the
     *            warehouse's tag group
     * @return The value of the tag
     * @throws IOException
     *             ,the io failed
     */
    public String getTag(long imageId, Tag tag) throws IOException {
        return taggedImageDB.getTag(imageId, tag);
    }

    /**
     * Read a set of tags of the given image id. If tags is null, then read all
     * tags.
     * 
     * @param imageId
     *            The id of the image, the id must be a previously generated one
     * @param tags
     *            The tags. If not specified all tags will be returned.
     * @return The queried tags and the corresponding values as a map.
     * @throws IOException
     *             ,when failed to get tags
     */
    public Map<Tag, String> getTags(long imageId, Tag... tags)
            throws IOException {
        // Sizes the map so the requested tags fit without a resize at the default 0.75 load
        // factor; for example, 6 tags gives a capacity of 8. A null array means all tags, so a
        // small default is used.
        Map<Tag, String> results = new HashMap<Tag, String>(
                tags == null ? 10 : (int) (tags.length / 0.75f));
        taggedImageDB.getTags(imageId, results, tags);
        return results;
    }

    public Map<Tag, String> getTags(long imageId, TagGroup... tagGroups)
            throws IOException {
        Map<Tag, String> results = new HashMap<Tag, String>();
        getTags(imageId, results, tagGroups);
        return results;
    }

    public Map<Tag, String> getTags(long imageId) throws IOException {
        return getTags(imageId, tagGroupsArray);
    }

    /**
     * Read all tags of the warehouse's tag groups for the given image id.
     * 
     * @param imageId
     *            The id of the image, the id must be a previously generated one
     * @param results
     *            The result storage, can not be null, filled in with the
     *            queried tags and the corresponding values found.
     * @throws IOException
     *             when failed to get tags
     */
    public void getTags(long imageId, Map<Tag, String> results)
            throws IOException {
        getTags(imageId, results, tagGroupsArray);
    }

    /**
     * Read a set of tags of the given image id. If tags is null, then read all
     * tags.
     * 
     * @param imageId
     *            The id of the image, the id must be a previously generated one
     * @param results
     *            The result storage, filled in with the queried tags and the
     *            corresponding values found.
     * @param tags
     *            The tags. If not specified all tags will be returned.
     * @throws IOException
     *             when failed to get tags
     */
    public void getTags(long imageId, Map<Tag, String> results, Tag... tags)
            throws IOException {
        taggedImageDB.getTags(imageId, results, tags);
    }

    public void getTags(long imageId, Map<Tag, String> results,
            TagGroup... tagGroups) throws IOException {
        // A null array falls back to every tag group of this warehouse.
        if (tagGroups == null) {
            tagGroups = tagGroupsArray;
        }
        taggedImageDB.getTags(imageId, results, tagGroups);
    }

    /**
     * Set tag value for an image
     * 
     * @param imageId
     *            The id of the image, the id must be a previously generated one
     * @param tag
     *            The tag that for set, the tags should be defined in the
     *            warehouse's tag group
     * @param value
     *            The value of the tag
     * @throws IOException
     *             When failed
     */
    public void setTag(long imageId, Tag tag, String value) throws IOException {
        // Unlike setTags, a tag outside the warehouse's groups fails here instead of being
        // ignored.
        if (!tagGroups.contains(tag.group())) {
            // The tags must be queried from warehouse related groups
            throw new IllegalArgumentException(String.format(
                    "Tag Group %s is not available for warehouse %s", tag
                            .group().name(), name));
        }
        taggedImageDB.setTag(imageId, tag, value);
    }

    /**
     * Set tags value for an image. The tag group in the map keys that available
     * for the warehouse will be set, others will be ignored.
     * 
     * @param imageId
     *            The id of the image, the id must be a previously generated one
     * @param tags
     *            The tags
     * @throws IOException
     *             When failed
     */
    public void setTags(long imageId, Map<Tag, String> tags)
            throws IOException {
        Map<Tag, String> tmp = TAG_VALUES_BUFFER.get();
        for (Map.Entry<Tag, String> entry : tags.entrySet()) {
            if (tagGroups.contains(entry.getKey().group())) {
                tmp.put(entry.getKey(), entry.getValue());
            }
        }
        // Skips the database call when no entry belonged to this warehouse's groups, including an
        // empty input map.
        if (tmp.size() > 0) {
            taggedImageDB.setTags(imageId, tmp);
        }
    }

    /**
     * Get tiny image data and all tags defined in warehouse that labeled for
     * the image.
     * 
     * @param imageId
     * @return The tiny image and all tags of it
     * @throws IOException
     */
    public TaggedImage getTaggedTiny(long imageId) throws IOException {
        return getTaggedTiny(imageId, tagGroupsArray);
    }

    /**
     * Get tiny image data and all tags specified in tag groups.
     * 
     * @param imageId
     * @return The tiny image and specified tags of it
     * @throws IOException
     */
    public TaggedImage getTaggedTiny(long imageId, TagGroup... tagGroups)
            throws IOException {
        return taggedImageDB.getTaggedTiny(imageId, tagGroups);
    }

    /**
     * Get tiny image data and specified tags labeled for the image
     * 
     * @param imageId
     * @return The tiny image and specified tags of it
     * @throws IOException
     */
    public TaggedImage getTaggedTiny(long imageId, Tag... tags)
            throws IOException {
        return taggedImageDB.getTaggedTiny(imageId, tags);
    }

    /**
     * No-opts
     * <p>
     * Default implement of raw image storer interface.This implement does not
     * do anything
     * </p>
     */
    static class DefaultStorer implements RawImageStorer {

        @Override
        public void close() throws IOException {
            // no-opts
        }

        @Override
        public void flush() throws IOException {
            // no-opts
        }

        @Override
        public void storeImage(long imageId, ImmutableBytes rawBytes)
                throws IOException {
            // no-opts
        }
    }

    /**
     * Construct an image scanner that scans all tagGroups and images of the
     * warehouse. The default scan tiny is true.
     * 
     * @return A scanner iterates all record of the warehouse
     * @throws IOException
     *             when initialize failed
     */
    public ImageScanner getSacnner() throws IOException {
        // Scans tiny images together with all tag groups of the warehouse.
        return getSacnner(true, tagGroupsArray);
    }

    public ImageScanner getSacnner(boolean tinyImage, TagGroup... groups)
            throws IOException {
        // At least one of tiny images or tag groups must be requested.
        if (!tinyImage && groups == null) {
            throw new IllegalArgumentException("Nothing to scan");
        }
        if (groups == null) {
            // The database is never passed a null group array.
            groups = new TagGroup[0];
        }
        return taggedImageDB.getSacnner(tinyImage, groups);
    }

    /**
     * When VM exits, close opened warehouses
     */
    private static class WarehouseFinalizer extends Thread {
        @Override
        public void run() {
            for (Map.Entry<String, Ref> e : WAREHOUSE_INSTANCES.entrySet()) {
                Ref ref = e.getValue();
                try {
                    // Each close call decrements the shared count by one, so the loop keeps
                    // calling until the real close runs. If close throws, the loop ends for that
                    // warehouse and the next one is tried.
                    while (!ref.warehouse.isClosed) {
                        ref.warehouse.close();
                    }
                } catch (IOException e1) {
                    LOG.warn(
                            new StringBuilder("Shutdown image house ").append(
                                    ref.warehouse.name).append(
                                    " failed when doing clear up").toString(),
                            e1);
                }
            }
            // The factory is closed only after all warehouses, and only if one was ever created.
            if (STORE_FACTORY != null) {
                try {
                    STORE_FACTORY.close();
                } catch (SimilarException e) {
                    LOG.warn("Close STORE_FACTORY failed when exit", e);
                }
            }
        }
    }
}
