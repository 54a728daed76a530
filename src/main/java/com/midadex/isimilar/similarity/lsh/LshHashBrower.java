/*
 * Walks the single compacted HFile of a metric space's LSH hash store entry by entry. It reads
 * each key, an MD5 bucket key, and each value, a serialized `KeySet` of point ids. Those ids are
 * resolved to points through the space's point store. `open` builds the reader and scanner and
 * opens the space read-only, and the constructor moves the scanner to the first entry. `next` and
 * `skip` advance, `reset` rewinds, and `getCurrKey` and `getCurrPoints` read the current entry
 * without moving.
 */
package com.midadex.isimilar.similarity.lsh;

import com.midadex.isimilar.SimilarException;
import com.midadex.isimilar.index.IndexFileWriter;
import com.midadex.isimilar.io.Directory;
import com.midadex.isimilar.io.LocalFSDirectory;
import com.midadex.isimilar.io.SerializeUtil;
import com.midadex.isimilar.similarity.MetricSpace;
import com.midadex.isimilar.similarity.Point;
import com.midadex.isimilar.similarity.PointStorer;
import com.midadex.isimilar.util.ImmutableBytes;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.io.hfile.HFile;
import org.apache.hadoop.hbase.io.hfile.HFileScanner;
import org.apache.hadoop.hbase.io.hfile.SimpleBlockCache;

/**
 * 查看LSH Hash文件的内容
 * 
 * 
 */
public class LshHashBrower {
    
    private MetricSpace space;
    private PointStorer pointStorer;
    private HFileScanner scanner;
    /**
     * Reused wrapper for the current key; `getCurrKey` returns a copy of its bytes.
     */
    private ImmutableBytes bytes = new ImmutableBytes();
    
    
    /**
     * open hash file scanner
     * 
     * @param name
     * @param dir
     * @return
     * @throws SimilarException
     * @throws IOException
     */
    @SuppressWarnings("deprecation")
    public static LshHashBrower open(String name, Directory dir) throws SimilarException, IOException {
        // HashEntryStore 的 HugeSortedKV 关闭时压缩为一个文件 <name>.hash_<seq>
        String fileName = IndexFileWriter.listFiles(dir, String.format("%s.hash_", name))[0];
        FSDataInputStream fileInput = dir.openInput(fileName);
        HFile.Reader fileReader = new HFile.Reader(fileInput, dir.fileLength(fileName), new SimpleBlockCache(), false);
        // Loads the file's trailer metadata and index, which the reader needs before it can
        // provide a scanner.
        fileReader.loadFileInfo();
        HFileScanner scanner = fileReader.getScanner(false, false);
        return new LshHashBrower(scanner, MetricSpace.open(name, dir, true));
    }
    
    
    /**
     * @param scanner
     * @param space
     * @throws IOException
     */
    private LshHashBrower(HFileScanner scanner, MetricSpace space) throws IOException {
        this.space = space;
        this.scanner = scanner;
        this.pointStorer = this.space.getPointStore();
        // Positions the scanner at the first entry so that the getters work right after `open`.
        this.scanner.seekTo();
    }
    
    public void reset() throws IOException {
        this.scanner.seekTo();
    }
    
    public boolean next() throws IOException {
        return this.scanner.next();
    }
    
    public byte[] getCurrKey() {
        KeyValue kv = this.scanner.getKeyValue();
        // Copies the key bytes out, so the result stays valid after the scanner moves.
        this.bytes.set(kv.getBuffer(), kv.getKeyOffset(), kv.getKeyLength());
        return this.bytes.copyData();
    }
    
    public Point[] getCurrPoints() {
        KeyValue kv = this.scanner.getKeyValue();
        try {
            // Deserializes the value bytes as a `KeySet` and passes its sorted ids to the point
            // store in a single call.
            KeySet keys = SerializeUtil.readObjectFromByteArray(KeySet.class, kv.getBuffer(), kv.getValueOffset(),
                    kv.getValueLength());
            return this.pointStorer.get(keys.keys());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        
    }
    
    /**
     * Returns how many entries were actually passed, which is fewer than `count` when the file
     * ends first.
     */
    public int skip(int count) throws IOException {
        int skip = 0;
        while (skip < count && this.next()) {
            skip++;
        }
        return skip;
    }
    
    
    public static void main(String args[]) throws SimilarException, IOException {
        LshHashBrower brower = LshHashBrower.open("SIFT",
                LocalFSDirectory.open(new File("/home/example/metricspace")));
        int i = 0;
        // Waits for a line on standard input, prints the current entry's points, then advances; it
        // stops at the end of the file or after 1000000 entries.
        do {
            BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
            br.readLine();
            Point[] points = brower.getCurrPoints();
            for (Point point : points) {
                System.out.printf("%s ", point.toString());
                
            }
            System.out.println();
            i++;
            if (i >= 1000000) {
                break;
            }
        } while (brower.next());
        
        
    }
    
}
