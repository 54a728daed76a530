/*
 * Resizes images held as per-channel matrices of short values, either by bilinear resampling to a
 * requested size or by keeping one pixel per step-by-step block. The file-based entry points load
 * an image through MyImage and take its three-plane colour lattice. They run the matching matrix
 * method and pass the result to writeImage, which packs planes 0, 1 and 2 as red, green and blue
 * into an opaque PNG. When smoothing is requested, each plane first goes through a Filter set up
 * with a 3x3 mask. Each call builds its own Filter, and no state is shared between calls.
 */
package com.mitabex.compression;

import com.mitabex.cv.filter.Filter;
import com.mitabex.cv.utility.MyImage;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Implements Compressor; the step-based file method is the override, and the other public
 * overloads add size, ratio and smoothing options.
 */
public class MeanCompressor implements Compressor {

    // Resizes with bilinear interpolation, optionally smoothing with a 3x3 Gaussian mask first.
    public  short[][] compress(short[][] input, int height, int width, boolean keepRatio, boolean smooth) {
        if(input == null) {
            return null;
        }

        // Only a null input returns early; an empty outer array fails here with
        // ArrayIndexOutOfBoundsException.
        int rows = input.length;
        int cols = input[0].length;
        Filter filter = new Filter();
        int maskSize = 3;
        double[][] maskReal = new double[maskSize][maskSize];
        double[][] maskIm = new double[maskSize][maskSize];
        // Weights of 1/16, 2/16 and 4/16 sum to exactly 1 (4×0.0625 + 4×0.125 + 0.25).
        maskReal[0][0] = 0.0625;
        maskReal[0][1] = 0.125;
        maskReal[0][2] = 0.0625;
        maskReal[1][0] = 0.125;
        maskReal[1][1] = 0.25;
        maskReal[1][2] = 0.125;
        maskReal[2][0] = 0.0625;
        maskReal[2][1] = 0.125;
        maskReal[2][2] = 0.0625;
        filter.setMask(maskReal, maskIm);
        short[][] gray = null;
        // Without smoothing, gray is the caller's array itself, which is only read, never written.
        if(!smooth) {
            gray = input;
        } else {
            gray = filter.filterEnergy(input);
        }

        // Source coordinates come out as a = i × rows / rowsOut. For example, with rows 1000 and
        // rowsOut 800, output row 1 maps to a = 1.25.
        double unitStepHor = (double)1.0 / cols;
        double unitStepVer = (double)1.0 / rows;
        int rowsOut = height;
        int colsOut = width;
        if(keepRatio) {
            // With keepRatio the width argument is ignored and width follows height. For example,
            // height 800 on a 1000x1500 source gives colsOut 1200. The float cast keeps 800/1000
            // from truncating to 0.
            colsOut = (int)(((float)height / rows) * cols);
        }
        double stepHor = (double)1.0 / colsOut;
        double stepVer = (double)1.0 / rowsOut;
        short[][] output = new short[rowsOut][colsOut];
        for (int i = 0; i < rowsOut; i++) {

            double a = i * stepVer / unitStepVer;
            int samplePosY = Math.min((int)Math.floor(a), rows);
            // Continuing a = 1.25: samplePosY is 1 and v is 0.75, the weight given to row
            // samplePosY against row samplePosY+1.
            double v = 1 - (a - samplePosY);

            for (int j = 0; j < colsOut; j++) {

                double c = j * stepHor / unitStepHor;
                int samplePosX = Math.min((int)Math.floor(c), cols);
                double u = c - samplePosX;

                // On the last source row or column there is no +1 neighbour, so the nearest pixel
                // is copied unblended.
                if(samplePosY == rows - 1 || samplePosX == cols - 1) {
                    output[i][j] = gray[samplePosY][samplePosX];
                } else {
                    // The four weights multiply to ((1-u)+u)((1-v)+v) = 1, so the result stays
                    // within the neighbours' range. The short cast truncates the fraction.
                    double val = gray[samplePosY+1][samplePosX] * (1-u) * (1-v) + gray[samplePosY+1][samplePosX+1] * u * (1-v)
                            + gray[samplePosY][samplePosX] * (1-u) * v + gray[samplePosY][samplePosX+1] * u * v;
                    output[i][j] = (short)val;
                }

            }

        }

        return output;
    }

