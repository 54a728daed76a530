/*
 * Builds dense bag-of-words histograms from colour patch features, one record per image. setup
 * loads the dictionary at "dict.file" into seqDict. map writes the image bytes to a temp file,
 * loads the file as a colour image, extracts patch histograms, maps each one to a word ID and
 * counts the IDs. It then emits one score for every word ID from 0 to the dictionary size minus
 * one, keyed by that ID, so the reducer sees every image's count for each word, zero counts
 * included.
 */
package com.mitabex.cv.scorer.bow;

import com.mitabex.cv.LST.Configurations;
import com.mitabex.cv.LST.io.SampleImage;
import com.mitabex.cv.LST.scorer.ImageScore;
import com.mitabex.cv.dict.SeqDict;
import com.mitabex.cv.fpursuit.bow.HybridFeaExtractor;
import com.mitabex.cv.fpursuit.bow.PatchBasedFeature;
import com.mitabex.cv.utility.DirVistor;
import com.mitabex.cv.utility.FileUtility;
import com.mitabex.cv.utility.MyImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapreduce.Mapper;

public class GeneralBoWMapper extends Mapper<LongWritable, SampleImage, IntWritable, ImageScore> {
    /**
     * Loaded in place by setup from dict.file and queried by map for every patch.
     */
    SeqDict  seqDict         = new SeqDict(2000, 64);

    /**
     * Only the true branch counts anything in map; when false, no patch is counted and every
     * emitted score is zero.
     */
    boolean  useSeqDict      = true;
    /**
     * Patch size passed to the colour feature extractor.
     */
    int patchSize = 30;

    /**
     * Filled by loadAllDicts and keyed by the tag taken from each file name; map reads only
     * seqDict.
     */
    HashMap<String, SeqDict> dicts = new HashMap<String, SeqDict>();
    
    /**
     * Increments wordID's count, creating it at 1.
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
     * Unseen IDs read as 0, so every dictionary word gets a row.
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
     * Euclidean distance over fea1's length; fea2 must be at least that long.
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
        // Records without a first image produce no output.
        byte[] imContent = value.getFirstImContent();

        System.out.println(key + " " + value.getImageID() + " " + value.getPositive());

        if (imContent != null) {
            Configurations.map_red_temp_dir = System.getProperty("java.io.tmpdir");
     
            // The name carries the task attempt ID, so concurrent attempts on one machine write
            // separate files; within one task each record overwrites the same file.
            File tempFile = new File(Configurations.map_red_temp_dir, "temp_" + context.getTaskAttemptID() + ".jpg");
            FileUtility.bytesToFile(imContent, 0, imContent.length, tempFile);
 
            HybridFeaExtractor extractor = new HybridFeaExtractor();
            MyImage image = new MyImage();
            try {
				// A load failure is only printed, and extraction still runs on the image object as
				// it stands.
				image.loadFromFile(tempFile);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
            
            ArrayList<PatchBasedFeature> feas = extractor.extractColorFeas(image.getColorLattice(), patchSize, 5, 5, 5);
            
            
            HashMap<Integer, Integer> wordFreqs = new HashMap<Integer, Integer>();
            System.out.printf("\nfea size:%d", feas.size());
            
            for (PatchBasedFeature fea : feas) {
                int wordID = -1;

                double[] feaVector = fea.getHist();
                
                if(this.useSeqDict) {
                	wordID = seqDict.getWordID(feaVector);
                	System.out.printf("\nwordID:%d", wordID);
                	addFreq(wordFreqs, wordID);
                }
                
            }
            
            int dictSize = 0;
            
            // Only IDs below dictSize are written; counts for other IDs stay in wordFreqs.
            dictSize = seqDict.getSize();
            
            // Example: dictSize 4 and patch words 1, 3, 3 give writes (0, 0.0), (1, 1.0), (2,
            // 0.0), (3, 2.0), each with positive false and this image's ID.
            for (int i = 0; i < dictSize; i++) {
                ImageScore imscore = new ImageScore();
                imscore.setImageID(value.getImageID());
                imscore.setPositive(false);
                int freq = getFreq(wordFreqs, i);
                if(freq != 0)
                	System.out.printf("\nfreq:%d", freq);
                // The count rides in the hog score field, which the reducer reads back.
                imscore.setHogScore((double) freq);

                try {
                    context.write(new IntWritable(i), imscore);
                }
                catch (InterruptedException e) {
                    // Restores the interrupt flag before wrapping; either failure aborts the task.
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
     * Writes all bytes to fileName, replacing any existing file; an IOException is only printed.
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
        
    // tag is the text between a fixed-length path prefix and ".dict"
    String getTagName(String dictName) {
    	// The name must contain ".dict" at or past the cut point, or substring throws
    	// StringIndexOutOfBoundsException; loadAllDicts calls this only for names containing
    	// ".dict".
    	int pos = dictName.indexOf(".dict");
    	return dictName.substring(45, pos);
    }
    
    /**
     * Loads every listed file under dirName into dicts, skipping names that contain ".swp" or lack
     * ".dict"; a later file with the same tag replaces an earlier one.
     */
    void loadAllDicts(Configuration conf, String dirName) throws IOException {
    	ArrayList<String> files = new ArrayList<String>();
    	
    	DirVistor.listAllFiles(conf, dirName, files);
    	
    	FileSystem fs = FileSystem.get(conf);
    	
    	for(String file : files) {
    		SeqDict dict = new SeqDict();
    		System.out.println(file);
    		if(!file.contains(".dict") || file.contains(".swp"))
    			continue;
    		
    		FSDataInputStream input = fs.open(new Path(file));
    		
    		dict.loadDictFromStream(input, 64);
    		
    		String tag = getTagName(file);
    		
    		System.out.println(tag);
    		
    		dicts.put(tag, dict);
    		
    		input.close();
    	}
    }
    
    @Override
    protected void setup(Context context) throws IOException, InterruptedException {
        Configuration conf = context.getConfiguration();
        FileSystem fs = FileSystem.get(conf);
               
        String dictFile = conf.get("dict.file");
        // conf.get returns null if dict.file is unset, so that key must be set.
        FSDataInputStream input = fs.open(new Path(dictFile));        

        seqDict.loadDictFromStream(input, 125);
        
        input.close();
    }
}
