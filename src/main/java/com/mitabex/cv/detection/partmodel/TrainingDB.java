/*
 * Builds training data for a part-based detector from image directories. Positive images become
 * feature maps and whole-map training windows; each labelled part location is scaled down by 4
 * into feature-map cells and clamped so the part's cell extent stays inside the map. Negative
 * images become feature maps anchored at the image centre, and genNegDB cuts random 310x310 crops
 * from large negatives and writes them out as numbered JPEGs. Each positive loader reads the part
 * configuration and the label set first, then looks up labels per image through the ID returned by
 * getFileID.
 */
package com.mitabex.cv.detection.partmodel;

import com.mitabex.cv.utility.DirVistor;
import com.mitabex.cv.utility.MyImage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 训练数据集接口
 */
public class TrainingDB {

    /**
     * 返回文件名中，不带fullpath的ID号
     *
     * @param fileName
     * @return
     */
    public static String getFileID(String fileName) {
        // Cuts out the name between the last '/' before the first '.' in the whole path and that
        // dot, e.g. "/data/pos/img01.jpg" gives "img01"; the path must contain a '/' before that
        // dot.
        int pos1 = fileName.indexOf(".");
        int pos2 = pos1;
        do {
            pos2--;
        } while (fileName.charAt(pos2) != '/');
        return fileName.substring(pos2 + 1, pos1);
    }

    /**
     * 从数据库中，读入小尺度窗口正例为样本
     *
     * @param posDir        存放正例图像的目录
     * @param labelFileName 部件位置标记文件
     * @param metaFile      参数文件路径
     */
    public static void loadPosSamples(String posDir, String labelFileName,
                                      String metaFile,
                                      ArrayList<FeatureMapExt> posMaps,
                                      ArrayList<TrainSample> samples) throws IOException {
        // The part configuration supplies partNum and each part's cell margins, which are used for
        // clamping below.
        ModelMetaData meta = new ModelMetaData();
        meta.loadPartConfig(metaFile);
        //载入部件位置标记
        LabelSet labelSet = new LabelSet();
        labelSet.load(labelFileName);

        ArrayList<String> fileNames = new ArrayList<String>();
        // Image paths are appended to fileNames in the order DirVistor lists them, and that order
        // drives the order of posMaps and samples.
        DirVistor.listImgFiles(posDir, fileNames);

        for (String fileName : fileNames) {
            MyImage image = new MyImage();
            // Colour planes come back indexed as [channel][row][col].
            image.loadFromFile(new File(fileName));
            //提取图像特征
            short[][][] rgb = image.getColorLattice();
            FeatureMapExt feaMap = new FeatureMapExt();
            feaMap.isPositive = true;
            feaMap.fileName = fileName;
            feaMap.extractFeaMap(rgb);
            // Results are appended to the caller's lists, so repeated calls accumulate maps and
            // samples.
            posMaps.add(feaMap);

            // The window spans the entire feature map, rows 0 to rows-1 and columns 0 to
            // columns-1, so window coordinates equal feature-map coordinates.
            TrainSample window = new TrainSample(feaMap, 0, feaMap.getFeaMapRows() - 1,
                    0, feaMap.getFeaMapCols() - 1, meta);
            window.isPositive = true;
            window.feaMap = feaMap;
            samples.add(window);
            //计算部件在feaMap中的位置，并且计算各部件位置之和得到anchor
            LabelInfo labelInfo = labelSet.getLabelInfo(getFileID(fileName));
            int sumX = 0, sumY = 0;
            for (int i = 0; i < meta.partNum; i++) {
                int x = labelInfo.getPartLoc(i).x;
                int y = labelInfo.getPartLoc(i).y;
                ModelMetaData.PartConfig part = meta.getPartConfig(i);
                // Pixel coordinates become feature-map cells by dividing by 4; Math.round rounds
                // halves up, so x=10 gives cell 3.
                int xInMap = (int) Math.round(x / 4.0);
                int yInMap = (int) Math.round(y / 4.0);
                // The clamps keep the part's box, leftCells/rightCells and topCells/bottomCells
                // around its centre cell, inside the map. For example, with leftCells=2 the
                // smallest column is 3; with 20 columns and rightCells=3 the largest column is 16.
                if (xInMap < part.leftCells + 1)
                    xInMap = part.leftCells + 1;
                if (xInMap > feaMap.getFeaMapCols() - 1 - part.rightCells)
                    xInMap = feaMap.getFeaMapCols() - 1 - part.rightCells;
                if (yInMap < part.topCells + 1)
                    yInMap = part.topCells + 1;
                if (yInMap > feaMap.getFeaMapRows() - 1 - part.bottomCells)
                    yInMap = feaMap.getFeaMapRows() - 1 - part.bottomCells;

                window.bestPartLocXInWin[i] = xInMap;
                window.bestPartLocYInWin[i] = yInMap;
                // The raw pixel coordinates, not the clamped cells, feed the anchor sums.
                sumX += x;
                sumY += y;
            }
            window.anchorXInWin = sumX / 16;
            window.anchorYInWin = sumY / 16;
        }
    }

