/*
 * Builds a normalized 5x5x5 RGB color histogram from an image given as three channel planes. It
 * returns the histogram as the only element of a list, wrapped in a PursuitableColorFea. Pixel
 * counts are gathered in a 3-D array, flattened in r, g, b order and divided by their total, so
 * for a non-empty image the 125 bins sum to one.
 */
package com.mitabex.cv.fpursuit.color;

import com.mitabex.cv.fpursuit.PursuitableBase;
import com.mitabex.cv.fpursuit.PursuitableExtractor;

import java.util.ArrayList;

public class ColorFeaExtractor extends PursuitableExtractor {

    /* (non-Javadoc)
     * @see com.mitabex.cv.fpursuit.PursuitableExtractor#extractFeas(java.lang.String)
     */
    @Override
    public ArrayList<PursuitableBase> extractFeas(String sampleDir) {
        return null;
    }

    /* (non-Javadoc)
     * @see com.mitabex.cv.fpursuit.PursuitableExtractor#extractFeas(short[][][])
     */
    @Override
    public ArrayList<PursuitableBase> extractFeas(short[][][] content) {
        ArrayList<PursuitableBase>  feas=new ArrayList<PursuitableBase>();
        double[][][] fea=new double[PursuitableColorFea.R_BINS][PursuitableColorFea.G_BINS][PursuitableColorFea.B_BINS];
        int height=content[0].length;
        int width=content[0][0].length;
        // Each bin spans 255/5 = 51 levels. A value of 100 falls in bin 1 (100/51 ≈ 1.96), while
        // 255 gives 5 and is clamped to 4 below.
        double  rBin=255/(double)PursuitableColorFea.R_BINS;
        double  gBin=255/(double)PursuitableColorFea.G_BINS;
        double  bBin=255/(double)PursuitableColorFea.B_BINS;
        PursuitableColorFea  pfea=new PursuitableColorFea();
        int pos=0;
        
        
        for(int i=0;i<height;i++){
            for(int j=0;j<width;j++){
                
                    int r=(int)(content[0][i][j]/rBin);
                    int g=(int)(content[1][i][j]/gBin);
                    int b=(int)(content[2][i][j]/bBin);
                    r=Math.min(r, 4);
                    g=Math.min(g,4);
                    b=Math.min(b, 4);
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
                    pfea.colorHist[pos++]=fea[i][j][k];
                    sum+=fea[i][j][k];
                }
            }
        }
        // The floor keeps the division finite when no pixel was counted, such as when the rows
        // have zero width, and leaves every bin at zero.
        sum=Math.max(0.0001, sum);
        for(int i=0;i<pfea.colorHist.length;i++){
            pfea.colorHist[i]/=sum;
        }
        feas.add(pfea);
        return feas; 
    }

}
