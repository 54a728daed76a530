/*
 * Manages a named, file-backed metric space that stores points and answers k-nearest-neighbour
 * queries. The space's state lives in a "<name>.meta" file (magic number, version, then
 * SpaceMeta), a "<name>.points" file read and written through PointStorer, and index files handled
 * by LSHKnnManager. create writes the metadata and calls LSHKnnManager.onCreate; open checks the
 * metadata and builds the storer and KNN manager. A writable open renames the meta file to "_bak"
 * until close, which writes fresh metadata and deletes the backup. Point ids come from a counter
 * seeded with the stored maxId and are saved back on close.
 */
package com.midadex.isimilar.similarity;

import com.midadex.isimilar.Config;
import com.midadex.isimilar.SimilarException;
import com.midadex.isimilar.io.ClassHelper;
import com.midadex.isimilar.io.Directory;
import com.midadex.isimilar.io.kv.SortedKVConfig;
import com.midadex.isimilar.similarity.lsh.LSHKnnManager;
import com.midadex.isimilar.util.BytesUtil;
import com.midadex.isimilar.util.CloseableFinalizer;

import java.io.Closeable;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.io.Writable;

public class MetricSpace implements Closeable {
    // 按距离比较DistPoint
    public static class DistPointComparator implements
            Comparator<DistPoint> {
        private static final DistPointComparator COMP = new DistPointComparator();

        public static DistPointComparator getInstance() {
            return COMP;
        }

        /**
         * Compares the raw IEEE bit patterns of the distances; for non-negative doubles these
         * order the same way as the values, e.g. 1.0 sorts before 2.0. Equal distances fall back
         * to the identity hashes of the points, so distinct points at the same distance usually
         * compare unequal rather than being merged by sorted collections.
         */
        @Override
        public int compare(DistPoint o1, DistPoint o2) {
            long tmp = Double.doubleToLongBits(o1.getDist())
                    - Double.doubleToLongBits(o2.getDist());

            if (tmp < 0) return -1;
            if (tmp > 0) return 1;
            return System.identityHashCode(o1.getPoint())
                    - System.identityHashCode(o2.getPoint());
        }
    }

    /**
     * Packs four ASCII bytes into an int via BytesUtil; create and flushMeta write it first, and
     * open rejects a meta file that doesn't start with it.
     */
    private static final int         MAGIC_NUM       = BytesUtil.bytes2Int(new byte[] { 'S',
            'P', 'A', 'F' });
    private static final int         VERSION         = 2;

    /**
     * Yields "<name>.meta"; a "_bak" suffix on that name marks a space that is open for writing or
     * was not closed.
     */
    private static final String      MEAT_FILE_FORMAT = "%s.meta";
    /**
     * Each instance registers itself here in the constructor and is removed at the start of close.
     */
    private static final CloseableFinalizer METRIC_SPACE_FINALIZER = new CloseableFinalizer();

    private static final String      SPACE_NAME      = "isimilar.ms.name";
    private static final String      READ_ONLY       = "isimilar.ms.readonly";

    private PointStorer  storer;
    private KnnManager   knnManager;

    private Directory        dir;
    private SpaceMeta        spaceMeta;

    /**
     * Both counters are seeded from SpaceMeta and copied back into it by flushMeta, so ids keep
     * increasing across sessions.
     */
    private AtomicLong       nextId;
    private AtomicInteger    count;
    private boolean          readOnly;

    /**
     * Serialized field order is space name, point class name, maxId, count; readFields must read
     * them in exactly this order.
     */
    private static class SpaceMeta implements Writable {
        String                        spaceName;
        Class<? extends Point> pointType;
        long                          maxId;
        int                           count;

        SpaceMeta(String spaceName,
                     Class<? extends Point> pointType) {
            this.spaceName = spaceName;
            this.pointType = pointType;
            // maxId starts at 1, so the first point added to a new space gets id 1.
            this.maxId = 1;
            this.count = 0;
        }

        SpaceMeta() {}

        @Override
        public void readFields(DataInput in) throws IOException {
            this.spaceName = in.readUTF();
            String className = in.readUTF();

            // Resolves the stored class name through ClassHelper; the cast to a Point subtype is
            // unchecked.
            this.pointType = (Class<? extends Point>) ClassHelper
                    .getClassThrow(className);
            this.maxId = in.readLong();
            this.count = in.readInt();
        }

        @Override
        public void write(DataOutput out) throws IOException {
            out.writeUTF(spaceName);
            ClassHelper.writeClassName(pointType, out);

            out.writeLong(maxId);
            out.writeInt(count);
        }
    }

    private MetricSpace(SpaceMeta meta, PointStorer storer,
                           KnnManager knnManager, Directory dir, boolean readOnly) {
        this.storer = storer;
        this.knnManager = knnManager;

        this.dir = dir;
        this.spaceMeta = meta;
        this.nextId = new AtomicLong(spaceMeta.maxId);
        this.count = new AtomicInteger(spaceMeta.count);
        this.readOnly = readOnly;
        METRIC_SPACE_FINALIZER.add(this);
    }

