/*
 * Holds one color histogram feature that can be scored against a ColorFeaMap and stored as a
 * single comma-separated line. load and obj2String share the layout: id, length, the histogram
 * values, then the three trailing values lam, lz and gain.
 */
package com.mitabex.cv.fpursuit.color;

import com.mitabex.cv.fpursuit.FeatureMap;
import com.mitabex.cv.fpursuit.PursuitableBase;
import com.mitabex.cv.utility.DistUtl;

import java.util.StringTokenizer;

/**
 * @desc color histogram descriptor, which contains a line of feature data
 */
public class PursuitableColorFea extends PursuitableBase {

   final public static  int R_BINS=5;
   final public static  int G_BINS=5;
   final public static  int B_BINS=5;
   double[] colorHist=new double[R_BINS*G_BINS*B_BINS];
   public  PursuitableColorFea(){
       featureType=2;
   }
    /* (non-Javadoc)
     * @see com.mitabex.cv.fpursuit.PursuitableBase#score(com.mitabex.cv.fpursuit.FeatureMap)
     */
    @Override
    public double score(FeatureMap image) {
        // Any FeatureMap other than a ColorFeaMap makes this cast throw ClassCastException.
        ColorFeaMap   map=(ColorFeaMap)image;
        return DistUtl.L2Dist(map.colorHist, colorHist);
    }
    @Override
    public String toString() {
        return String.format("color,lam:%.4f,lz:%.4f gain:%.4f", lam,lz,gain);
    }

    @Override
    public void load(String line) {
        StringTokenizer tokenizer=new StringTokenizer(line,",");
        feaID=Integer.parseInt(tokenizer.nextToken());
        // The stored length sizes the array, so a line may carry a histogram of any length, not
        // only the 125 bins set up by default.
        int len=Integer.parseInt(tokenizer.nextToken());
        colorHist=new double[len];
        for(int i=0;i<len;i++)
        {
            colorHist[i]=Double.parseDouble(tokenizer.nextToken());   
        }
       
        
        lam=Double.parseDouble(tokenizer.nextToken());
        lz=Double.parseDouble(tokenizer.nextToken());
        gain=Double.parseDouble(tokenizer.nextToken());
       
    }

    /* (non-Javadoc)
     * @see com.mitabex.cv.fpursuit.PursuitableBase#obj2String()
     */
    @Override
    public String obj2String() {
        String line=String.format("%d,%d",feaID,colorHist.length);
        for(int i=0;i<colorHist.length;i++)
        {
            // Values are written with four decimals, so saving and then loading rounds them.
            line+=String.format(",%.4f",colorHist[i]);
        }
        line+=String.format(",%.4f,%.4f,%.4f",lam,lz,gain);
        return line;
    }

}
