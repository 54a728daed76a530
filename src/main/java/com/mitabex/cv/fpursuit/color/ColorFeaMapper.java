/*
 * Computes the same normalized 5x5x5 RGB histogram as ColorFeaExtractor but returns it in a
 * ColorFeaMap, the per-image form that PursuitableColorFea.score takes. The input is indexed
 * content[channel][row][column], with channels 0, 1 and 2 binned as red, green and blue. main
 * loads one image and prints its 125 bin values.
 */
package com.mitabex.cv.fpursuit.color;

import com.mitabex.cv.fpursuit.FeatureMap;
import com.mitabex.cv.fpursuit.FeatureMapper;
import com.mitabex.cv.utility.MyImage;

import java.io.File;
import java.io.IOException;

public class ColorFeaMapper extends FeatureMapper {

    @Override
    public FeatureMap map(String fileName) {
        return null;
    }

    /* (non-Javadoc)
     * @see com.mitabex.cv.fpursuit.FeatureMapper#map(short[][][])
     */
    @Override
    public FeatureMap map(short[][][] content) {
        double[][][] fea=new double[PursuitableColorFea.R_BINS][PursuitableColorFea.G_BINS][PursuitableColorFea.B_BINS];
        int height=content[0].length;
        int width=content[0][0].length;
        double  rBin=255/(double)PursuitableColorFea.R_BINS;
        double  gBin=255/(double)PursuitableColorFea.G_BINS;
        double  bBin=255/(double)PursuitableColorFea.B_BINS;
        ColorFeaMap  map=new ColorFeaMap();
        int pos=0;
        
        
        for(int i=0;i<height;i++){
            for(int j=0;j<width;j++){
                
                    int r=(int)(content[0][i][j]/rBin);
                    int g=(int)(content[1][i][j]/gBin);
                    int b=(int)(content[2][i][j]/bBin);
                    r=Math.min(r, 4);
                    g=Math.min(g,4);
                    b=Math.min(b, 4);
                    // Bins are clamped to 4 because a channel value of 255 divides to exactly 5.
                    fea[r][g][b]++;
                
            }
        }
        
        double sum=0;
        for(int i=0;i<5;i++)
        {
            for(int j=0;j<5;j++)
            {
                for(int k=0;k<5;k++)
                {
                    // The flattened index is r*25 + g*5 + b, so a pixel (255, 100, 0), which falls
                    // in bins (4, 1, 0), counts toward index 105.
                    map.colorHist[pos++]=fea[i][j][k];
                    sum+=fea[i][j][k];
                }
            }
        }
        sum=Math.max(0.0001, sum);
        for(int i=0;i<map.colorHist.length;i++){
            map.colorHist[i]/=sum;
        }

        return map; 
    }

    public static void main(String[] args) throws IOException {
        ColorFeaMapper mapper=new ColorFeaMapper();
        MyImage  image=new MyImage();
        image.loadFromFile(new File("/Users/someuser/fashion/1.jpg"));
        // The cast holds because map(short[][][]) always returns a ColorFeaMap.
        ColorFeaMap  map=(ColorFeaMap) mapper.map(image.getColorLattice());
        for(int i=0;i<map.colorHist.length;i++)
            System.out.printf("%.4f,", map.colorHist[i]);
        
    }

}
