/*
 * Answers k-nearest-neighbour queries over vector points with p-stable LSH. `init` loads the LSH
 * parameters from `<space>.lsh_cfg`, which `onCreate` must have written earlier, and opens a
 * `HashEntryStore` backed by `<space>.hash`. `add` hashes a vector into one key per table, turns
 * each table index plus its hash ints into a 16-byte MD5, and stores the point id under each
 * digest. `getKnn` hashes the query the same way and unions the id sets found under its digests.
 * It then loads every candidate from the `PointStorer` and keeps the `count` nearest below
 * `maxDist`. `init` must run before `add` or `getKnn`.
 */
package com.midadex.isimilar.similarity.lsh;

import com.midadex.isimilar.Config;
import com.midadex.isimilar.io.Directory;
import com.midadex.isimilar.io.MemoryDataOutput;
import com.midadex.isimilar.io.kv.SortedKVConfig;
import com.midadex.isimilar.lsh.hash.pstable.LSHConfig;
import com.midadex.isimilar.lsh.hash.pstable.PstableHashResult;
import com.midadex.isimilar.lsh.hash.pstable.PstableLSHKeeper;
import com.midadex.isimilar.similarity.DistPoint;
import com.midadex.isimilar.similarity.KnnManager;
import com.midadex.isimilar.similarity.MetricSpace;
import com.midadex.isimilar.similarity.Point;
import com.midadex.isimilar.similarity.PointStorer;
import com.midadex.isimilar.similarity.Vector;
import com.midadex.isimilar.similarity.VectorPoint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * LSH实现的度量空间只支持向量数据类型
 * 
 * 
 */
public class LSHKnnManager implements KnnManager {
    
    private static final Logger LOG = Logger.getLogger(LSHKnnManager.class);
    
    /**
     * Every digest returned by `getKeyDigest` is checked against this length.
     */
    private static final int DIGEST_SIZE = 16; // MD5 原本为16byte
    /**
     * Name patterns filled with the space name; `init`, `onCreate` and `onDelete` all build file
     * names from them.
     */
    private static String LSH_CONF_FILE_FORMAT = "%s.lsh_cfg";
    private static String LSH_HASH_FILE_FORMAT = "%s.hash";
    
    /*
     * 使用MD5作为key值，key=MD5(bucketNo,hashvalue1,hashvalue2,…,hashvalueN)
     */
    private static final ThreadLocal<Vector.VectorBuffer> VECTOR_CACHE = new ThreadLocal<Vector.VectorBuffer>() {
        
        @Override
        protected Vector.VectorBuffer initialValue() {
            return new Vector.VectorBuffer();
        }
    };
    
    /**
     * Per-thread byte buffer where the table index and hash ints are serialized before digesting;
     * it is reset on each use.
     */
    private static final ThreadLocal<MemoryDataOutput> OUT_BUFFER = new ThreadLocal<MemoryDataOutput>() {
        
        @Override
        protected MemoryDataOutput initialValue() {
            return new MemoryDataOutput();
        }
        
    };
    
    /**
     * One MD5 instance per thread, because a `MessageDigest` keeps state between `update` and
     * `digest`.
     */
    private static final ThreadLocal<MessageDigest> MESSAGE_DIGEST = new ThreadLocal<MessageDigest>() {
        
        @Override
        protected MessageDigest initialValue() {
            try {
                return MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                return null;
            }
        }
        
    };
    