    /**
     * 创建一个新空间
     * 
     * @param name 空间的名称
     * @param dir 空间所存储的文件夹
     * @param pointType 空间所存储的点的具体类型
     * @param conf 配置参数
     * @throws SimilarException
     * @throws IOException
     */
    public static void create(String name, Directory dir,
                              Class<? extends Point> pointType, Config conf)
            throws SimilarException, IOException {
        // Creation is refused if either the meta file or its "_bak" copy exists, since the latter
        // means a space of that name is open or was not closed.
        String metaFileName = String.format(MEAT_FILE_FORMAT, name);
        if (dir.fileExist(metaFileName)) {
            throw new SimilarException("Metric space " + name
                    + " is exist in dir " + dir);
        }

        if (dir.fileExist(metaFileName + "_bak")) {
            throw new SimilarException("A broken Metric space " + name
                    + " is exist in dir " + dir);
        }

        FSDataOutputStream out = dir.createOutput(metaFileName);
        out.writeInt(MAGIC_NUM);
        out.writeInt(VERSION);

        // A new SpaceMeta starts with maxId 1 and count 0, and these values are what the header is
        // followed by.
        SpaceMeta meta = new SpaceMeta(name, pointType);
        meta.write(out);
        out.close();

        // 通过反射调用KNN管理器的静态方法onCreate
        Class<? extends KnnManager> knnManagerClass = LSHKnnManager.class;
        // Calls the public static onCreate(String, Directory, Config) on LSHKnnManager
        // reflectively; a missing method becomes a RuntimeException, while any other failure,
        // including one thrown inside onCreate, is wrapped in a SimilarException.
        try {
        	Method onCreateMethod = knnManagerClass.getMethod("onCreate", String.class,Directory.class,Config.class);
        	onCreateMethod.invoke(null, name,dir,conf);
        } catch (NoSuchMethodException e){
        	throw new RuntimeException("No public static method 'onCreate' in class "+knnManagerClass);
        } catch (Exception e){
        	throw new SimilarException(e);
        }
    }