    /**
     * 从数据库中，读入正例特征图
     *
     * @param posDir        存放正例图像的目录
     * @param labelFileName 部件位置标记文件
     * @param metaFile      参数文件路径
     * @return
     */
    public static ArrayList<FeatureMapExt> loadPosFeaMaps(String posDir, String labelFileName,
                                                          String metaFile) throws IOException {
        // Same feature extraction and part clamping as loadPosSamples, but the best part cells are
        // stored on the feature map itself and no windows are built.
        ModelMetaData meta = new ModelMetaData();
        meta.loadPartConfig(metaFile);

        ArrayList<FeatureMapExt> posMaps = new ArrayList<FeatureMapExt>();
        //载入部件位置标记
        LabelSet labelSet = new LabelSet();
        labelSet.load(labelFileName);

        ArrayList<String> fileNames = new ArrayList<String>();
        DirVistor.listImgFiles(posDir, fileNames);

        // One slot per part for parts 0 to 3; the loop at 156 reads exactly four labelled parts.
        int partSumX[] = new int[4];
        int partSumY[] = new int[4];

        for (String fileName : fileNames) {
            MyImage image = new MyImage();
            image.loadFromFile(new File(fileName));
            //提取图像特征
            short[][][] rgb = image.getColorLattice();
            FeatureMapExt feaMap = new FeatureMapExt();
            feaMap.isPositive = true;
            feaMap.fileName = fileName;
            feaMap.extractFeaMap(rgb);
            posMaps.add(feaMap);
            //计算部件在feaMap中的位置，并且找出各部件的中心
            LabelInfo labelInfo = labelSet.getLabelInfo(getFileID(fileName));
            int sumX = 0, sumY = 0;
            for (int i = 0; i < meta.partNum; i++) {
                int x = labelInfo.getPartLoc(i).x;
                int y = labelInfo.getPartLoc(i).y;
                ModelMetaData.PartConfig part = meta.getPartConfig(i);
                int xInMap = (int) Math.round(x / 4.0);
                int yInMap = (int) Math.round(y / 4.0);
                if (xInMap < part.leftCells + 1)
                    xInMap = part.leftCells + 1;
                if (xInMap > feaMap.getFeaMapCols() - 1 - part.rightCells)
                    xInMap = feaMap.getFeaMapCols() - 1 - part.rightCells;
                if (yInMap < part.topCells + 1)
                    yInMap = part.topCells + 1;
                if (yInMap > feaMap.getFeaMapRows() - 1 - part.bottomCells)
                    yInMap = feaMap.getFeaMapRows() - 1 - part.bottomCells;

                feaMap.bestPartLocXInFeaMap[i] = xInMap;
                feaMap.bestPartLocYInFeaMap[i] = yInMap;


                sumX += x;
                sumY += y;
            }
            // The anchor is kept in image pixels: the summed part coordinates divided by 4, which
            // is their mean when there are four parts.
            feaMap.anchorXInImg = sumX / 4;
            feaMap.anchorYInImg = sumY / 4;
            for (int i = 0; i < 4; i++) {
                int x = labelInfo.getPartLoc(i).x;
                int y = labelInfo.getPartLoc(i).y;
                // Accumulates each part's pixel offset from this image's anchor across all
                // positive images.
                partSumX[i] += x - feaMap.anchorXInImg;
                partSumY[i] += y - feaMap.anchorYInImg;
            }

            // Prints each image's anchor so the centroids can be followed during loading.
            System.out.printf("\n centroid:%d,%d", feaMap.anchorXInImg,
                    feaMap.anchorYInImg);
        }
        return posMaps;
    }