    private PstableLSHKeeper lshKeeper;
    private HashEntryStore hashStorer;
    private String spaceName;
    private PointStorer storer; // 点的存储器
    
    
    @Override
    public void init(Directory dir, PointStorer storer, Config conf) throws IOException {
        // init the lsh  configuration
        this.spaceName = MetricSpace.getSpaceName(conf);
        // Reads the parameters that `onCreate` saved, so the file must already exist in `dir`.
        LSHConfig lshConfig = new LSHConfig();
        InputStream in = dir.openInput(String.format(LSH_CONF_FILE_FORMAT, spaceName));
        lshConfig.read(in);
        in.close();
        
        // The hash file name is put into `conf` before `HashEntryStore.open`, which receives that
        // `conf`.
        SortedKVConfig.setFileName(conf, String.format(LSH_HASH_FILE_FORMAT, spaceName));
        this.lshKeeper = new PstableLSHKeeper(lshConfig);
        boolean readOnly = MetricSpace.isReadOnly(conf);
        this.hashStorer = HashEntryStore.open(dir, readOnly, conf);
        this.storer = storer;
    }
    
    
    /**
     * generate and save config
     * 
     * @param spaceName
     * @param dir
     * @param conf
     * @throws IOException
     */
    public static void onCreate(String spaceName, Directory dir, Config conf) throws IOException {
        generateAndSaveConfig(dir.createOutput(String.format(LSH_CONF_FILE_FORMAT, spaceName)), conf);
    }
    
    
    /**
     * 拷贝一部分配置给LSH
     * 
     * @param out
     *            出处流
     * @param conf
     *            配置
     * @throws IOException
     */
    private static void generateAndSaveConfig(OutputStream out, Config conf) throws IOException {
        // Any missing key falls back to 0.
        int dimension = conf.getInt("isimilar.ms.lsh.dimension", 0);
        double r = conf.getDouble("isimilar.ms.lsh.r", 0);
        int tableNum = conf.getInt("isimilar.ms.lsh.tablenum", 0);
        double queryDist = conf.getDouble("isimilar.ms.lsh.querydist", 0);
        int keyDim = conf.getInt("isimilar.ms.lsh.keydim", 0);
        LSHConfig lshConfig = LSHKnnManager.generateConfig(dimension, r, keyDim, tableNum, queryDist);
        lshConfig.save(out); // write config
        out.close();
    }
    
    /**
     * delete config and archives
     * 
     * @param spaceName
     * @param dir
     */
    public static void onDelete(String spaceName, Directory dir) {
        dir.deleteFile(String.format(LSH_CONF_FILE_FORMAT, spaceName));
        dir.deleteFile(String.format(LSH_HASH_FILE_FORMAT, spaceName));
    }
    
    
    /**
     * Builds a keeper only to obtain its configuration, which is saved to a file and later
     * reloaded by `init`.
     */
    public static LSHConfig generateConfig(int dimension, double r, int keyDim, int tableNum, double queryDist) {
        PstableLSHKeeper lshKeeper = new PstableLSHKeeper(dimension, r, keyDim, tableNum, queryDist);
        return lshKeeper.getConfig();
    }
    
    /******************************************************************************************/
    
    
    @Override
    public void add(long id, Point point) throws IOException {
        // Stores the id once per table key; when hashing fails the key array is empty and nothing
        // is stored.
        byte[][] pointKeys = getPointKeys((Vector) point);
        for (int i = 0; i < pointKeys.length; i++) {
            hashStorer.put(pointKeys[i], id);
        }
    }

    
    /**
     * 获取point的Key列表
     * 
     * @param vector
     */
    private byte[][] getPointKeys(Vector vector) {
        // Copies the vector into a per-thread buffer and hashes its first `dim()` values.
        Vector.VectorBuffer v = vector.get(VECTOR_CACHE.get());
        PstableHashResult rs = lshKeeper.getHashResult(v.getData(), 0, v.dim());
        if (rs == null) { // 哈希失败
            return new byte[0][0];
        }
        int[][] hashKeys = rs.keys();
        byte[][] keys = new byte[hashKeys.length][];
        for (int i = 0; i < hashKeys.length; i++) {
            // The table index `i` goes into the digest, so equal hash values from different tables
            // give different store keys.
            keys[i] = getKeyDigest(i, hashKeys[i]);
        }
        
        return keys;
    }
    
