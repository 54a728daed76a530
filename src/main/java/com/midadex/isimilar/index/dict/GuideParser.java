/*
 * Parses one colon-separated guide line into a GuideRecord subtype, chosen by the first field and,
 * for type 1, by a second field. "1:1:<numbers>" gives a RecordWithCentroid, "1:2:<name>" gives a
 * RecordWithFile, and "2:<subnodes>:<parent>" gives an ExpansionMark. Null, empty or unknown-type
 * input returns null.
 */
package com.midadex.isimilar.index.dict;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class GuideParser {
	public GuideParser()
	{
	}
	
	GuideRecord parseRecord(String record)
	{
		if ( record == null )
			return null;
		
		if ( record.isEmpty() )
			return null;
		
		// Fields are read strictly in order, so a line with too few fields makes nextToken throw
		// NoSuchElementException instead of returning null.
		StringTokenizer tk = new StringTokenizer(record, ":", false);
		
		//parse type
		String type = tk.nextToken();
		if ( !type.equals("1") && !type.equals("2") ) {
			System.out.println("malformed record when parsing major type");
			return null;
		}
		
		if ( type.equals("1") ) {
			
			String subType = tk.nextToken();
			if ( !subType.equals("1") && !subType.equals("2") ) {
				System.out.println("malformed record when parsing sub type");
				return null;
			}
			
			if ( subType.equals("1") ) {
				RecordWithCentroid centroidRecord = new RecordWithCentroid(record);
				//parse vector
				String centroidPart = tk.nextToken();
				StringTokenizer tkForCentroid = new StringTokenizer(centroidPart, ",", false);
				ArrayList<Double> centroid = new ArrayList<Double>();
				int index = 0;
				while ( tkForCentroid.hasMoreElements() ) {
					centroid.add(Double.parseDouble(tkForCentroid.nextToken()));
				}
				// With "1:1:0.5,1.5,3" the list is [0.5, 1.5, 3.0], so center is {0.5, 1.5} and
				// the cluster size is 3; the list must hold at least the size value.
				double[] center = new double[centroid.size() - 1]; //the last element is the cluster size
				for ( int i = 0; i < centroid.size() - 1; i++ )
					center[i] = centroid.get(i);
				centroidRecord.setCentroid(center);
				//set the cluster size
				double clusterSize = centroid.get(centroid.size() - 1);
				centroidRecord.setClusterSize((int)clusterSize);
				return centroidRecord;
			}
			else if ( subType.equals("2") ) {
				RecordWithFile fileRecord = new RecordWithFile(record);
				String fileName = tk.nextToken();
				fileRecord.setFileName(fileName);
				return fileRecord;
			}
		}
		
		if ( type.equals("2") ) {
			// The subnode count comes before the parent ID, so "2:2:3" from main gives subNodes 2
			// and parentID 3; a non-integer field throws NumberFormatException.
			String subNodesPart = tk.nextToken();
			String parentIDPart = tk.nextToken();
			ExpansionMark expansionMark = new ExpansionMark(record);
			expansionMark.setParentID(Integer.parseInt(parentIDPart));
			expansionMark.setSubNodes(Integer.parseInt(subNodesPart));
			return expansionMark;
		}
		
		return null;
	}
	
	public static void main(String[] args)
	{
		GuideParser parser = new GuideParser();
		GuideRecord record = parser.parseRecord("2:2:3");
		System.out.println(record);
		return;
	}
}
