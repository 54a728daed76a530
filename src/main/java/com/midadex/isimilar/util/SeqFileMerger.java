/*
 * Concatenates the records of several Hadoop SequenceFiles into one uncompressed SequenceFile,
 * copying raw key and value bytes without deserializing them. Callers construct it with the output
 * key and value classes, register inputs with addFile, set the target with outputFile, then call
 * run. run reads each input in the order it was added and appends its records to a single writer.
 */
package com.midadex.isimilar.util;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.DataOutputBuffer;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.WritableComparable;

public class SeqFileMerger {
    /**
     * Insertion-ordered set, so inputs are merged in the order added and a path added twice is
     * read only once.
     */
    private Set<Path> files = new LinkedHashSet<Path>();
    private Path outputFile = null;
    private Class<? extends WritableComparable> keyClass;
    private Class<?> valueClass;
    private FileSystem fs;

    public SeqFileMerger(Configuration conf, 
            Class<? extends WritableComparable> keyClass, 
            Class<?> valueClass) throws IOException{
        if(conf==null) throw new IllegalArgumentException("Configuration is null");
        this.fs = FileSystem.get(conf);
        this.keyClass = keyClass;
        this.valueClass = valueClass;
    }
    
    public synchronized void addFile(Path file)throws IOException{
        if(fs.getFileStatus(file).isDir()){
            // A directory input is read through its child named data.
            this.files.add(new Path(file,"data"));
        }else{
            this.files.add(file);
        }
    }
    
    public void outputFile(Path output){
        this.outputFile = output;
    }
    
    
    public void run() throws IOException{
        // outputFile must be called before run.
        if(outputFile==null){
            throw new IOException("No output file");
        }
        DataOutputBuffer keyBuffer = new DataOutputBuffer();
        SequenceFile.Writer writer = SequenceFile.createWriter(fs, fs.getConf(),
                                                               this.outputFile, 
                                                                       keyClass, 
                                                                       valueClass, 
                                                                       SequenceFile.CompressionType.NONE);;
        
        SequenceFile.Reader reader;
        SequenceFile.ValueBytes valueBuffer ;
        for(Path file: files){
            reader = createSeqFileReader(file);
            valueBuffer = reader.createValueBytes();
            // The buffer accumulates whatever is written to it, so it is emptied before every raw
            // read to hold exactly one key.
            keyBuffer.reset();
            // nextRaw returns -1 once the reader reaches the end of the file.
            while(reader.nextRaw(keyBuffer, valueBuffer)!=-1){
                writer.appendRaw(keyBuffer.getData(), 0, keyBuffer.getLength(), valueBuffer);
                keyBuffer.reset();
            }
            reader.close();
            System.out.println("Finished file "+file);
        }
        writer.close();
        
        System.out.println("Done!");
    }
    
    private SequenceFile.Reader createSeqFileReader(Path file) throws IOException{
        return new SequenceFile.Reader(fs, file, fs.getConf());
    }
}