    public static boolean exist(String name, Directory dir) {
        String metaFileName = String.format(MEAT_FILE_FORMAT, name);

        // A space present only as "_bak" still counts as existing.
        if (dir.fileExist(metaFileName) || dir.fileExist(metaFileName + "_bak")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 打开一个已有的空间进行操作
     * 
     * @param name 空间的名称
     * @param dir 空间所存储的文件夹
     * @param readOnly 空间是否可写
     * @throws SimilarException
     * @throws IOException
     */
    public static MetricSpace open(String name, Directory dir, boolean readOnly)
            throws SimilarException, IOException {
        String metaFileName = String.format(MEAT_FILE_FORMAT, name);
        String metaBakName = metaFileName + "_bak";

        boolean metaExist = dir.fileExist(metaFileName);
        boolean metaBakExist = dir.fileExist(metaBakName);

        // Both files present means close wrote new metadata but stopped before deleting the
        // backup, so the backup is discarded. Only "_bak" present means another writer holds the
        // space or it was not closed. Only the meta file present is the normal case and goes
        // straight to reading.
        if (metaExist && metaBakExist) {
            dir.deleteFile(metaBakName);
        } else if (!metaExist && metaBakExist) {
            throw new SimilarException("Metric space " + name
                    + " was not shutdown properly or is opened for wirte in dir " + dir);
        } else if (!metaExist && !metaBakExist) {
            throw new SimilarException("Metric space " + name
                    + " is not exist in dir " + dir);
        }

        FSDataInputStream in = dir.openInput(metaFileName);
        if (MAGIC_NUM != in.readInt())
            throw new SimilarException.BadMagicNumException();
        if (VERSION != in.readInt())
            throw new SimilarException.VersionMismatchException();

        SpaceMeta meta = new SpaceMeta();
        meta.readFields(in);
        in.close();

        // Guards against a meta file whose stored name differs from the requested one.
        if (!meta.spaceName.equals(name))
            throw new SimilarException("Metric space name mismatch");

        return newSpace(meta, dir, readOnly, metaFileName);
    }

    public static void remove(String name, Directory dir) {
        String metaFileName = String.format(MEAT_FILE_FORMAT, name);

        // Returns quietly when the meta file is absent, so a space that exists only as "_bak" is
        // left untouched.
        if (!dir.fileExist(metaFileName)) return;

        dir.deleteFile(metaFileName);
        dir.deleteFile(String.format("%s.points", name));
        
        Class<?> knnManagerClass = LSHKnnManager.class;
        try {
        	// Calls the static onDelete(String, Directory) on LSHKnnManager reflectively; every
        	// failure here surfaces as a RuntimeException.
        	Method onDeleteMethod = knnManagerClass.getMethod("onDelete", String.class,Directory.class);
        	onDeleteMethod.invoke(null, name,dir);
        } catch (NoSuchMethodException e){
        	throw new RuntimeException("No public static method 'onDelete' in class "+knnManagerClass);
        } catch (Exception e){
        	throw new RuntimeException(e);
        }
    }

    private static MetricSpace newSpace(SpaceMeta meta, Directory dir,
                                           boolean readOnly, String metaFileName) throws IOException {
        String pointFileName = String.format("%s.points", meta.spaceName);
        // The storer is told which file to use through SortedKVConfig; the file name is derived
        // from the stored space name.
        Config pointConf = new Config(false);
        SortedKVConfig.setFileName(pointConf, pointFileName);
        PointStorer storer = PointStorer.openStorer(dir, meta.pointType,
                readOnly, pointConf);

        // 可写打开时将元文件重命名为备份 关闭时再写回
        if (!readOnly)
            dir.rename(metaFileName, metaFileName + "_bak");

        // The configuration passed to init carries the read-only flag and space name, which the
        // manager can read back through isReadOnly and getSpaceName.
        KnnManager knnManager = new LSHKnnManager();

        Config conf = new Config(false);
        setReadOnly(conf, readOnly);
        setSpaceName(conf, meta.spaceName);

        // 将存取器等交给Knn管理器初始化
        knnManager.init(dir, storer, conf);

        return new MetricSpace(meta, storer, knnManager, dir, readOnly);
    }

    public String name() {
        return spaceMeta.spaceName;
    }

    public long addPoint(Point point) throws IOException {
        // Subclasses of the stored point type are accepted because isAssignableFrom is used.
        if (readOnly)
            throw new UnsupportedOperationException("Space is read only");
        if (!spaceMeta.pointType.isAssignableFrom(point
                        .getClass()))
            throw new IllegalArgumentException(String.format(
                    "Point type mismatch, except %s, got %s",
                    spaceMeta.pointType.getName(), point.getClass().getName()));

        // getAndIncrement hands out the current value, e.g. with nextId 1 this point gets id 1 and
        // nextId becomes 2. The point goes into the KNN index before the storer, and the count
        // rises only after both calls return.
        long id = nextId.getAndIncrement();
        knnManager.add(id, point);
        storer.add(id, point);
        count.incrementAndGet();
        return id;
    }

    public Point getPoint(long id) throws IOException {
        return storer.get(id);
    }

    public void removePoint(long id) throws IOException {
        // Only the storer is called here; the count is lowered without checking whether the id was
        // present.
        storer.remove(id);
        count.decrementAndGet();
    }

    public DistPoint[] getKnn(Point point, int k, double maxDist) {
        // Delegates to the KNN manager, which decides how k and maxDist bound the result.
        return knnManager.getKnn(point, k, maxDist);
    }

    @Override
    public synchronized void close() throws IOException {
        // Deregisters first, then closes the KNN manager and the storer; only a writable space
        // rewrites its metadata.
        METRIC_SPACE_FINALIZER.remove(this);
        
        knnManager.close();
        storer.close();
        if (!readOnly) flushMeta();
    }

    // 写回元数据并删除备份元文件
    private void flushMeta() throws IOException {
        String metaFileName = String.format(MEAT_FILE_FORMAT, spaceMeta.spaceName);

        // The new meta file is written before "_bak" is deleted, so a stop in between leaves both
        // files, which open then resolves by deleting the backup.
        FSDataOutputStream out = dir.createOutput(metaFileName);
        out.writeInt(MAGIC_NUM);
        out.writeInt(VERSION);
        spaceMeta.maxId = nextId.get();
        spaceMeta.count = count();

        spaceMeta.write(out);
        out.close();

        dir.deleteFile(metaFileName + "_bak");
    }

    public PointAccesser getAccesser() {
        // A new accessor is opened from the storer on every call.
        return storer.openAccesser();
    }

    public int count() {
        return count.get();
    }

    public PointStorer getPointStore() {
        return storer;
    }

    public KnnManager getKnnManager() {
        return knnManager;
    }
    
    public static void setInMemory(Config conf,boolean inMemory){
    	// Stored under "isimilar.ms.inmemory"; isInMemory reads it with a default of false.
    	conf.setProperty("isimilar.ms.inmemory", Boolean.toString(inMemory));
    }
    static boolean isInMemory(Config conf){
    	return conf.getBoolean("isimilar.ms.inmemory", false);
    }

    private static void setReadOnly(Config conf, boolean readOnly) {
        conf.setProperty(READ_ONLY, Boolean.toString(readOnly));
    }

    public static boolean isReadOnly(Config conf) {
        return conf.getBoolean(READ_ONLY, false);
    }

    private static void setSpaceName(Config conf, String name) {
        conf.setProperty(SPACE_NAME, name);
    }

    public static String getSpaceName(Config conf) {
        return conf.getProperty(SPACE_NAME);
    }
}
