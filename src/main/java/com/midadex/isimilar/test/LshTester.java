/*
 * Estimates how often the LSH keeper built from a stored dictionary puts two points at a fixed
 * distance of 100 into colliding hashes. The LSHConfig is read from HDFS and the stream closed
 * before the keeper is built; then 50000 random pairs in the unit cube are hashed and their
 * collisions counted.
 */
package com.midadex.isimilar.test;

import com.midadex.isimilar.lsh.hash.pstable.LSHConfig;
import com.midadex.isimilar.lsh.hash.pstable.PstableHashResult;
import com.midadex.isimilar.lsh.hash.pstable.PstableLSHKeeper;
import com.midadex.isimilar.util.PrimitiveArrayUtil;

import java.io.IOException;
import java.io.InputStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class LshTester {

	/**
	 * 测试lsh点碰撞率
	 * @param args
	 * @throws IOException 
	 */
	public static void main(String[] args) throws IOException {
		Configuration hdfsConf = new Configuration();
		hdfsConf.set("hadoop.job.ugi", "hadoopuser,supergroup");
		hdfsConf.set("fs.default.name", "hdfs://hadoop-master.example:54321");
		
		LSHConfig lshConfig = new LSHConfig();
		InputStream in = FileSystem.get(hdfsConf).open(
				new Path("/iSimilar_v2/conf/books/sift_v1.dict"));
		
		lshConfig.read(in);
		in.close();
		
		PstableLSHKeeper lshKeeper = new PstableLSHKeeper(lshConfig);
		
		int DIM = 128;
		// 随机生成点
		int collided = 0;
		for(int k=0;k < 50000;k++){
			
			double[] x1 = new double[DIM];
			for(int i=0;i < DIM;i++){
				x1[i] = Math.random();
			}
			
			double[] x2 = new double[DIM];
			for(int i=0;i < DIM;i++){
				x2[i] = Math.random();
			}
			
			double dist = PrimitiveArrayUtil.euclidDistance(x1, x2);
			
			// Scaling both points by 100/dist multiplies their distance by the same factor, so
			// every pair ends 100 apart up to rounding. For example, a dist of 4 gives a factor of
			// 25.
			for(int i=0;i < DIM;i++){
				x1[i] = 100/dist * x1[i];
				x2[i] = 100/dist * x2[i];
			}
			
			System.out.printf("\n dist is:%.2f",
					PrimitiveArrayUtil.euclidDistance(x1, x2));
			
			PstableHashResult res1 = lshKeeper.getHashResult(x1);
			PstableHashResult res2 = lshKeeper.getHashResult(x2);
			
			if(res1.isCollided(res2)){
				collided++;
			}
		}
		
		System.out.printf("collided:%d",collided);
	}

}
