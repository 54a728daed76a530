/*
 * Keeps a map from each tag to its list of integer image IDs, loaded from and saved to a text file
 * via FileUtility with a Hadoop Configuration. Each line is a tag followed by comma-separated IDs,
 * and save writes the same layout that loadEntry reads.
 */
package com.mitabex.cv.fpursuit.bow;

import com.mitabex.cv.utility.FileUtility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.hadoop.conf.Configuration;

public class Tag2ImsTable {
    HashMap<String,ArrayList<Integer>> tag2ImsMap=new HashMap<String,ArrayList<Integer>>();

    public ArrayList<String> getAllTags()
    {
        Iterator<Map.Entry<String,ArrayList<Integer>>> iter=tag2ImsMap.entrySet().iterator();
        ArrayList<String> tags=new ArrayList<String>();
        while(iter.hasNext())
        {
            Map.Entry<String,ArrayList<Integer>> entry=(Map.Entry<String,ArrayList<Integer>>)iter.next();
            tags.add(entry.getKey());
        }

        return tags;

    }
    /**
     * Returns null for an unknown tag; the returned list is the one held in the map, so changing
     * it changes the table.
     */
    public ArrayList<Integer> getImIndice(String tag)
    {
        return tag2ImsMap.get(tag);
    }
    /**
     * Splits on commas, so "wien,3,17" maps "wien" to [3, 17]; a line with only a tag gives an
     * empty list, a repeated tag replaces the earlier list, and an empty line throws from
     * nextToken.
     */
    void loadEntry(String line)
    {
        StringTokenizer tokenizer=new StringTokenizer(line,",");
        String tag=tokenizer.nextToken();

        ArrayList<Integer> imIDs=new ArrayList<Integer>();
        while(tokenizer.hasMoreTokens())
        {
            imIDs.add(Integer.parseInt(tokenizer.nextToken()));
        }
        tag2ImsMap.put(tag,imIDs);
    }
    /**
     * Adds to whatever is already in the map rather than clearing it first.
     */
    public void load(Configuration conf,String fileName) throws IOException
    {

        ArrayList<String> lines=FileUtility.loadLines(conf, fileName);
        for(String line:lines)
            loadEntry(line);



    }
    public void save(Configuration conf,String fileName) throws IOException
    {
        ArrayList<String> lines=new ArrayList<String>();
        // Lines follow HashMap iteration order, not the order in which entries were loaded.
        Iterator<Map.Entry<String,ArrayList<Integer>>> iter=tag2ImsMap.entrySet().iterator();
        while(iter.hasNext())
        {
            String line=new String();
            Map.Entry<String,ArrayList<Integer>> entry=(Map.Entry<String,ArrayList<Integer>>)iter.next();
            line+=entry.getKey();
            for(int i=0;i<entry.getValue().size();i++)
            {
                line+=String.format(",%d",entry.getValue().get(i));
            }

            lines.add(line);

        }
        FileUtility.saveLinesToFile(conf, fileName, lines);


    }
    public static void main(String[] args) throws IOException
    {
        Tag2ImsTable table=new Tag2ImsTable();
        table.load(new Configuration(),"/Users/someuser/bow/tag2imlist.data");
        ArrayList<Integer> imIDs=table.getImIndice("wien");
        for(Integer id:imIDs)
            System.out.println(id);
        
    }
}
