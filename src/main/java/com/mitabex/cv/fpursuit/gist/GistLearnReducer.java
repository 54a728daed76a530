/*
 * Joins the gain records for one tag into a single comma-separated output line. The records are
 * copied into a list, sorted by GainRecord's own ordering, and appended in that order until the
 * first one whose gain is not positive.
 */
package com.mitabex.cv.fpursuit.gist;

import com.mitabex.cv.fpursuit.bow.GainRecord;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;

public class GistLearnReducer extends
Reducer<Text,GainRecord,NullWritable,Text> {
    @Override
    public void reduce(Text key, Iterable<GainRecord> values, org.apache.hadoop.mapreduce.Reducer<Text,GainRecord,NullWritable,Text>.Context context) {
        //sort according to the gain
         ArrayList<GainRecord> records=new ArrayList<GainRecord>(); 
         for(GainRecord result:values){
             // Each field is copied because Hadoop reuses one value object across the iteration.
             // Storing result directly would fill the list with references to the last record.
             GainRecord  record=new GainRecord();
             record.feaID=result.feaID;
             record.gain=result.gain;
             record.lam=result.lam;
             record.lz=result.lz;
             records.add(record);
         }
         Collections.sort(records);
          String  output=new String();
          output+=String.format("%s",key.toString());
          for(int i=0;i<records.size();i++){
              GainRecord record=records.get(i);
              if(record.gain>0)
                  output+=String.format(Locale.ROOT, ",%d,%.4f,%.4f,%.4f",record.feaID,record.gain,record.lam,record.lz);
              else
                  break;
              
          }
            try {

                context.write(NullWritable.get(),new Text(output));
        } catch (IOException e) {
             throw new RuntimeException(e);
        } catch (InterruptedException e) {
             Thread.currentThread().interrupt();
             throw new RuntimeException(e);
        }
    }
}