    private byte[] getKeyDigest(int bucket, int[] key) {
        MessageDigest md = MESSAGE_DIGEST.get();
        md.reset();
        
        MemoryDataOutput out = OUT_BUFFER.get().reset();
        try {
            // For table 2 with key {5,-1}, three ints (12 bytes) are digested into one 16-byte
            // MD5.
            out.writeInt(bucket);
            for (int i : key) {
                out.writeInt(i);
            }
            md.update(out.getData(), 0, out.getLength());
            byte[] buffer = md.digest();
            if (buffer.length != DIGEST_SIZE) {
                throw new RuntimeException("MD5 length is not match");
            }
            return buffer;
        } catch (Exception e) {
            return new byte[0];
        }
    }
    
    
    /**
     * 获取point的初步KNN查询结果，更简，更快速
     * 
     * @param point
     * @return Id集合列表
     */
    private KeySet getKnnCandidates(VectorPoint point) {
        
        byte[][] pointKeys = getPointKeys(point);
        KeySet[] toMerge = new KeySet[pointKeys.length];
        for (int i = 0; i < pointKeys.length; i++) {
            KeySet tmp = null;
            try {
                tmp = hashStorer.get(pointKeys[i]);
            } catch (IOException e) {
                // Wrapped as unchecked because this method declares no `IOException`.
                throw new RuntimeException(e);
            }
            
            // Missing buckets and buckets holding 200 or more ids stay null in `toMerge`, and
            // `union` skips null entries.
            if (tmp != null && tmp.size() < 200) { // 为了防止出现花点的情况 删除太大的集合
                toMerge[i] = tmp;
            }
            
        }
        
        return KeySet.union(toMerge);
    }
    
    
    @Override
    public DistPoint[] getKnn(Point point, int count, double maxDist) {
        // A `TreeSet` keeps only one of any entries its comparator treats as equal.
        TreeSet<DistPoint> resultSet = new TreeSet<DistPoint>(MetricSpace.DistPointComparator.getInstance());
        
        KeySet idSet = getKnnCandidates((VectorPoint) point);
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Candidate point size %d", idSet.size()));
        }
        
        try {
            
            Point tmp = null;
            int idSize = idSet.size();
            for (int i = 0; i < idSize; i++) { // 对每个候选集计算点距离
                long id = idSet.get(i);
                // Each candidate is loaded individually from the point store.
                tmp = this.storer.get(id);
                if (tmp == null) {
                    LOG.warn(String.format("miss point %d", id));
                } else {
                    double dist = point.distance(tmp);
                    // The comparison is strict, so a point exactly at `maxDist` is left out.
                    if (dist < maxDist) { // 距离太大的点不予考虑
                        resultSet.add(new DistPoint(dist, tmp));
                        // After the set exceeds `count`, the last entry is dropped and `maxDist`
                        // shrinks to the new last distance; with `count` 2 and distances 5, 3, 4,
                        // adding 4 drops 5 and sets `maxDist` to 4.
                        if (resultSet.size() > count) {
                            resultSet.pollLast();
                            maxDist = resultSet.last().getDist(); // 仅需要最多的 count个
                        }
                    }
                }
            }
        } catch (IOException e) {
            // An `IOException` ends the scan, and the points gathered so far are still returned.
            LOG.error("Seek point failed in metric space " + this.spaceName, e);
        }
        
        return resultSet.toArray(new DistPoint[resultSet.size()]);
    }
    
    
    @Override
    public void remove(Point p) {
        // 暂时不支持删除操作
    }
    
    
    @Override
    public void close() {
        try {
            // Close errors are printed, not thrown.
            this.hashStorer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    
    /**
     * @return the lshKeeper
     */
    public PstableLSHKeeper getLshKeeper() {
        return lshKeeper;
    }
    
    
    /**
     * @return the hashStorer
     */
    public HashEntryStore getHashStorer() {
        return hashStorer;
    }
    
    
    /**
     * [0]配置文件 [1]LSH配置输出文件
     * 
     * @param args
     */
    public static void main(String[] args) throws IOException {
        // `args[0]` is the settings file and `args[1]` is the path where the LSH config is
        // written.
        Config conf = new Config(false);
        conf.addConfigFile(new File(args[0]));
        
        LSHKnnManager.generateAndSaveConfig(new FileOutputStream(args[1]), conf);
    }
}
