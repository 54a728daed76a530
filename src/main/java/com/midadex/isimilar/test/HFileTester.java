/*
 * Measures HBase HFile read speed on serialized point records keyed by long IDs, and builds such a
 * file from a SequenceFile of features. `writePoint` converts each feature to a `Point` through
 * `SimpleRecordBridge`, serializes it, and appends it under the key `i`, counting up from 0.
 * `randomAccessPoint` and `randomSeqAccess` seek keys drawn from 0 to 169999, deserialize each
 * value into a reused `SimpleRecord`, and print the elapsed milliseconds; the second sorts the
 * keys first. The configured `conf` is used only by `writePoint`, while the readers build a fresh
 * `Configuration`.
 */
package com.midadex.isimilar.test;

import com.midadex.isimilar.feature.FeatureKey;
import com.midadex.isimilar.feature.FeatureType;
import com.midadex.isimilar.feature.ImFeature;
import com.midadex.isimilar.feature.bridge.FeatBridge;
import com.midadex.isimilar.feature.bridge.SimpleRecord;
import com.midadex.isimilar.feature.bridge.SimpleRecordBridge;
import com.midadex.isimilar.io.SerializeUtil;
import com.midadex.isimilar.similarity.Point;
import com.midadex.isimilar.util.BytesUtil;
import com.midadex.isimilar.util.ImmutableBytes;

import java.io.FileOutputStream;
import java.util.Arrays;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.io.hfile.Compression;
import org.apache.hadoop.hbase.io.hfile.HFile;
import org.apache.hadoop.hbase.io.hfile.HFileScanner;
import org.apache.hadoop.hbase.io.hfile.SimpleBlockCache;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.SequenceFile;

public class HFileTester {
	private Configuration conf = new Configuration();
	
	public HFileTester(){
		conf.set("hadoop.job.ugi", "appuser,supergroup");
		conf.set("fs.default.name", "hdfs://hadoop-master.example:54321");
	}
	
	/**
	 * Each of the `count` seeks uses an independent random key, and the printed time covers all
	 * the seeks together.
	 */
	public void randomAccessPoint(String inFile, int count)throws Exception{
		HFile.Reader reader = new HFile.Reader(FileSystem.get(new Configuration()),new Path(inFile),new SimpleBlockCache(),false);
		reader.loadFileInfo();
		HFileScanner scanner = reader.getScanner(true, true);
		SimpleRecord record = new SimpleRecord();
		long t1 = System.currentTimeMillis();
		for(int i=0;i<count;++i){
			// `Math.random()` lies in [0, 1), so the truncated key falls in 0..169999.
			long id = (long)(Math.random() * 1.7e5);
			scanner.seekTo(BytesUtil.long2Bytes(id));
			KeyValue entity = scanner.getKeyValue();
		    SerializeUtil.readWritableFromByteArray(record, entity.getBuffer(), entity.getValueOffset(), entity.getValueLength());
		}
		System.out.println(System.currentTimeMillis() - t1);
		reader.close();
	}
	
	public void randomSeqAccess(String inFile, int count, int times)throws Exception{
		HFile.Reader reader = new HFile.Reader(FileSystem.get(new Configuration()),new Path(inFile),new SimpleBlockCache(),false);
		reader.loadFileInfo();
		long[] ids = new long[count];
		HFileScanner scanner = reader.getScanner(true, true);
		for(int j=0;j<times;++j){
			for(int i=0;i<count;++i){
				ids[i] = (long)(Math.random() * 1.7e5);
			}
			
			// Sorting makes successive seeks move forward through the file, giving a timing to set
			// against the unsorted access in `randomAccessPoint`.
			Arrays.sort(ids);
			SimpleRecord record = new SimpleRecord();
			// The timer starts after key generation and sorting, so only seeking and deserializing
			// are measured.
			long t1 = System.currentTimeMillis();
			for(int i=0;i<count;++i){
				scanner.seekTo(BytesUtil.long2Bytes(ids[i]));
				KeyValue entity = scanner.getKeyValue();
		        SerializeUtil.readWritableFromByteArray(record, entity.getBuffer(), entity.getValueOffset(), entity.getValueLength());
			}
			System.out.println( System.currentTimeMillis() - t1);
		}
		
		reader.close();
	}
	
	/**
	 * Writes to a local output stream with 8192-byte blocks and no compression, appending keys in
	 * increasing order of `i`.
	 */
	public void writePoint(Path featFile, String outFile)throws Exception{
		HFile.Writer pointWriter = new HFile.Writer(new FSDataOutputStream(new FileOutputStream(outFile), null),
				8192, Compression.Algorithm.NONE, null);
		
		FileSystem fs = FileSystem.get(conf);
		SequenceFile.Reader reader = new SequenceFile.Reader(fs, featFile, conf);
		FeatureKey key = new FeatureKey();
		BytesWritable data = new BytesWritable();
		ImFeature feat = null;
		FeatBridge bridge = new SimpleRecordBridge();
		int i = 0;
		try{
			while(reader.next(key,data)){
				// Created once from the first key's feature type; every later record is read into
				// this same instance, so all records must share that type.
				if(feat == null){
					feat = (ImFeature) FeatureType.valueOf(key.featType()).getFeatureClass().newInstance();
				}
				SerializeUtil.readWritableFromByteArray(feat, data.getBytes(), data.getLength());
				Point p = bridge.toPoint(key.imageId(), feat);
				ImmutableBytes bytes = SerializeUtil.writeObjectToByteArray(p);
				pointWriter.append(BytesUtil.long2Bytes(i), bytes.copyData());
				++i;
			}
		}finally{
			reader.close();
		}
		pointWriter.close();
		// Prints the number of records written.
		System.out.println(i);
		
	}
	
	/**
	 * Runs the random-access timing at three sizes, then 500 rounds of sorted access with 10000
	 * keys each.
	 */
	public static void main(String[] args) throws Exception {
		HFileTester tester = new HFileTester();
		tester.randomAccessPoint("/projects/iSimilar/data/shard_1/points", 100);
		tester.randomAccessPoint("/projects/iSimilar/data/shard_1/points", 10000);
		tester.randomAccessPoint("/projects/iSimilar/data/shard_1/points", 1000);
		tester.randomSeqAccess("/projects/iSimilar/data/shard_1/points", 10000, 500);
	}
}
