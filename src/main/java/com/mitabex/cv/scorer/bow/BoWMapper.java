/*
 * Turns each sample image into a dense bag-of-visual-words histogram for a MapReduce job. setup
 * loads a dictionary from the path in the "dict.file" setting before any record is mapped. map
 * then extracts SIFT descriptors, assigns each one a word ID from that dictionary and counts the
 * IDs in a per-record map. For every ID from 0 to the dictionary size minus one it emits the count
 * keyed by that ID, so the reducer receives, for each word, one score from every image.
 */
package com.mitabex.cv.scorer.bow;

import com.mitabex.cv.LST.Configurations;
import com.mitabex.cv.LST.io.SampleImage;
import com.mitabex.cv.LST.scorer.ImageScore;
import com.mitabex.cv.dict.SeqDict;
import com.midadex.isimilar.Image;
import com.midadex.isimilar.feature.ImFeature;
import com.midadex.isimilar.feature.ImSiftFeature;
import com.midadex.isimilar.feature.SiftFeaExtractor;
import com.midadex.isimilar.index.SimpDict;
import com.midadex.isimilar.index.VisWord;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapreduce.Mapper;

public class BoWMapper extends Mapper<LongWritable, SampleImage, IntWritable, ImageScore> {
    /**
     * Queried only when useSeqDict is false, after setup has loaded it in place.
     */
    SimpDict dict            = new SimpDict();
    /**
     * Replaced in setup by the dictionary read from dict.file when useSeqDict is true, so this
     * default instance matters only before setup runs.
     */
    SeqDict  seqDict         = new SeqDict();

    /**
     * Picks both the dictionary setup loads and the one map queries; because both read this one
     * flag, they stay in step.
     */
    boolean  useSeqDict      = true;
    SeqDict  colorDict       = new SeqDict(5000, 64);
    SeqDict  gaborDict       = new SeqDict(5000, 32);
    SeqDict  hogDict         = new SeqDict(3000, 144);
    
    /**
     * Increments the count for wordID, starting an absent ID at 1.
     */
    private void addFreq(HashMap<Integer , Integer> wordFreqs, int wordID) {
        int freq = 0;
        
        if(wordFreqs.containsKey(wordID)) {
            freq = wordFreqs.get(wordID);
            freq ++;
            wordFreqs.put(wordID,  freq);
        }
        else {
            wordFreqs.put(wordID, 1);
        }
    }
    
    /**
     * Returns 0 for IDs never seen, which is how words absent from the image still get a row.
     */
    private int getFreq(HashMap<Integer , Integer> wordFreqs, int wordID) {
        if(wordFreqs.containsKey(wordID)) {
            return wordFreqs.get(wordID);
        }
        else {
            return 0;
        }
    }
    
    /**
     * Euclidean distance; it iterates over fea1's length, so fea2 must be at least as long.
     */
    double L2Dist(double[] fea1, double[] fea2)
    {
        double sum = 0;
        for (int i = 0; i < fea1.length; i++)
            sum += (fea1[i] - fea2[i]) * (fea1[i] - fea2[i]);

        return Math.sqrt(sum);
    }
    
    @Override
    public void map(LongWritable key, SampleImage value, Context context) {
        // A null first image means map emits nothing for this record.
        byte[] imContent = value.getFirstImContent();

        System.out.println(key + " " + value.getImageID() + " " + value.getPositive());

        if (imContent != null) {
            // Points the shared static temp directory setting at this JVM's temp dir; it is
            // reassigned on every record that has content.
            Configurations.map_red_temp_dir = System.getProperty("java.io.tmpdir");

            SiftFeaExtractor extractor = new SiftFeaExtractor();
            
            Image im = null;
            im = new Image(imContent);

            List<ImFeature> feas = extractor.extract(im);
            
            HashMap<Integer, Integer> wordFreqs = new HashMap<Integer, Integer>();
            System.out.printf("\nfea size:%d", feas.size());
            for (ImFeature fea : feas) {
                int wordID = -1;
                ImSiftFeature siftFea = (ImSiftFeature) fea;
                double[] feaVector = siftFea.getFeaDesc();
                
                if(!this.useSeqDict) {
	                VisWord word = dict.getVisWord(feaVector);
	                wordID = word.getWordId();
	                addFreq(wordFreqs, wordID);
                }
                else {
                	wordID = seqDict.getWordID(feaVector);
                	System.out.printf("\nwordID:%d", wordID);
                	addFreq(wordFreqs, wordID);
                }
                
            }
            
            // The dictionary size bounds the emitted IDs; counts for IDs outside 0..dictSize-1
            // stay in wordFreqs but are never written.
            int dictSize = 0;
            
            if(!this.useSeqDict) {
            	dictSize = dict.wordCount();
            }
            else {
            	dictSize = seqDict.getSize();
            }
            
            // Example: dictSize 3 and descriptor words 2, 2, 0 give writes (0, 1.0), (1, 0.0), (2,
            // 2.0), all with positive set to false.
            for (int i = 0; i < dictSize; i++) {
                ImageScore imscore = new ImageScore();
                imscore.setImageID(value.getImageID());
                imscore.setPositive(false);
                int freq = getFreq(wordFreqs, i);
                if(freq != 0)
                	System.out.printf("\nfreq:%d", freq);
                // The word count travels in the hog score field, which the reducer reads back as
                // the value.
                imscore.setHogScore((double) freq);

                try {
                    context.write(new IntWritable(i), imscore);
                }
                catch (InterruptedException e) {
                    // Restores the interrupt flag before wrapping, so the framework still sees the
                    // interrupt; either failure aborts the task.
                    Thread.currentThread().interrupt();
                    throw new RuntimeException(e);
                }
                catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * Writes the whole byte array to fileName, replacing any existing file; an IOException is only
     * printed.
     */
    public void writeToTempFile(byte[] content, String fileName) {
        try {
            File file = new File(fileName);
            FileOutputStream output = new FileOutputStream(file);
            output.write(content);
            output.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }
        
    @Override
    protected void setup(Context context) throws IOException, InterruptedException {
        Configuration conf = context.getConfiguration();
        FileSystem fs = FileSystem.get(conf);
        
        String dictFile = conf.get("dict.file");
        // conf.get returns null when dict.file is unset, so that key must be set in the job
        // configuration.
        FSDataInputStream input = fs.open(new Path(dictFile));
        if(!this.useSeqDict)
        	dict.load(input);
        else {
        	// createDict returns a new instance, so the field is replaced rather than filled.
        	seqDict = SeqDict.createDict(input);
        }
        
        input.close();
    }
}
