/*
 * Emits every model it receives unchanged under its LST ID key; if several models share an ID, all
 * of them are written, in the order the iterator yields them.
 */
package com.mitabex.cv.LST.svm;

import com.mitabex.cv.svm.SVMModel;

import java.io.IOException;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapreduce.Reducer;

public class SVMTrainReducer extends Reducer<LongWritable, SVMModel, LongWritable, SVMModel>{
	@Override
	public void reduce(LongWritable key, Iterable<SVMModel> values, Context context) {
		for(SVMModel model : values){
			try {
				// 直接将收集到的SVMModel输出
				context.write(key, model);
			} catch (IOException e) {
				throw new RuntimeException(e);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new RuntimeException(e);
			}
		}
	}

}
