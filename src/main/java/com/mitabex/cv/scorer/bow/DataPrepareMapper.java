/*
 * Rewrites each per-feature line of the bag-of-words output so that a chosen set of samples
 * appears again, at the front, labelled positive. setup reads the sample indices from the first
 * line of the "id.file" file and sizes the buffers from "select.size" and "total.size". map parses
 * every score of the line into allData and picks the scores at those indices. It then emits the
 * feature ID, the picked scores as "1,score" pairs, and finally the original pairs unchanged.
 */
package com.mitabex.cv.scorer.bow;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.StringTokenizer;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;

public class DataPrepareMapper extends Mapper<LongWritable, Text, LongWritable, Text> {
	//select the configured positive samples and keep the original line as negatives
		
	int totalSamples;
	/**
	 * Length of posSampleIDs and posData, read from select.size.
	 */
	int selectSamples;
	
	/**
	 * ID parsed from the current line; each map call overwrites it.
	 */
	int feaID;
	/**
	 * Indices into the line's sample order, not image IDs; each must be below totalSamples.
	 */
	int[] posSampleIDs;
	double[] posData;
	/**
	 * Scores of the current line, one per sample, reused across records.
	 */
	double[] allData;
	
	//load all samples here.
	private void loadData(String line) {
		// Expects the layout "id,label,score,label,score..." with at least totalSamples pairs; a
		// shorter line makes nextToken throw NoSuchElementException.
		StringTokenizer tokenizer = new StringTokenizer(line, ",");
		
		//the first token is the feature ID, then label/score pairs follow
		feaID = Integer.parseInt(tokenizer.nextToken());
		for(int i = 0 ; i < totalSamples; i++) {
			// Skips the label token, so only scores are kept.
			tokenizer.nextToken();
			allData[i] = Double.parseDouble(tokenizer.nextToken());
		}
	}
	
    @Override
    public void map(LongWritable key, Text value, Context context) {
    	loadData(value.toString());
    	for(int i = 0 ; i < posSampleIDs.length ; i++){
    		posData[i] = allData[posSampleIDs[i]];
    	}
    	
    	// collect the positive scores. 
        String output = new String();
        output = new StringBuilder(output).append(String.format("%d", feaID)).toString();
        
        for(int i = 0 ; i < posData.length ; i++) {
        	output = new StringBuilder(output).append(String.format(Locale.ROOT, ",1,%.4f", posData[i])).toString();
        }
        
        String negPart = value.toString();
        int pos = negPart.indexOf(",");
        // Keeps everything from the first comma on, leading comma included, so the original pairs
        // append directly; for example, "4,-1,0.5000,-1,2.0000" with positive index 1 gives
        // "4,1,2.0000,-1,0.5000,-1,2.0000".
        negPart = negPart.substring(pos);
        
        output = new StringBuilder(output).append(negPart).toString();
                
        try {
            // Keyed by feature ID so the reducer receives the lines sorted by it.
            context.write(new LongWritable(feaID), new Text(output));
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Reads only the first line, and each comma-separated integer fills the next slot of
     * posSampleIDs. More than selectSamples IDs overflows the array, and fewer leaves the
     * remaining slots at 0, which selects sample 0. An IOException returns false.
     */
    private boolean loadPosIDs(InputStream input) {
    	InputStreamReader reader = new InputStreamReader(input);
    	BufferedReader br = new BufferedReader(reader);

        String line = null;
        try {
            line = br.readLine();
            StringTokenizer tokenizer = new StringTokenizer(line, ",");
            
            int samples = 0;
            while (tokenizer.hasMoreTokens()) {
                int ID = Integer.parseInt(tokenizer.nextToken());
                posSampleIDs[samples++] = ID;
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    	
    	return true;
    }
    
    @Override
    protected void setup(Context context) throws IOException, InterruptedException {
        Configuration conf = context.getConfiguration();
        FileSystem hdfs = FileSystem.get(conf);
        
        String idFile = conf.get("id.file");
        selectSamples = conf.getInt("select.size", -1);
        
        totalSamples = conf.getInt("total.size", -1);
        // Both sizes default to -1 when unset, and a negative array size throws here, so
        // select.size and total.size must be set.
        posSampleIDs = new int[selectSamples];
        posData = new double[selectSamples];
        allData = new double[totalSamples];
        
        totalSamples = conf.getInt("total.size", -1);
        
        Path filePath = new Path(idFile);

        FSDataInputStream input = hdfs.open(filePath);
        
        boolean loaded = loadPosIDs(input);
       
        input.close();
        // A read failure becomes an IOException, so the task fails in setup instead of mapping
        // with unfilled IDs.
        if (!loaded) {
            throw new IOException("Failed to read positive sample IDs from " + idFile);
        }
    }
}
