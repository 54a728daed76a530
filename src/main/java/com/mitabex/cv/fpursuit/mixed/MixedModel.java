/*
 * Holds an ordered list of features of three kinds and scores an image as a natural-log
 * probability by summing each feature's weighted score minus its normalizer. Features come from
 * comma-separated text lines whose first field is a type code that picks the feature class through
 * a static map. For Hadoop's Writable contract, each feature is stored as its type code plus its
 * text form and rebuilt through that same path. save writes the whole model as one SequenceFile
 * value, and the static load reads it back.
 */
package com.mitabex.cv.fpursuit.mixed;

import com.mitabex.cv.fpursuit.PursuitableBase;
import com.mitabex.cv.fpursuit.color.PursuitableColorFea;
import com.mitabex.cv.fpursuit.patch.PursuitablePatchFea;
import com.mitabex.cv.fpursuit.texture.PursuitableTextureFea;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Writable;

/**
 * The MixedModel class.
 * It allows combination of more than one kind of features.
 */
public class MixedModel implements Writable{
    /**
     * Order is kept: prob sums over every entry, and write emits entries in this order.
     */
    ArrayList<PursuitableBase> selected = new ArrayList<PursuitableBase>();
    
    /**
     * Type codes read from text or streams are looked up here, so the values of getFeatureType()
     * must be keys for write and readFields to round-trip.
     */
    static HashMap<Integer, Class> feaClassMap = new HashMap<Integer, Class>();
    
    static {
        feaClassMap.put(1, PursuitablePatchFea.class);
        feaClassMap.put(2, PursuitableColorFea.class);
        feaClassMap.put(3, PursuitableTextureFea.class);
    }
    
    
    /**
     * Load mixed model from strings.
     * 
     * @param lines
     * @throws InstantiationException
     * @throws IllegalAccessException
     */
    public void load(ArrayList<String> lines) 
        throws InstantiationException, IllegalAccessException {
        // Entries are appended without clearing, so loading the same lines twice duplicates
        // features.
        for (String line : lines) {
            load(line);
        }
    }
    
    
    /**
     * Load mixed model from strings.
     * 
     * @param line
     * @throws InstantiationException
     * @throws IllegalAccessException
     */
    public void load(String line) throws InstantiationException, IllegalAccessException {
        StringTokenizer tokenizer = new StringTokenizer(line, ",");
        // The first comma field is the type code: a line starting "2," yields a
        // PursuitableColorFea, which then receives the whole line, code included.
        int feaType = Integer.parseInt(tokenizer.nextToken());
        Class feaClass = feaClassMap.get(feaType);
        // Reflection needs an accessible no-argument constructor on each mapped class.
        PursuitableBase fea = (PursuitableBase)feaClass.newInstance();
        fea.load(line);
        selected.add(fea);
    }
    
    
    /**
     * Compute the natural-log of the probability estimate.
     * 
     * @param image
     * @return
     */
    public double prob(short[][][] image) {
        double sum = 0;
        for (PursuitableBase fea : selected) {
            double score = fea.score(image);
            // Worked example: lam 0.5, score 4 and lz 1.2 give a gain of 0.8; a model with no
            // features returns 0.
            double gain = fea.lam * score - fea.lz;
            sum += gain;
        }
        return sum;
    }
    
    
    /**
     * Read the MixedModel class from stream.
     */
    @Override
    public void readFields(DataInput in) throws IOException {
        // Entries are appended to any already present, so reusing one instance for several reads
        // accumulates features.
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            int feaType = in.readInt();
            String line = in.readUTF();
            Class feaClass = feaClassMap.get(feaType);
            try {
                PursuitableBase fea = (PursuitableBase)feaClass.newInstance();
                fea.load(line);
                selected.add(fea);
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }   
        }
    }

    /**
     * Write the mixed Model to stream. 
     */
    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(selected.size());
        for (int i = 0; i < selected.size(); i++) {
            // The type code goes before the text, which is the order readFields expects.
            out.writeInt(selected.get(i).getFeatureType());
            out.writeUTF(selected.get(i).obj2String());
        }
    }
    
    
    /**
     * Save the model to file.
     * 
     * @param conf
     * @param fileName
     * @throws IOException
     */
    public void save(Configuration conf, String fileName) throws IOException {
        FileSystem fs = FileSystem.get(conf);
        SequenceFile.Writer writer = SequenceFile.createWriter(
                fs, 
                conf, 
                new Path(fileName), 
                LongWritable.class, 
                MixedModel.class);
        // The model is the only record, stored under key 0.
        writer.append(new LongWritable(0), this);
        writer.close();
    }
    
    
    /**
     * Load the model from file.
     * 
     * @param conf
     * @param fileName
     * @return
     * @throws IOException
     */
    public static MixedModel load(Configuration conf, String fileName) throws IOException {
        FileSystem fs = FileSystem.get(conf);
        SequenceFile.Reader reader = new SequenceFile.Reader(fs, new Path(fileName), conf);
        MixedModel model = new MixedModel();
        LongWritable key = new LongWritable();
        // Only the first record is read, and null is returned when the file has none.
        boolean suc = reader.next(key, model);
        if (suc) {
            return model;
        } else {
            return null;
        }
    }
    
    /**
     * Loads a model from a fixed path and prints each feature.
     */
    public static void main(String[] args) throws IOException {
        MixedModel model = load(new Configuration(), "/Users/someuser/mixedModel.data");
        for (PursuitableBase fea : model.selected) {
            System.out.println(fea);
        }
    }
}
