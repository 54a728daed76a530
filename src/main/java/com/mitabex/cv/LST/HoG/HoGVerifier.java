/*
 * Finds a source-image patch in a destination image by sliding a window over the destination on a
 * fixed grid and keeping the position whose descriptor has the smallest L2 distance, printing each
 * step and the best match. Descriptors come from HoGOperator soft HoG, and verifyMatchingComb adds
 * the L2 distance of ColorFeaExtractor color histograms over a 64-pixel square. The minDist
 * helpers instead score one Point vector against a window and its four 4-pixel shifts and take the
 * smallest distance, so a small misalignment costs less. patchDist compares two patches directly,
 * and listFiles gathers image paths from a directory tree.
 */
package com.mitabex.cv.LST.HoG;

import com.mitabex.cv.cluster.Point;
import com.mitabex.cv.feature.ColorFeaExtractor;
import com.mitabex.cv.utility.DistUtl;
import com.mitabex.cv.utility.MyImage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class HoGVerifier {

    /**
     * Recurses into subdirectories and appends dir + "/" + name for each file whose name contains
     * .jpg or .png anywhere, with case counting. dir must be a readable directory, since
     * File.listFiles returns null otherwise.
     */
    public static void listFiles(String dir, ArrayList<String> pathNames){
        File root=new File(dir);
        File[] filesOrDirs=root.listFiles();
        ArrayList<String> results = new ArrayList<String>();
        for(int i=0;i<filesOrDirs.length;i++){
            if(filesOrDirs[i].isDirectory()){
                listFiles(filesOrDirs[i].getAbsolutePath(), pathNames);
            }
            else
            {
                if(filesOrDirs[i].getName().contains(".jpg") ||
                        filesOrDirs[i].getName().contains(".png")){
                    results.add(filesOrDirs[i].getName());

                    String pathName = dir+"/"+filesOrDirs[i].getName();
                    pathNames.add(pathName);
                }
            }
        }
    }

    /**
     * Uses the same shift search as minDist, but over an explicit block rectangle through
     * calBlockHoG.
     */
    public static double minDist2(Point pt, short[][] image, int top, int left,
                                  int bottom, int right, int cellLen){
        int delta = 4;
        double[][] hogs = new double[5][];
        hogs[0] = HoGOperator.calBlockHoG(top, left, bottom, right, cellLen, image);
        hogs[1] = HoGOperator.calBlockHoG(top-delta, left, bottom-delta, left, right, cellLen, image);
        hogs[2] = HoGOperator.calBlockHoG(top+delta, left, bottom+delta, left, right, cellLen, image);
        hogs[3] = HoGOperator.calBlockHoG(top, left-delta, bottom, right-delta, cellLen, image);
        hogs[4] = HoGOperator.calBlockHoG(top, left+delta, bottom, right+delta, cellLen, image);
        // The search starts from 65535, so that value is returned when all five distances are at
        // least that large.
        double minDist = 65535.0;
        for(int i=0;i<5;i++){
            double dist = DistUtl.L2Dist(pt.getVector(), hogs[i]);
            if(dist<minDist){
                minDist = dist;
            }
        }
        return minDist;
    }

    /**
     * Compares pt with the soft HoG at (top, left) and with the same window moved 4 pixels up,
     * down, left and right, returning the least of the five L2 distances.
     */
    public static double minDist(Point pt, short[][] image, int top, int left,
                                 int cellSize, int cellRows, int cellCols, int cellLen){
        int delta = 4;
        double[][] hogs = new double[5][];
        hogs[0] = HoGOperator.calSoftHoG(top, left, cellSize, cellRows, cellCols, cellLen, image);
        hogs[1] = HoGOperator.calSoftHoG(top-delta, left, cellSize, cellRows, cellCols, cellLen, image);
        hogs[2] = HoGOperator.calSoftHoG(top+delta, left, cellSize, cellRows, cellCols, cellLen, image);
        hogs[3] = HoGOperator.calSoftHoG(top, left-delta, cellSize, cellRows, cellCols, cellLen, image);
        hogs[4] = HoGOperator.calSoftHoG(top, left+delta, cellSize, cellRows, cellCols, cellLen, image);
        double minDist = 65535.0;
        for(int i=0;i<5;i++){
            double dist = DistUtl.L2Dist(pt.getVector(), hogs[i]);
            if(dist<minDist){
                minDist = dist;
            }
        }
        return minDist;
    }

    /**
     * Both patches use the same cell size, grid and orientation count, so the two descriptors
     * share a layout and their L2 distance can be taken directly.
     */
    public static double patchDist(short[][][] im1, short[][][] im2, int top1, int left1,
                                   int top2, int left2, int cellSize, int cellRows, int cellCols,
                                   int oris){
        double[] hog1 = HoGOperator.calSoftHoG(top1,left1,cellSize,cellRows,
                cellCols,oris,im1);
        double[] hog2 = HoGOperator.calSoftHoG(top2,left2,cellSize,cellRows,
                cellCols,oris,im2);
        return DistUtl.L2Dist(hog1, hog2);
    }

    /**
     * The query is a soft HoG with 16-pixel cells in a 4 by 4 grid and 9 orientations, plus a
     * color histogram of the 64 by 64 region at the patch origin. The destination is then scanned
     * every 16 pixels and each window is scored by the plain sum of both L2 distances.
     */
    public static void verifyMatchingComb(String srcImage, String dstImage, int patchTop, int patchLeft)throws IOException{
        MyImage image = new MyImage();
        image.loadFromFile(new File(srcImage));
        short[][][] im = image.getColorLattice();
        double distMin = 65535.0;
        int bestRow = 0; int bestCol = 0;
        // anchorTop and anchorLeft only shift the coordinates printed for windows that yield no
        // HoG.
        int anchorTop = 40; int anchorLeft = 40;
        int step = 16;

        double[] partHoG = HoGOperator.calSoftHoG(patchTop,patchLeft,16,4,
                4,9,im);
        ColorFeaExtractor colorExtractor = new ColorFeaExtractor();
        double[] partColor = colorExtractor.extract(im,patchTop,patchLeft,
                patchTop+64,patchLeft+64).getHist();
        image.loadFromFile(new File(dstImage));
        im = image.getColorLattice();
        int rows = image.getRows();
        int cols = image.getCols();
        int index = 1;
        // Scanning starts at index 2 and skips any top or left beyond size minus 65, so the
        // 64-pixel region fits. With 480 rows, i runs below 27, and tops run from 32 to 400,
        // because 416 exceeds 415.
        for(int i=2;i< (rows-40)/step;i++){
            for(int j=2;j < (cols-40)/step;j++) {
                if(i*step>rows-65||j*step>cols-65){
                    continue;
                }
                double[] hog = HoGOperator.calSoftHoG(i*step,j*step,16,4,
                        4,9,im);
                double[] color = colorExtractor.extract(im,i*step,j*step,
                        i*step+64,j*step+64).getHist();
                // calSoftHoG can return null for a position; that position is printed and skipped
                // before scoring.
                if(hog==null){
                    System.out.printf("\nrow:%d,col:%d im rows:%d im cols:%d",i*step+anchorTop,j*step+anchorLeft,rows,cols);
                    continue;
                }
                double dist = DistUtl.L2Dist(partHoG, hog)+DistUtl.L2Dist(partColor,color);
                if(dist<distMin){
                    distMin = dist;
                    bestRow = i*step;
                    bestCol = j*step;
                }
                // Each line shows the running best distance, this window's HoG distance, and its
                // color distance times four for display.
                System.out.printf("\nx(%d)=%.4f;gist:%.4f,color:%.4f",index++,
                        distMin,DistUtl.L2Dist(partHoG, hog),
                        DistUtl.L2Dist(partColor,color)*4);
            }
        }
        // bestRow and bestCol stay 0 when no window scores below 65535.
        System.out.printf("\nbest match:%.4f, row:%d,col:%d",distMin,bestRow,bestCol);
    }


    /**
     * Runs the same scan with HoG alone: 8-pixel cells make a 32-pixel window, sampled every 4
     * pixels. With 480 rows, i runs from 2 to 109, giving tops from 8 to 436.
     */
    public static void verifyMatching(String srcImage, String dstImage, int patchTop, int patchLeft)throws IOException{
        MyImage image = new MyImage();
        image.loadFromFile(new File(srcImage));
        short[][][] im = image.getColorLattice();
        double distMin = 65535.0;
        int bestRow = 0; int bestCol = 0;
        int anchorTop = 40; int anchorLeft = 40;
        int step = 4;
        double[] partHoG = HoGOperator.calSoftHoG(patchTop,patchLeft,8,4,
                4,9,im);
        image.loadFromFile(new File(dstImage));
        im = image.getColorLattice();
        int rows = image.getRows();
        int cols = image.getCols();
        int index = 1;
        for(int i=2;i<(rows-40)/step;i++){
            for(int j=2;j<(cols-40)/step;j++) {
                if(i*step>rows-40||j*step>cols-40){
                    continue;
                }
                double[] hog = HoGOperator.calSoftHoG(i*step,j*step,8,4,
                        4,9,im);
                if(hog==null){
                    System.out.printf("\nrow:%d,col:%d im rows:%d im cols:%d",i*step+anchorTop,j*step+anchorLeft,rows,cols);
                    continue;
                }
                double dist = DistUtl.L2Dist(partHoG, hog);
                if(dist<distMin){
                    distMin = dist;
                    bestRow = i*step;
                    bestCol = j*step;
                }
                // Unlike the combined version, each line prints this window's own distance, not
                // the running minimum.
                System.out.printf("\nx(%d)=%.4f;",index++,dist);
            }
        }
        System.out.printf("\nbest match:%.4f, row:%d,col:%d",distMin,bestRow,bestCol);
    }

    /**
     * Runs the combined matcher on one image pair, then measures the query patch against a patch
     * in each of two other images, using 8-pixel cells in a 4 by 4 grid with 9 orientations.
     */
    public static void main(String[] args) throws IOException{
        HoGVerifier.verifyMatchingComb("/Users/user_b/Documents/images/failed examples/q3.png",
                "/Users/user_b/Documents/images/failed examples/true3.png",386,372);

        MyImage im1 = new MyImage();
        MyImage im2 = new MyImage();
        MyImage im3 = new MyImage();
        im1.loadFromFile(new File("/Users/user_b/Documents/images/failed examples/q2.png"));
        im2.loadFromFile(new File("/Users/user_b/Documents/images/failed examples/true2.png"));
        im3.loadFromFile(new File("/Users/user_b/Documents/images/failed examples/res2_1.png"));
        int top1 = 493; int left1 = 362;
        int top2 = 265; int left2 = 202;
        int top3 = 282; int left3 = 319;
        short[][][] content1 = im1.getColorLattice();
        short[][][] content2 = im2.getColorLattice();
        short[][][] content3 = im3.getColorLattice();
        HoGVerifier.patchDist(content1, content2, top1, left1, top2, left2,
                8,4,4, 9);
        HoGVerifier.patchDist(content1, content3, top1, left1, top3, left3,
                8,4,4, 9);
    }

}
