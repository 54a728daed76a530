/*
 * Scores each feature against each tag in a Hadoop map step. setup reads the sample count and the
 * tag-to-image table from the job configuration and sizes the shared value buffer. Each map call
 * then parses one feature row into that buffer and, for every tag, uses ParamEstimator to compare
 * the values of the tag's images with the values of all samples. Results with positive gain are
 * written keyed by tag, so one reduce call receives every feature's record for that tag. setup
 * must run before map, because map relies on the buffer and the table it fills.
 */
package com.mitabex.cv.fpursuit.gist;

import com.mitabex.cv.fpursuit.Param;
import com.mitabex.cv.fpursuit.ParamEstimator;
import com.mitabex.cv.fpursuit.bow.GainRecord;
import com.mitabex.cv.fpursuit.bow.Tag2ImsTable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;

public class GistLearnMapper extends Mapper<LongWritable, Text, Text,GainRecord> {
   Tag2ImsTable  tag2ImsTable=new Tag2ImsTable();
    /**
     * Number of values expected in each input row, taken from total.size in setup.
     */
    int totalSamples; 
    int selectSamples;
    int feaID;
    int[]  posSampleIDs;
    double[] posData;
    /**
     * Reused across map calls: each row overwrites it, so it only ever holds the current feature's
     * values.
     */
    double[]  allData;

    private void loadData(String line)
    {
        // The row must hold the feature ID followed by at least totalSamples comma-separated
        // numbers, each divided by ten. With total.size 3, the row "7,10,20,5" gives feaID 7 and
        // the values 1.0, 2.0, 0.5. Too few tokens throws NoSuchElementException, and extra tokens
        // are ignored.
        StringTokenizer tokenizer=new StringTokenizer(line,",");
        feaID=Integer.parseInt(tokenizer.nextToken());
        for(int i=0;i<totalSamples;i++)
        {
            allData[i]=Double.parseDouble(tokenizer.nextToken())/10.0;
        }
    }
         
          
    @Override
    public void map(LongWritable key, Text value, org.apache.hadoop.mapreduce.Mapper<LongWritable,Text, Text,GainRecord>.Context context) {
        ArrayList<String> tags=tag2ImsTable.getAllTags();
        
        loadData(value.toString());

           // Every sample gets weight 1, and this same array is passed to the estimator for every
           // tag of this row.
           double[] weights=new double[totalSamples];
           for(int i=0;i<totalSamples;i++)
                   weights[i]=1;
           for(int j=0;j<tags.size();j++)
           {
               String tag=tags.get(j);
               if(tag.contains("moose"))
                       System.out.println();
               //get selected pos sample
               ArrayList<Integer>  imIndice=tag2ImsTable.getImIndice(tag);
               // Picks this tag's images out of the row: indices 0 and 2 of the values 1.0, 2.0,
               // 0.5 give 1.0, 0.5.
               posData=new double[imIndice.size()];
               for(int i=0;i<imIndice.size();i++)
               {
                    posData[i]=allData[imIndice.get(i)];      
               }
               ParamEstimator estimator=new ParamEstimator();
               estimator.weights=weights;
               estimator.lamIntervals=100;
               estimator.setPosData(posData);
               estimator.setRefData(allData);
               Param  param=estimator.paramEstimate();
               GainRecord  record=new GainRecord();
               record.feaID=feaID;
               record.gain=param.gain;
               record.lam=param.lam;
               record.lz=param.lz;
               System.out.printf("\nfeaID:%d, gain:%.4f,lam:%.4f",record.feaID,record.gain,record.lam);
               try {
                   // Only records with positive gain are emitted; all others are dropped here.
                   if(record.gain>0)
                       context.write(new Text(tag), record);
            } catch (IOException e) {
                throw new RuntimeException(e);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before wrapping, so the framework can still see the
                // interruption.
                Thread.currentThread().interrupt();
                throw new RuntimeException(e);
            }
           }
    }

    private  boolean  loadPosIDs(InputStream input){
        InputStreamReader  reader=new InputStreamReader(input);
        BufferedReader  br=new BufferedReader(reader);
        String line=null;
        try {
           line=br.readLine();
           StringTokenizer tokenizer=new StringTokenizer(line,",");
           int samples=0;
           while(tokenizer.hasMoreTokens())
           {
                int ID=Integer.parseInt(tokenizer.nextToken());
                posSampleIDs[samples++]=ID;
           }
        
        } catch (IOException e) {
            e.printStackTrace();
           return false;
        }
        
        return  true;
    }
    @Override
    protected void setup(org.apache.hadoop.mapreduce.Mapper<LongWritable,Text, Text,GainRecord>.Context context) throws IOException, InterruptedException {
        Configuration  conf=context.getConfiguration();
        FileSystem   hdfs=FileSystem.get(conf);
        String idFile=conf.get("id.file");
        totalSamples=conf.getInt("total.size", -1);
        // total.size must be set, because the default of -1 makes this allocation throw.
        allData=new double[totalSamples];
        
        ///load entries
        totalSamples=conf.getInt("total.size", -1);
        tag2ImsTable.load(conf, conf.get("tag2id.file"));
        
    }
    
    
}
