/*
 * Base feature holding a type tag and a histogram array; setHist keeps the caller's array itself,
 * so later changes to that array show up in the feature.
 */
package com.mitabex.cv.fpursuit.bow;

public class PatchBasedFeature
{
    public static final int PATCH_COLOR_FEATURE = 0x1;
    public static final int PATCH_GABOR_FEATURE = 0x2;  
    int feaType;
    double hist[];    
    
    public PatchBasedFeature() {
	}    
    
    public void setHist(double hist[])
    {
        this.hist = hist;    
        
    }
    
    public double[] getHist()
    {
    	return hist;
    }
    
    public void print()
    {
        System.out.printf("\n");
        for(int i = 0; i<hist.length; i++)
            System.out.printf(",%.4f",hist[i]);
        
    }
    
}