    /**
     * Same sampling as the single-plane version, applied identically to three planes. Sizes come
     * from plane 0, so planes 1 and 2 must be at least that large.
     */
    public  short[][][] compress(short[][][] input, int height, int width, boolean keepRatio, boolean smooth) {
        if(input == null) {
            return null;
        }

        int rows = input[0].length;
        int cols = input[0][0].length;
        Filter filter = new Filter();
        int maskSize = 3;
        double[][] maskReal = new double[maskSize][maskSize];
        double[][] maskIm = new double[maskSize][maskSize];
        maskReal[0][0] = 0.0625;
        maskReal[0][1] = 0.125;
        maskReal[0][2] = 0.0625;
        maskReal[1][0] = 0.125;
        maskReal[1][1] = 0.25;
        maskReal[1][2] = 0.125;
        maskReal[2][0] = 0.0625;
        maskReal[2][1] = 0.125;
        maskReal[2][2] = 0.0625;
        filter.setMask(maskReal, maskIm);
        short[][] r = null;
        short[][] g = null;
        short[][] b = null;
        if(!smooth) {
            r = input[0];
            g = input[1];
            b = input[2];
        } else {
            // Each plane is filtered on its own with the same mask, so colours are never mixed.
            r = filter.filterEnergy(input[0]);
            g = filter.filterEnergy(input[1]);
            b = filter.filterEnergy(input[2]);
        }
        double unitStepHor = (double)1.0 / cols;
        double unitStepVer = (double)1.0 / rows;
        int rowsOut = height;
        int colsOut = width;
        if(keepRatio) {
            colsOut = (int)(((float)height / rows) * cols);
        }
        double stepHor = (double)1.0 / colsOut;
        double stepVer = (double)1.0 / rowsOut;
        short[][][] output = new short[3][rowsOut][colsOut];
        for (int i = 0; i < rowsOut; i++) {

            double a = i * stepVer / unitStepVer;
            int samplePosY = Math.min((int)Math.floor(a), rows);
            double v = 1 - (a - samplePosY);

            for (int j = 0; j < colsOut; j++) {

                double c = j * stepHor / unitStepHor;
                int samplePosX = Math.min((int)Math.floor(c), cols);
                double u = c - samplePosX;

                if(samplePosY == rows - 1 || samplePosX == cols - 1) {
                    output[0][i][j] = r[samplePosY][samplePosX];
                    output[1][i][j] = g[samplePosY][samplePosX];
                    output[2][i][j] = b[samplePosY][samplePosX];
                } else {
                    double valR = r[samplePosY+1][samplePosX] * (1-u) * (1-v) + r[samplePosY+1][samplePosX+1] * u * (1-v)
                            + r[samplePosY][samplePosX] * (1-u) * v + r[samplePosY][samplePosX+1] * u * v;
                    double valG = g[samplePosY+1][samplePosX] * (1-u) * (1-v) + g[samplePosY+1][samplePosX+1] * u * (1-v)
                            + g[samplePosY][samplePosX] * (1-u) * v + g[samplePosY][samplePosX+1] * u * v;
                    double valB = b[samplePosY+1][samplePosX] * (1-u) * (1-v) + b[samplePosY+1][samplePosX+1] * u * (1-v)
                            + b[samplePosY][samplePosX] * (1-u) * v + b[samplePosY][samplePosX+1] * u * v;
                    output[0][i][j] =  (short)valR;
                    output[1][i][j] =  (short)valG;
                    output[2][i][j] =  (short)valB;
                }

            }

        }

        return output;
    }