    /**
     * 从数据库中，读入负例特征图
     *
     * @param fileNames
     * @param negMaps
     */
    public static void loadNegFeaMaps(ArrayList<String> fileNames,
                                      ArrayList<FeatureMapExt> negMaps) throws IOException {
        for (String fileName : fileNames) {
            MyImage image = new MyImage();
            System.out.println(fileName);
            image.loadFromFile(new File(fileName));
            System.out.println(fileName);
            //提取图像特征
            short[][][] rgb = image.getColorLattice();
            FeatureMapExt feaMap = new FeatureMapExt();
            // Negative maps get no file name and no part locations; only the anchor is set below.
            feaMap.isPositive = false;
            feaMap.extractFeaMap(rgb);

            //image的中点作为anchor
            feaMap.anchorXInImg = image.getCols() / 2;
            feaMap.anchorYInImg = image.getRows() / 2;
            negMaps.add(feaMap);
        }
    }

    /**
     * 从数据库中，按顺序读入前num个负例特征图
     *
     * @param negDir 负例图像路径
     * @param num    读入图像的数量
     * @return
     */
    public static ArrayList<FeatureMapExt> loadNegFeaMaps(
            String negDir, int num) throws IOException {
        ArrayList<FeatureMapExt> negMaps = new ArrayList<FeatureMapExt>();
        negMaps.clear();

        ArrayList<String> fileNames = new ArrayList<String>();
        DirVistor.listImgFiles(negDir, fileNames);

        ArrayList<String> retNames = new ArrayList<String>();
        // Takes the first num paths in listing order; num must be no larger than the number of
        // images found, or get throws.
        for (int i = 0; i < num; i++) {
            int index = i;
            retNames.add(fileNames.get(index));
        }

        loadNegFeaMaps(retNames, negMaps);
        return negMaps;
    }

    /**
     * 生成负例样本
     *
     * @param dirName    原始负例图像目录
     * @param outDirName 输出目录
     * @throws IOException
     */
    public static void genNegDB(String dirName, String outDirName) throws IOException {
        ArrayList<String> fileNames = new ArrayList<String>();
        DirVistor.listImgFiles(dirName, fileNames);

        // The counter is shared across all source images, so output names run 0.jpg, 1.jpg and
        // onward through a single call.
        int index = 0;
        for (String fileName : fileNames) {
            MyImage image = new MyImage();
            image.loadFromFile(new File(fileName));
            short[][][] rgb = image.getColorLattice();
            // Makes 100 random placement attempts per source image; attempts that fail the bounds
            // test are dropped, not retried.
            for (int num = 0; num < 100; num++) {
                //在image中随机选择一个窗口，大小为310*310
                int height = image.getRows();
                int width = image.getCols();

                // The random top-left corner lies anywhere in the image, so only corners at least
                // 309 pixels from the bottom and right edges survive; images smaller than 310 in
                // either dimension yield no crops.
                int top = (int) (Math.random() * height);
                int left = (int) (Math.random() * width);
                int bottom = top + 310 - 1;
                int right = left + 310 - 1;
                if (bottom >= image.getRows() || right >= image.getCols())
                    continue;
                short sWindow[][][] = new short[3][310][310];
                for (int i = 0; i < 310; i++) {
                    for (int j = 0; j < 310; j++) {
                        // Copies each of the three colour planes pixel by pixel, offset by the
                        // chosen corner.
                        sWindow[0][i][j] = rgb[0][top + i][left + j];
                        sWindow[1][i][j] = rgb[1][top + i][left + j];
                        sWindow[2][i][j] = rgb[2][top + i][left + j];
                    }
                }
                //写到文件中
                String outFileName = String.format("%s/%d.jpg", outDirName, index++);
                MyImage.writeImage(sWindow, outFileName);
            }
        }
    }

    /**
     * 单元测试
     *
     * @param args
     */
    public static void main(String[] args) {
        try {
            //原始的负例图像
            String dirName = "/Users/sampleuser/Documents/images/trainning/negs";
            //切分后的负例图像
            String outDirName = "/Users/sampleuser/Documents/images/trainning/negsLarge/";
            // Runs only the negative-crop generation, reading source images from one directory and
            // writing crops to the other.
            genNegDB(dirName, outDirName);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
