/*
 * Computes central-difference gradients and their magnitude at the interior pixels of a grayscale
 * image stored as rows of shorts, next to a histogram array of histBins entries.
 */
package com.mitabex.cv.imqual;

public class GradientDistr {
    int histBins = 10;
    
    public double[] gradientHist(short[][] image){
        double[] gradHist = new double[histBins];
        
        int rows = image.length;
        // An image with no rows throws here; fewer than three rows or columns leave the loops with
        // no iterations.
        int cols = image[0].length;
        
        // only the first interior row is scanned before returning
        for(int i = 1; i < rows-1; i++){
            for(int j = 1; j < cols -1; j++){
                if(i >= 1 && i <= image.length-2 && j >= 1 && j <= image[0].length-2){
                    // E.g. left and right neighbours 10 and 16 give dx=6; with dy=8 the magnitude
                    // is 10.
                    double dx = image[i][j+1] - image[i][j-1];
                    double dy = image[i+1][j] - image[i-1][j];
                    double mag = Math.sqrt(dx*dx + dy*dy);
                }
            }
            return null;
        }
        return null;
    }
}