    /**
     *
     * RGB分量独立压缩
     * 把图片分成 step * step 的小矩阵，取每个小矩阵的左上角像素作为代表
     */
    private  short[][][] compress(short[][][] input, int step) {
        if(input == null) {
            return null;
        }

        int rows = input[0].length;
        int cols = input[0][0].length;
        Filter filter = new Filter();
        int maskSize = 3;
        double[][] maskReal = new double[maskSize][maskSize];
        double[][] maskIm = new double[maskSize][maskSize];
        maskReal[0][0] = 0.0625;
        maskReal[0][1] = 0.125;
        maskReal[0][2] = 0.0625;
        maskReal[1][0] = 0.125;
        maskReal[1][1] = 0.25;
        maskReal[1][2] = 0.125;
        maskReal[2][0] = 0.0625;
        maskReal[2][1] = 0.125;
        maskReal[2][2] = 0.0625;
        filter.setMask(maskReal, maskIm);
        // Unlike the public overloads, this path always smooths before sampling.
        short[][] r = filter.filterEnergy(input[0]);
        short[][] g = filter.filterEnergy(input[1]);
        short[][] b = filter.filterEnergy(input[2]);

        // Integer division drops partial blocks. For example, 1001 rows with step 4 gives 250
        // output rows. A step of 0 throws ArithmeticException here.
        int rowsOut = rows / step;
        int colsOut = cols / step;
        short[][][] output = new short[3][rowsOut][colsOut];

        for(int k = 1; k <= 3; k++) {
            for (int i = 0; i < rowsOut; i++) {
                for (int j = 0; j < colsOut; j++) {
                    // The top-left pixel of each step-by-step block represents the whole block
                    // after smoothing.
                    output[0][i][j] = r[i * step][j * step];
                    output[1][i][j] = g[i * step][j * step];
                    output[2][i][j] = b[i * step][j * step];
                }
            }
        }


        return output;
    }

    /**
     * Null content writes nothing. Width and height come from plane 0.
     */
    private void writeImage(short[][][] content, String pathName) {
        if(content == null) {
            return;
        }

        try {

            int rows = content[0].length;
            int cols = content[0][0].length;
            BufferedImage imageOut = new BufferedImage(cols, rows, BufferedImage.TYPE_INT_ARGB);
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < cols; j++) {
                    // Channels are packed as R×65536 + G×256 + B. For example, (200, 100, 50)
                    // gives 13132850, which is 0xC86432. Values above 255 or below 0 spill into
                    // neighbouring bytes.
                    int rgb = (content[0][i][j] * 256 * 256 + content[1][i][j] * 256 + content[2][i][j]);
                    // Forcing the top byte to 0xff makes every pixel fully opaque in the ARGB
                    // image.
                    rgb = 0xff000000 | rgb;
                    imageOut.setRGB(j, i, rgb);
                }
            }
            // The format is always PNG, whatever extension pathName has.
            ImageIO.write(imageOut, "PNG", new File(pathName));

        } catch (IOException e) {
            // The exception is printed and not rethrown, so callers cannot tell the write failed.
            e.printStackTrace();
        }


    }

    /**
     * Resizes a file with the bilinear path. It returns false only when loading throws
     * IOException; write failures are swallowed inside writeImage.
     */
    public boolean compress(String inputFile, String outputFile, int height, int width, boolean keepRatio, boolean smooth) {
        MyImage image = new MyImage();
        try {
            image.loadFromFile(new File(inputFile));
            // An alpha channel is only reported; getColorLattice is read as three planes and the
            // output is written opaque.
            if(image.hasAlphaChannel()) {
                System.out.println("Has alpha channel");
            }
            short[][][] rgbIn = image.getColorLattice();
            // Prints up to a 10x10 corner of each plane to standard output before resizing.
            for(int i=  0; i < 3; i++) {
                System.out.println("------");
                for(int j = 0; j < Math.min(10, rgbIn[i].length); j++) {
                    System.out.println();
                    for(int k = 0; k < Math.min(10, rgbIn[i][j].length); k++) {
                        System.out.printf("%d,", rgbIn[i][j][k]);
                    }
                }
            }
            short[][][] rgbOut = compress(rgbIn, height, width, keepRatio, smooth);
            writeImage(rgbOut, outputFile);

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Block-sampling counterpart of the file method above. Smoothing is always on, and the same
     * IOException handling applies.
     */
    @Override
    public boolean compress(String inputFile, String outputFile, int step) {
        MyImage image = new MyImage();
        try {
            image.loadFromFile(new File(inputFile));
            short[][][] rgbIn = image.getColorLattice();
            short[][][] rgbOut = compress(rgbIn, step);
            writeImage(rgbOut, outputFile);

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }


        return true;
    }

    /**
     * Declared native, so its body must come from a loaded native library.
     */
    native private void compress0(String path);

    /**
     * Runs the file-based resize once with height 800, keeping aspect ratio and smoothing enabled.
     */
    public static void main(String[] args) {
        MeanCompressor compressor = new MeanCompressor();
        System.currentTimeMillis();
        for(int i = 0; i < 1; i++) {
            compressor.compress("/Users/someuser/Downloads/test.jpg",
                    "/Users/someuser/Desktop/test2.jpg", 800, 800, true, true);
        }

        System.currentTimeMillis();
    }
}
