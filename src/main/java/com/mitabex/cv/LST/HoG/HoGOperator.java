package com.mitabex.cv.LST.HoG;

import com.mitabex.compression.MeanCompressor;
import com.mitabex.cv.LST.ActiveBase;
import com.mitabex.cv.LST.Configurations;
import com.mitabex.cv.LST.LSTemplate;
import com.mitabex.cv.utility.MyImage;
import com.mitabex.cv.utility.ScalingOperator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * describe the operation of HoG calculation!
 */
public class HoGOperator {
    LSTemplate lst = null;
    int cellHalfWidth = 0;
    int cellHalfHeight = 0;
    int cellHoGLength = 9;
    int celssPerBlock = 4;//2*2 cell per block

    static boolean normalizeCell = false;
    static boolean normalizeBlock = true;


    public HoGOperator(LSTemplate lst, int cWidth, int cHeight, int hlen) {
        super();
        this.lst = lst;
        this.cellHalfHeight = cHeight;
        this.cellHalfWidth = cWidth;
        this.cellHoGLength = hlen;
    }

    public double[][] calHoGsFromHDFS(Configuration conf, ArrayList<String> fileNames, int rows, int cols) throws IOException {
        FileSystem fs = FileSystem.get(conf);

        int files = fileNames.size();
        double[][] hogs = new double[files][cellHoGLength * lst.getBasisNum()];//num of hog patches are equal to the number of valid active bases
        for (int i = 0; i < files; i++) {
            MyImage image = new MyImage();
            FSDataInputStream input = fs.open(new Path(fileNames.get(i)));
            image.loadFromStream(input);
            input.close();
            short[][] im = image.getGrayLattice();
            short[][] ims = null;
            if (rows != -1) {
                ims = ScalingOperator.resize(im, rows, cols, false);
            } else ims = im;

            for (int j = 0; j < lst.getBasisNum(); j++) {
                ActiveBase base = lst.getABase(j);

                int x = base.xInBBox + Configurations.getBBox().getLeft();
                int y = base.yInBBox + Configurations.getBBox().getTop();
                double[] hog = calHoG(x, y, cellHalfWidth, cellHalfHeight, cellHoGLength, ims);
                for (int k = 0; k < cellHoGLength; k++) {
                    hogs[i][j * cellHoGLength + k] = hog[k];
                }
            }

            if (normalizeBlock) {
                double sum = 0;
                for (int k = 0; k < hogs[i].length; k++) {
                    sum += hogs[i][k];
                }
                for (int k = 0; k < hogs[i].length; k++) {
                    if (sum != 0) {
                        hogs[i][k] /= sum;
                    }
                }
            }
        }
        return hogs;
    }

    public void blockNormalize(double[] hog) {

    }

    public double[][] calHoGs(ArrayList<String> fileNames, int rows, int cols) throws IOException {
        int files = fileNames.size();
        double[][] hogs = new double[files][cellHoGLength * lst.getBasisNum()];//num of hog patches are equal to the number of valid active bases
        for (int i = 0; i < files; i++) {
            MyImage image = new MyImage();
            image.loadFromFile(new File(fileNames.get(i)));
            short[][] im = image.getGrayLattice();
            short[][] ims = ScalingOperator.resize(im, rows, cols, false);
            for (int j = 0; j < lst.getBasisNum(); j++) {
                ActiveBase base = lst.getABase(j);
                int x = base.xInBBox + Configurations.getBBox().getLeft();
                int y = base.yInBBox + Configurations.getBBox().getTop();
                double[] hog = calHoG(x, y, cellHalfWidth, cellHalfHeight, cellHoGLength, ims);
                for (int k = 0; k < cellHoGLength; k++) {
                    hogs[i][j * cellHoGLength + k] = hog[k];
                }
            }
        }
        return hogs;
    }

    public double[][] calHoGs(ArrayList<String> fileNames) throws IOException {
        int files = fileNames.size();
        double[][] hogs = new double[files][cellHoGLength * lst.getBasisNum()];//num of hog patches are equal to the number of valid active bases
        for (int i = 0; i < files; i++) {
            MyImage image = new MyImage();
            image.loadFromFile(new File(fileNames.get(i)));
            short[][] im = image.getGrayLattice();
            for (int j = 0; j < lst.getBasisNum(); j++) {
                ActiveBase base = lst.getABase(j);
                int x = base.xInBBox + Configurations.getBBox().getLeft();
                int y = base.yInBBox + Configurations.getBBox().getTop();
                double[] hog = calHoG(x, y, cellHalfWidth, cellHalfHeight, cellHoGLength, im);
                for (int k = 0; k < cellHoGLength; k++) {
                    hogs[i][j * cellHoGLength + k] = hog[k];
                }
            }
        }
        return hogs;
    }

    public static double product(double[] hog1, double[] hog2) {
        if (hog1 == null || hog2 == null) {
            System.out.println("descriptor cannot be null");
            return 0;
        }

        if (hog1.length != hog2.length) {
            System.out.println("hog dimension doesnot match!");
            return 0;
        }

        double sum = 0;
        for (int i = 0; i < hog1.length; i++) {
            sum += hog1[i] * hog2[i];
        }

        return sum;
    }

    public static double l2Dist(double[] hog1, double[] hog2) {
        if (hog1 == null || hog2 == null) {
            System.out.println("descriptor cannot be null");
            return 0;
        }

        if (hog1.length != hog2.length) {
            System.out.println("hog dimension doesnot match!");
            return 0;
        }

        double sum = 0;
        for (int i = 0; i < hog1.length; i++) {
            sum += (hog1[i] - hog2[i]) * (hog1[i] - hog2[i]);
        }

        return sum;
    }

    /**
     * calculate the hog vector for image region
     *
     * @param wappedBlocks
     * @param cellHoGLength
     * @param x
     * @param y
     * @param im
     * @return
     * @throws IOException
     */
    public static double[] calBlocksHoG(HoGBlocks wappedBlocks, int cellHoGLength, int x, int y, short[][] im)
            throws IOException {
        ArrayList<HoGBlock> blocks = wappedBlocks.blocks;
        //calculate the length of the whole hog feature
        int dim = 0;
        for (int i = 0; i < blocks.size(); i++) {
            dim += blocks.get(i).getCellSize() * cellHoGLength;
        }
        //calculate hog vector
        double[] hog = new double[dim];
        int offset = 0;
        for (int j = 0; j < blocks.size(); j++) {
            double[] blockHoG = calBlockHoG(blocks.get(j), cellHoGLength, x, y, im);
            //store block hog to the patch hog
            for (int k = 0; k < blockHoG.length; k++) {//copy the blockhog to the hog
                hog[offset + k] = blockHoG[k];
            }
            offset = offset + blocks.get(j).getCellSize() * cellHoGLength;
        }
        return hog;
    }

    public static double[][] calBlocksHoG(Configuration conf, ArrayList<String> fileNames, HoGBlocks wappedBlocks, int cellHoGLength)
            throws IOException {
        ArrayList<HoGBlock> blocks = wappedBlocks.blocks;

        int files = fileNames.size();
        //get the dimension of the total HoG features
        int dim = 0;
        for (int i = 0; i < blocks.size(); i++) {
            dim += blocks.get(i).getCellSize() * cellHoGLength;
        }
        double[][] hogs = new double[files][dim];

        for (int i = 0; i < files; i++) {
            MyImage image = new MyImage();
            FileSystem fs = FileSystem.get(conf);
            FSDataInputStream input = fs.open(new Path(fileNames.get(i)));
            image.loadFromStream(input);
            input.close();

            short[][] im = image.getGrayLattice();
            //calculate hog vector
            int offset = 0;
            for (int j = 0; j < blocks.size(); j++) {
                double[] hog = calBlockHoG(blocks.get(j), cellHoGLength, im);
                for (int k = 0; k < hog.length; k++) {
                    hogs[i][offset + k] = hog[k];
                }

                offset = offset + blocks.get(j).getCellSize() * cellHoGLength;
            }
        }
        return hogs;
    }


    /**
     * calculate the hog vector of the given block
     *
     * @param top
     * @param left
     * @param cellRows
     * @param cellCols
     * @param cellSize
     * @param cellHoGLength
     * @param fileNames
     * @param conf
     * @return
     * @throws IOException
     */

    public static double[][] calBlockHoGs(Configuration conf, ArrayList<String> fileNames, int top, int left, int cellRows, int cellCols, int cellSize, int cellHoGLength)
            throws IOException {

        int files = fileNames.size();
        double[][] hogs = new double[files][];

        for (int i = 0; i < files; i++) {
            MyImage image = new MyImage();
            FileSystem fs = FileSystem.get(conf);
            FSDataInputStream input = fs.open(new Path(fileNames.get(i)));
            image.loadFromStream(input);
            input.close();
            short[][] im = image.getGrayLattice();

            //calculate hog vector for a single block
            hogs[i] = calBlockHoG(top, left, cellSize, cellRows, cellCols, cellHoGLength, im);
        }
        return hogs;
    }

    /**
     * calculate the hog vector for block based on given hog block configuration
     *
     * @param block
     * @param cellHoGLength
     * @param fileNames
     * @param conf
     * @return
     * @throws IOException
     */
    public static double[][] calBlockHoG(Configuration conf, ArrayList<String> fileNames, HoGBlock block, int cellHoGLength)
            throws IOException {

        int files = fileNames.size();
        double[][] hogs = new double[files][cellHoGLength * block.getCellSize()];

        for (int i = 0; i < files; i++) {
            MyImage image = new MyImage();
            FileSystem fs = FileSystem.get(conf);
            FSDataInputStream input = fs.open(new Path(fileNames.get(i)));
            image.loadFromStream(input);
            input.close();
            short[][] im = image.getGrayLattice();

            hogs[i] = calBlockHoG(block, cellHoGLength, im);
        }
        return hogs;
    }

    /**
     * called by calBlocksHoG, calBlockHoG and calGlobalHoG
     *
     * @param block
     * @param hogLen
     * @param image
     * @return
     */

    public static double[] calBlockHoG(HoGBlock block, int hogLen,
                                       short[][] image) {
        double[] blockHoG = new double[block.getCellSize() * hogLen];

        double sum = 0;
        for (int i = 0; i < block.getCellSize(); i++) {
            HoGCell cell = block.cells.get(i);

            double[] cellHoG = calCellHoG(cell, hogLen, image);
            for (int j = 0; j < hogLen; j++) {
                blockHoG[i * hogLen + j] = cellHoG[j];
                sum += cellHoG[j];
            }
            //cells are repesented in order
        }

        //normalize the block hog vector by its sum

        if (sum != 0) {
            for (int i = 0; i < blockHoG.length; i++)
                blockHoG[i] /= sum;//l1 normalization
        } else {
            return blockHoG;
        }

        return blockHoG;
    }

    /**
     * calculate pyramid hog
     *
     * @param depth
     * @param hogLen
     * @param image
     * @return
     */
    public static double[] calPyramidHoG(int depth, int hogLen, short[][] image) {
        int dim = 0;
        for (int i = 0; i < depth; i++) {
            dim += Math.pow(2, 2 * i) * hogLen;
        }

        double[] hog = new double[dim];
        int pos = 0;


        for (int i = 0; i < depth; i++) {
            double[] hogTemp = null;
            int cellRows = (int) Math.pow(2, i);
            int cellCols = (int) Math.pow(2, i);
            hogTemp = calGlobalHoG(cellRows, cellCols, hogLen, image);

            for (int j = 0; j < hogTemp.length; j++) {
                hog[pos] = hogTemp[j];
                pos++;
            }
        }

        return hog;
    }

    /**
     * calculate the hog of a specrfied level of a spatial pyramid level
     *
     * @param rows
     * @param cols
     * @param hogLen
     * @param image
     * @return
     */

    public static double[] calGlobalHoG(int rows, int cols, int hogLen, short[][] image) {
        HoGBlock block = new HoGBlock();
        block.setPos(0, 0, image.length, image[0].length);
        block.genCells(rows, cols);
        return calBlockHoG(block, hogLen, image);
    }


    public static double[] calBlockHoG(int top, int left, int bottom, int right, int rows, int cols, int hogLen,
                                       short[][] image) {
        HoGBlock block = new HoGBlock();
        block.setPos(top, left, bottom, right);
        block.genCells(rows, cols);
        return calBlockHoG(block, hogLen, image);
    }


    public static double[] calBlockHoG(HoGBlock block, int hogLen, int x,
                                       int y, short[][] image) {
        double[] blockHoG = new double[block.getCellSize() * hogLen];

        double sum = 0;
        for (int i = 0; i < block.getCellSize(); i++) {
            HoGCell cell = block.cells.get(i);

            double[] cellHoG = calCellHoG(cell.top + y, cell.left + x,
                    cell.bottom + y, cell.right + x, hogLen, image);
            for (int j = 0; j < hogLen; j++) {
                blockHoG[i * hogLen + j] = cellHoG[j];
                sum += cellHoG[j];
            }
            //cells are repesented in order

        }

        //normalize the block hog vector by its sum
        if (sum != 0) {
            for (int i = 0; i < blockHoG.length; i++)
                blockHoG[i] /= sum;//l1 normalization
        } else return blockHoG;
        return blockHoG;
    }

    public static double[] calCellHoG(HoGCell cell, int hogLen, short[][] image) {
        return calCellHoG(cell.top, cell.left, cell.bottom, cell.right, hogLen, image);
    }

    /**
     * 从n个图像中提取HoG特征，组合成一个HoG编码 （hard voting）
     *
     * @param conf
     * @param fileNames
     * @param top
     * @param left
     * @param cellSize
     * @param cellRows
     * @param cellCols
     * @param cellHoGLen
     * @return
     * @throws IOException
     */
    public static double[] averagePool(Configuration conf, ArrayList<String> fileNames,
                                       int top, int left, int cellSize, int cellRows, int cellCols, int cellHoGLen) throws IOException {
        int files = fileNames.size();
        double[] hog = new double[cellRows * cellCols * cellHoGLen * 4];//4 is the computed by "*2" * "*2" ,which has normalized twice
        double sum = 0;

        for (int i = 0; i < files; i++) {
            MyImage image = new MyImage();
            FileSystem fs = FileSystem.get(conf);
            FSDataInputStream input = fs.open(new Path(fileNames.get(i)));
            image.loadFromStream(input);
            input.close();
            short[][] im = image.getGrayLattice();

            double[] temp = calBlockHoG(top, left, cellSize, cellRows, cellCols, cellHoGLen, im);
            for (int j = 0; j < temp.length; j++) {
                hog[j] += temp[j];
                sum += temp[j];
            }
        }

        //sum normalize the block hog vector for second time of normalization
        for (int i = 0; i < hog.length; i++) {
            hog[i] = hog[i] / sum;//l1 normalization
        }

        return hog;
    }

    /**
     * pools the soft hog of all images (soft voting)
     *
     * @param conf
     * @param fileNames
     * @param top
     * @param left
     * @param cellSize
     * @param cellRows
     * @param cellCols
     * @param cellHoGLen
     * @return
     * @throws IOException
     */
    public static double[] averagePoolSoftHoG(Configuration conf, ArrayList<String> fileNames,
                                       int top, int left, int cellSize, int cellRows, int cellCols, int cellHoGLen) throws IOException {
        int files = fileNames.size();
        double[] hog = new double[cellRows * cellCols * cellHoGLen * 4];//4 is the computed by "*2" * "*2" ,which has normalized twice
        double sum = 0;

        for (int i = 0; i < files; i++) {
            MyImage image = new MyImage();
            FileSystem fs = FileSystem.get(conf);
            FSDataInputStream input = fs.open(new Path(fileNames.get(i)));
            image.loadFromStream(input);
            input.close();
            short[][] im = image.getGrayLattice();

            double[] temp = calSoftHoG(top, left, cellSize, cellRows, cellCols, cellHoGLen, im);
            for (int j = 0; j < temp.length; j++) {
                hog[j] += temp[j];
                sum += temp[j];
            }
        }

        //sum normalize the block hog vector for second time of normalization
        for (int i = 0; i < hog.length; i++) {
            hog[i] = hog[i] / sum;//l1 normalization
        }

        return hog;
    }


    /**
     * averages the hog of a block made of 2*2 cells over all images
     *
     * @param conf
     * @param fileNames
     * @param top
     * @param left
     * @param bottom
     * @param right
     * @param cellHoGLen
     * @return
     * @throws IOException
     */
    public static double[] averagePoolBlockHoG(Configuration conf, ArrayList<String> fileNames,
                                               int top, int left, int bottom, int right, int cellHoGLen) throws IOException {
        int files = fileNames.size();
        double[] hog = new double[cellHoGLen * 4];

        for (int i = 0; i < files; i++) {
            MyImage image = new MyImage();
            FileSystem fs = FileSystem.get(conf);
            FSDataInputStream input = fs.open(new Path(fileNames.get(i)));
            image.loadFromStream(input);
            input.close();
            short[][] im = image.getGrayLattice();

            double[] temp = calBlockHoG(top, left, bottom, right, cellHoGLen, im);
            for (int j = 0; j < temp.length; j++) {
                hog[j] += temp[j];
            }
        }

        for (int i = 0; i < hog.length; i++) {
            hog[i] = hog[i] / files;
        }
        return hog;
    }

    public static double[] calBlockHoG(int top, int left, int bottom, int right,
                                       int cellHoGLen, short[][] image) {

        int halfHeight = (bottom - top + 1) / 2;
        int halfWidth = (right - left + 1) / 2;

        int midV = top + halfHeight;
        int midH = left + halfWidth;

        //top-left
        double[] hog11 = calCellHoG(top, left, midV - 1, midH - 1, cellHoGLen, image);
        //top-right
        double[] hog12 = calCellHoG(top, midH, midV - 1, right, cellHoGLen, image);
        //bottom-left
        double[] hog21 = calCellHoG(midV, left, bottom, midH - 1, cellHoGLen, image);
        //bottom-right
        double[] hog22 = calCellHoG(midV, midH, bottom, right, cellHoGLen, image);

        double[] descriptor = new double[cellHoGLen * 4];
        int index = 0;
        for (int i = 0; i < cellHoGLen; i++) {
            descriptor[index++] = hog11[i];
        }
        for (int i = 0; i < cellHoGLen; i++) {
            descriptor[index++] = hog12[i];
        }
        for (int i = 0; i < cellHoGLen; i++) {
            descriptor[index++] = hog21[i];
        }
        for (int i = 0; i < cellHoGLen; i++) {
            descriptor[index++] = hog22[i];
        }

        //sum normalize the block hog vector for second time of normalization
        double sum = 0;
        for (int i = 0; i < descriptor.length; i++) {
            sum += descriptor[i];
        }
        if (sum != 0) {
            for (int i = 0; i < descriptor.length; i++) {
                descriptor[i] = descriptor[i] / sum;//l1 normalization
            }

            return descriptor;
        } else {
            return descriptor;
        }


    }

    /**
     * @param top        左上角的坐标
     * @param left
     * @param cellSize   网格的边长
     * @param cellRows   网格的数量，不包括向外扩展一个的网格，如一个3*3的cellRows和Cols的话，会有5*5的网格
     * @param cellCols
     * @param cellHoGLen
     * @param image
     * @return
     */
    public static double[] calBlockHoG(int top, int left, int cellSize, int cellRows, int cellCols, int cellHoGLen,
                                       short[][] image) {
        double[][][] cellHoGs = new double[cellRows + 2][cellCols + 2][];//include surounding cells
        int topWithMargin = top - cellSize;
        int leftWithMargin = left - cellSize;
        int bottomWithMargin = top + (cellRows + 1) * cellSize - 1;
        int rightWithMargin = left + (cellCols + 1) * cellSize - 1;

        if (topWithMargin < 0 || bottomWithMargin > image.length - 1 || leftWithMargin < 0 || rightWithMargin > image[0].length - 1) {
            System.out.println("the region is not correct for hog calculation");
            return null;
        }

        double[][] sums = new double[cellRows + 2][cellCols + 2];
        double[] descriptor = new double[cellRows * cellCols * cellHoGLen * 4];


        int cellTop0 = topWithMargin, cellLeft0 = leftWithMargin;
        //cal hog of each cell
        for (int i = 0; i < cellRows + 2; i++) {
            for (int j = 0; j < cellCols + 2; j++) {
                int cellTop = cellTop0 + i * cellSize, cellLeft = cellLeft0 + j * cellSize;
                cellHoGs[i][j] = calCellHoG(cellTop, cellLeft, cellTop + cellSize - 1, cellLeft + cellSize - 1, cellHoGLen,
                        image);

                //calculate sum for normalization
                for (int k = 0; k < cellHoGLen; k++) {
                    sums[i][j] += cellHoGs[i][j][k];
                }
            }
        }

        //normalization
        int offset = 0;
        for (int i = 1; i <= cellRows; i++) {
            for (int j = 1; j <= cellCols; j++) {
                //norm1
                for (int k = 0; k < cellHoGLen; k++) {
                    double sum = sums[i - 1][j - 1] + sums[i - 1][j] + sums[i][j - 1] + sums[i][j];
                    if (sum != 0) {
                        descriptor[offset++] = cellHoGs[i][j][k] / sum;
                    } else offset++;
                }
                for (int k = 0; k < cellHoGLen; k++) {
                    double sum = sums[i][j - 1] + sums[i][j] + sums[i + 1][j - 1] + sums[i + 1][j];
                    if (sum != 0) {
                        descriptor[offset++] = cellHoGs[i][j][k] / sum;
                    } else offset++;
                }

                for (int k = 0; k < cellHoGLen; k++) {
                    double sum = sums[i - 1][j] + sums[i - 1][j + 1] + sums[i][j] + sums[i][j + 1];
                    if (sum != 0) {
                        descriptor[offset++] = cellHoGs[i][j][k] / sum;
                    } else offset++;
                }

                for (int k = 0; k < cellHoGLen; k++) {
                    double sum = sums[i][j] + sums[i][j + 1] + sums[i + 1][j] + sums[i + 1][j + 1];
                    if (sum != 0) {
                        descriptor[offset++] = cellHoGs[i][j][k] / sum;
                    } else offset++;
                }

            }
        }

        return descriptor;
    }


    /**
     * padding the input image just like the matlab command
     *
     * @param input
     * @param topMargin
     * @param leftMargin
     * @param bottomMargin
     * @param rightMargin
     * @return
     */
    static short[][][] pad(short[][][] input, int topMargin, int leftMargin, int bottomMargin, int rightMargin) {
        int height = input[0].length;
        int width = input[0][0].length;

        int newRows = height + topMargin + bottomMargin;
        int newCols = width + leftMargin + rightMargin;

        short[][][] padded = new short[3][newRows][newCols];

        for (int i = 0; i < newRows; i++) {
            for (int j = 0; j < newCols; j++) {
                int rowInOrigin = 0;
                int colInOrigin = 0;
                //convert the row coordinate to the orign
                if (i < topMargin) {
                    rowInOrigin = topMargin - i;
                } else if (i >= topMargin + height) {
                    rowInOrigin = 2 * height + topMargin - i - 2;
                } else rowInOrigin = i - topMargin;

                if (j < leftMargin) {
                    colInOrigin = leftMargin - j;
                } else if (j >= leftMargin + width) {
                    colInOrigin = 2 * width + leftMargin - j - 2;
                } else colInOrigin = j - leftMargin;

                if (rowInOrigin >= height || colInOrigin >= width) {
                    System.out.println("image is too small relative to the filter!");
                }
                padded[0][i][j] = input[0][rowInOrigin][colInOrigin];//mirror the boundary values
                padded[1][i][j] = input[1][rowInOrigin][colInOrigin];
                padded[2][i][j] = input[2][rowInOrigin][colInOrigin];
            }
        }

        return padded;
    }

    /**
     * 为每个像素的HoG direction和magnitude增加弹性
     *
     * @param top
     * @param left
     * @param cellSize
     * @param cellRows
     * @param cellCols
     * @param cellHoGLen
     * @param imageOrig
     * @return
     */
    public static double[] calSoftHoG(int top, int left, int cellSize, int cellRows, int cellCols, int cellHoGLen,
                                      short[][][] imageOrig) {

        double[][][] cellHoGs = new double[cellRows + 2][cellCols + 2][cellHoGLen];//include surounding cells
        int topWithMargin = top - cellSize;  //左边的margin有一个cellsize的margin和一个1的margin(计算gradient使用)
        int leftWithMargin = left - cellSize;
        int bottomWithMargin = top + (cellRows + 1) * cellSize - 1;
        int rightWithMargin = left + (cellCols + 1) * cellSize - 1;


        //pad the image to handle boundaries
        int topMargin = Math.max(0, 0 - topWithMargin);
        int leftMargin = Math.max(0, 0 - leftWithMargin);
        int bottomMargin = Math.max(0, bottomWithMargin - imageOrig[0].length + 1);
        int rightMargin = Math.max(0, rightWithMargin - imageOrig[0][0].length + 1);

        int newTopWithMargin = topWithMargin + topMargin;
        int newLeftWithMargin = leftWithMargin + leftMargin;
        int newBottomWithMargin = bottomWithMargin + topMargin;
        int newRightWithMargin = rightWithMargin + leftMargin;

        short[][][] image = pad(imageOrig, topMargin, leftMargin, bottomMargin, rightMargin);
        //calculate gradient for each pixel
        for (int i = newTopWithMargin + 1; i <= newBottomWithMargin - 1; i++) {
            for (int j = newLeftWithMargin + 1; j <= newRightWithMargin - 1; j++) {

                //get current soft cell pos
                double offsetToTopInPix = i - newTopWithMargin;
                double offsetToLeftInPix = j - newLeftWithMargin;
                double cellPosV = offsetToTopInPix / cellSize; //vertically grid pos
                double cellPosH = offsetToLeftInPix / cellSize; //horizontally grid pos
                double cellFloorV = Math.floor(cellPosV);
                double cellFloorH = Math.floor(cellPosH);
                double cellTopRatio = cellPosV - cellFloorV;
                double cellBottomRatio = 1 - cellTopRatio;
                double cellLeftRatio = cellPosH - cellFloorH;
                double cellRightRatio = 1 - cellLeftRatio;

                double dx = 0.0;
                double dy = 0.0;
                double dr = 0.0;

                //select one channel with largest dr
                double dxR = image[0][i][j + 1] - image[0][i][j - 1];
                double dyR = image[0][i + 1][j] - image[0][i - 1][j];
                double drR = Math.sqrt(dxR * dxR + dyR * dyR);

                double dxG = image[1][i][j + 1] - image[1][i][j - 1];
                double dyG = image[1][i + 1][j] - image[1][i - 1][j];
                double drG = Math.sqrt(dxG * dxG + dyG * dyG);

                double dxB = image[2][i][j + 1] - image[2][i][j - 1];
                double dyB = image[2][i + 1][j] - image[2][i - 1][j];
                double drB = Math.sqrt(dxB * dxB + dyB * dyB);

                dx = dxR;
                dy = dyR;
                dr = drR;
                if (drG > dr) {
                    dx = dxG;
                    dy = dyG;
                    dr = drG;
                }
                if (drB > dr) {
                    dx = dxB;
                    dy = dyB;
                    dr = drB;
                }

                if (dr != 0) {
                    double cos = dx / dr;//[-1] to 1
                    double temp = Math.acos(cos);//[0] to PI


                    //get angle coordinate
                    double ang = 0.0;
                    if (dy >= 0) {
                        ang = temp;//[0,PI]
                    } else ang = Math.PI * 2 - temp;//(PI,2p]

                    if (ang >= Math.PI) {
                        ang = ang - Math.PI;
                    }
                    double pos = ang / (Math.PI / cellHoGLen);//[0] to hogLen


                    //get the corresponding 2 bins' position, use linear interpolation to calculate the middle value of the two bins
                    double floor = Math.floor(pos);
                    double histLeftRatio = pos - floor;
                    double histRightRatio = 1 - histLeftRatio;
                    int bin = (int) floor;

                    //left top
                    cellHoGs[(int) cellFloorV][(int) cellFloorH][bin] += dr * cellRightRatio * cellBottomRatio * histLeftRatio;
                    if (cellFloorH + 1 < cellCols + 2)
                        cellHoGs[(int) cellFloorV][(int) cellFloorH + 1][bin] += dr * cellLeftRatio * cellBottomRatio * histLeftRatio;

                    if (cellFloorV + 1 < cellRows + 2) {
                        cellHoGs[(int) cellFloorV + 1][(int) cellFloorH][bin] += dr * cellRightRatio * cellTopRatio * histLeftRatio;
                    }

                    if (cellFloorH + 1 < cellCols + 2 && cellFloorV + 1 < cellRows + 2) {
                        cellHoGs[(int) cellFloorV + 1][(int) cellFloorH + 1][bin] += dr * cellLeftRatio * cellTopRatio * histLeftRatio;
                        }


                    if (bin > 0) {
                        //left top
                        cellHoGs[(int) cellFloorV][(int) cellFloorH][bin - 1] += dr * cellRightRatio * cellBottomRatio * histRightRatio;
                        if (cellFloorH + 1 < cellCols + 2)
                            cellHoGs[(int) cellFloorV][(int) cellFloorH + 1][bin - 1] += dr * cellLeftRatio * cellBottomRatio * histRightRatio;
                        if (cellFloorV + 1 < cellRows + 2) {
                            cellHoGs[(int) cellFloorV + 1][(int) cellFloorH][bin - 1] += dr * cellRightRatio * cellTopRatio * histRightRatio;
                        }
                        if (cellFloorH + 1 < cellCols + 2 && cellFloorV + 1 < cellRows + 2) {
                            cellHoGs[(int) cellFloorV + 1][(int) cellFloorH + 1][bin - 1] += dr * cellLeftRatio * cellTopRatio * histRightRatio;
                            }
                    }

                }
            }
        }


        //calculate separate cell's sums for later normalization
        double[][] sums = new double[cellRows + 2][cellCols + 2];
        double[] descriptor = new double[cellRows * cellCols * cellHoGLen * 4];


        //cell norm
        for (int i = 0; i < cellRows + 2; i++) {
            for (int j = 0; j < cellCols + 2; j++) {
                for (int k = 0; k < cellHoGLen; k++) {
                    sums[i][j] += cellHoGs[i][j][k] * cellHoGs[i][j][k];

                }
            }
        }


        //normalization
        int offset = 0;
        double eps = 0.0001;
        for (int i = 1; i <= cellRows; i++) {
            for (int j = 1; j <= cellCols; j++) {
                //norm1
                double sum = Math.sqrt(sums[i - 1][j - 1] + sums[i - 1][j] + sums[i][j - 1] + sums[i][j] + eps);
                for (int k = 0; k < cellHoGLen; k++) {
                    if (sum != 0)
                        descriptor[offset++] = cellHoGs[i][j][k] / sum;
                }
                sum = Math.sqrt(sums[i][j - 1] + sums[i][j] + sums[i + 1][j - 1] + sums[i + 1][j] + eps);
                for (int k = 0; k < cellHoGLen; k++) {
                    if (sum != 0)
                        descriptor[offset++] = cellHoGs[i][j][k] / sum;
                }

                sum = Math.sqrt(sums[i - 1][j] + sums[i - 1][j + 1] + sums[i][j] + sums[i][j + 1] + eps);
                for (int k = 0; k < cellHoGLen; k++) {
                    if (sum != 0)
                        descriptor[offset++] = cellHoGs[i][j][k] / sum;
                }

                sum = Math.sqrt(sums[i][j] + sums[i][j + 1] + sums[i + 1][j] + sums[i + 1][j + 1] + eps);
                for (int k = 0; k < cellHoGLen; k++) {
                    if (sum != 0)
                        descriptor[offset++] = cellHoGs[i][j][k] / sum;
                }
            }
        }


        double sum = 0;
        for (int i = 0; i < descriptor.length; i++) {
            sum += (descriptor[i]);
        }
        for (int i = 0; i < descriptor.length; i++) {
        }

        return descriptor;
    }

    /**
     * 与上面的逻辑相同，只不过因为向内缩进了一圈，所以不需要pad
     *
     * @param top
     * @param left
     * @param cellSize
     * @param cellRows
     * @param cellCols
     * @param cellHoGLen
     * @param image
     * @return
     */
    public static double[] calSoftHoGNoPad(int top, int left, int cellSize, int cellRows, int cellCols, int cellHoGLen,
                                           short[][][] image) {
        double[][][] cellHoGs = new double[cellRows + 2][cellCols + 2][cellHoGLen];//include surounding cells
        int topWithMargin = top - cellSize;  //左边的margin有一个cellsize的margin和一个1的margin(计算gradient使用)
        int leftWithMargin = left - cellSize;
        int bottomWithMargin = top + (cellRows + 1) * cellSize - 1;
        int rightWithMargin = left + (cellCols + 1) * cellSize - 1;

        if (topWithMargin <= 0 || bottomWithMargin > image[0].length - 2 || leftWithMargin <= 0 || rightWithMargin > image[0][0].length - 2) {
            System.out.println("the region is not correct for hog calculation");
            return null;
        }

        //calculate gradient for each pixel
        for (int i = topWithMargin; i <= bottomWithMargin; i++) {
            for (int j = leftWithMargin; j <= rightWithMargin; j++) {

                //get current soft cell pos
                double offsetToTopInPix = i - topWithMargin;
                double offsetToLeftInPix = j - leftWithMargin;
                double cellPosV = offsetToTopInPix / cellSize; //vertically grid pos
                double cellPosH = offsetToLeftInPix / cellSize; //horizontally grid pos
                double cellFloorV = Math.floor(cellPosV);
                double cellFloorH = Math.floor(cellPosH);
                double cellTopRatio = cellPosV - cellFloorV;
                double cellBottomRatio = 1 - cellTopRatio;
                double cellLeftRatio = cellPosH - cellFloorH;
                double cellRightRatio = 1 - cellLeftRatio;

                double dx = 0.0;
                double dy = 0.0;
                double dr = 0.0;

                //select one channel with largest dr
                double dxR = image[0][i][j + 1] - image[0][i][j - 1];
                double dyR = image[0][i + 1][j] - image[0][i - 1][j];
                double drR = Math.sqrt(dxR * dxR + dyR * dyR);

                double dxG = image[1][i][j + 1] - image[1][i][j - 1];
                double dyG = image[1][i + 1][j] - image[1][i - 1][j];
                double drG = Math.sqrt(dxG * dxG + dyG * dyG);

                double dxB = image[2][i][j + 1] - image[2][i][j - 1];
                double dyB = image[2][i + 1][j] - image[2][i - 1][j];
                double drB = Math.sqrt(dxB * dxB + dyB * dyB);

                dx = dxR;
                dy = dyR;
                dr = drR;
                if (drG > dr) {
                    dx = dxG;
                    dy = dyG;
                    dr = drG;
                }
                if (drB > dr) {
                    dx = dxB;
                    dy = dyB;
                    dr = drB;
                }


                if (dr != 0) {
                    double cos = dx / dr;//[-1] to 1
                    double temp = Math.acos(cos);//[0] to PI

                    //get angle coordinate
                    double ang = 0.0;
                    if (dy >= 0) {
                        ang = temp;//[0,PI]
                    } else ang = Math.PI * 2 - temp;//(PI,2p]

                    if (ang >= Math.PI) {
                        ang = ang - Math.PI;
                    }
                    double pos = ang / (Math.PI / cellHoGLen);//[0] to hogLen


                    //get the corresponding 2 bins' position, use linear interpolation to calculate the middle value of the two bins
                    double floor = Math.floor(pos);
                    double histLeftRatio = pos - floor;
                    double histRightRatio = 1 - histLeftRatio;
                    int bin = (int) floor;


                    cellHoGs[(int) cellFloorV][(int) cellFloorH][bin] += dr * cellRightRatio * cellBottomRatio * histLeftRatio;
                    if (cellFloorH + 1 < cellCols + 2)
                        cellHoGs[(int) cellFloorV][(int) cellFloorH + 1][bin] += dr * cellLeftRatio * cellBottomRatio * histLeftRatio;

                    if (cellFloorV + 1 < cellRows + 2) {
                        cellHoGs[(int) cellFloorV + 1][(int) cellFloorH][bin] += dr * cellRightRatio * cellTopRatio * histLeftRatio;
                        }
                    if (cellFloorH + 1 < cellCols + 2 && cellFloorV + 1 < cellRows + 2) {
                        cellHoGs[(int) cellFloorV + 1][(int) cellFloorH + 1][bin] += dr * cellLeftRatio * cellTopRatio * histLeftRatio;
                        }

                    if (bin > 0) {
                        //left top
                        cellHoGs[(int) cellFloorV][(int) cellFloorH][bin - 1] += dr * cellRightRatio * cellBottomRatio * histRightRatio;
                        if (cellFloorH + 1 < cellCols + 2)
                            cellHoGs[(int) cellFloorV][(int) cellFloorH + 1][bin - 1] += dr * cellLeftRatio * cellBottomRatio * histRightRatio;


                        if (cellFloorV + 1 < cellRows + 2) {
                            cellHoGs[(int) cellFloorV + 1][(int) cellFloorH][bin - 1] += dr * cellRightRatio * cellTopRatio * histRightRatio;
                        }

                        if (cellFloorH + 1 < cellCols + 2 && cellFloorV + 1 < cellRows + 2) {
                            cellHoGs[(int) cellFloorV + 1][(int) cellFloorH + 1][bin - 1] += dr * cellLeftRatio * cellTopRatio * histRightRatio;
                            }
                    }


                }
            }

        }


        //calculate separate cell's sums for later normalization
        double[][] sums = new double[cellRows + 2][cellCols + 2];
        double[] descriptor = new double[cellRows * cellCols * cellHoGLen * 4];


        //cell norm
        for (int i = 0; i < cellRows + 2; i++) {
            for (int j = 0; j < cellCols + 2; j++) {
                for (int k = 0; k < cellHoGLen; k++) {
                    sums[i][j] += cellHoGs[i][j][k] * cellHoGs[i][j][k];

                }
            }
        }


        //normalization
        int offset = 0;
        double eps = 0.0001;
        for (int i = 1; i <= cellRows; i++) {
            for (int j = 1; j <= cellCols; j++) {
                //norm1
                double sum = Math.sqrt(sums[i - 1][j - 1] + sums[i - 1][j] + sums[i][j - 1] + sums[i][j] + eps);
                for (int k = 0; k < cellHoGLen; k++) {
                    if (sum != 0)
                        descriptor[offset++] = cellHoGs[i][j][k] / sum;
                }
                sum = Math.sqrt(sums[i][j - 1] + sums[i][j] + sums[i + 1][j - 1] + sums[i + 1][j] + eps);
                for (int k = 0; k < cellHoGLen; k++) {
                    if (sum != 0)
                        descriptor[offset++] = cellHoGs[i][j][k] / sum;
                }

                sum = Math.sqrt(sums[i - 1][j] + sums[i - 1][j + 1] + sums[i][j] + sums[i][j + 1] + eps);
                for (int k = 0; k < cellHoGLen; k++) {
                    if (sum != 0)
                        descriptor[offset++] = cellHoGs[i][j][k] / sum;
                }

                sum = Math.sqrt(sums[i][j] + sums[i][j + 1] + sums[i + 1][j] + sums[i + 1][j + 1] + eps);
                for (int k = 0; k < cellHoGLen; k++) {
                    if (sum != 0)
                        descriptor[offset++] = cellHoGs[i][j][k] / sum;
                }
            }
        }


        double sum = 0;
        for (int i = 0; i < descriptor.length; i++) {
            sum += (descriptor[i]);
        }
        for (int i = 0; i < descriptor.length; i++) {
        }

        return descriptor;
    }

    /**
     * soft hog of a gray image, l2 normalized over the 4 blocks around each cell
     *
     * @param top
     * @param left
     * @param cellSize
     * @param cellRows
     * @param cellCols
     * @param cellHoGLen
     * @param image
     * @return
     */
    public static double[] calSoftHoG(int top, int left, int cellSize, int cellRows, int cellCols, int cellHoGLen,
                                      short[][] image) {
        double[][][] cellHoGs = new double[cellRows + 2][cellCols + 2][cellHoGLen];//include surounding cells
        int topWithMargin = top - cellSize;  //左边的margin有一个cellsize的margin和一个1的margin(计算gradient使用)
        int leftWithMargin = left - cellSize;
        int bottomWithMargin = top + (cellRows + 1) * cellSize - 1;
        int rightWithMargin = left + (cellCols + 1) * cellSize - 1;

        if (topWithMargin <= 0 || bottomWithMargin > image.length - 2 || leftWithMargin <= 0 || rightWithMargin > image[0].length - 2) {
            System.out.println("the region is not correct for hog calculation");
            return null;
        }

        //calculate gradient for each pixel
        for (int i = topWithMargin; i <= bottomWithMargin; i++) {
            for (int j = leftWithMargin; j <= rightWithMargin; j++) {

                //get current soft cell pos
                double offsetToTopInPix = i - topWithMargin;
                double offsetToLeftInPix = j - leftWithMargin;
                double cellPosV = offsetToTopInPix / cellSize; //vertically grid pos
                double cellPosH = offsetToLeftInPix / cellSize; //horizontally grid pos
                double cellFloorV = Math.floor(cellPosV);
                double cellFloorH = Math.floor(cellPosH);
                double cellTopRatio = cellPosV - cellFloorV;
                double cellBottomRatio = 1 - cellTopRatio;
                double cellLeftRatio = cellPosH - cellFloorH;
                double cellRightRatio = 1 - cellLeftRatio;


                double dx = image[i][j + 1] - image[i][j - 1];
                double dy = image[i + 1][j] - image[i - 1][j];
                double dr = Math.sqrt(dx * dx + dy * dy);

                if (dr != 0) {
                    double cos = dx / dr;//[-1] to 1
                    double temp = Math.acos(cos);//[0] to PI

                    //get angle coordinate
                    double ang = 0.0;
                    if (dy >= 0) {
                        ang = temp;//[0,PI]
                    } else ang = Math.PI * 2 - temp;//(PI,2p]

                    if (ang >= Math.PI) {
                        ang = ang - Math.PI;
                    }

                    double pos = ang / (Math.PI / cellHoGLen);//[0] to hogLen


                    //get the corresponding 2 bins' position, use linear interpolation to calculate the middle value of the two bins
                    double floor = Math.floor(pos);
                    double histLeftRatio = pos - floor;
                    double histRightRatio = 1 - histLeftRatio;
                    int bin = (int) floor;


                    //left top
                    cellHoGs[(int) cellFloorV][(int) cellFloorH][bin] += dr * cellLeftRatio * cellTopRatio * histLeftRatio;

                    if (cellFloorH > 0) {
                        cellHoGs[(int) cellFloorV][(int) cellFloorH - 1][bin] += dr * cellRightRatio * cellTopRatio * histLeftRatio;
                    }

                    if (cellFloorV > 0) {
                        cellHoGs[(int) cellFloorV - 1][(int) cellFloorH][bin] += dr * cellLeftRatio * cellBottomRatio * histLeftRatio;
                    }

                    if (cellFloorH > 0 && cellFloorV > 0) {
                        cellHoGs[(int) cellFloorV - 1][(int) cellFloorH - 1][bin] += dr * cellRightRatio * cellBottomRatio * histLeftRatio;
                    }

                    if (bin > 0) {
                        //left top
                        cellHoGs[(int) cellFloorV][(int) cellFloorH][bin - 1] += dr * cellLeftRatio * cellTopRatio * histRightRatio;

                        if (cellFloorH > 0) {
                            cellHoGs[(int) cellFloorV][(int) cellFloorH - 1][bin - 1] += dr * cellRightRatio * cellTopRatio * histRightRatio;
                        }

                        if (cellFloorV > 0) {
                            cellHoGs[(int) cellFloorV - 1][(int) cellFloorH][bin - 1] += dr * cellLeftRatio * cellBottomRatio * histRightRatio;
                        }

                        if (cellFloorH > 0 && cellFloorV > 0) {
                            cellHoGs[(int) cellFloorV - 1][(int) cellFloorH - 1][bin - 1] += dr * cellRightRatio * cellBottomRatio * histRightRatio;
                        }

                    }


                }
            }

        }


        //calculate separate cell's sums for later normalization
        double[][] sums = new double[cellRows + 2][cellCols + 2];
        double[] descriptor = new double[cellRows * cellCols * cellHoGLen * 4];


        //cell norm
        for (int i = 0; i < cellRows + 2; i++) {
            for (int j = 0; j < cellCols + 2; j++) {
                for (int k = 0; k < cellHoGLen; k++) {
                    sums[i][j] += cellHoGs[i][j][k] * cellHoGs[i][j][k];

                }
            }
        }


        //normalization
        int offset = 0;
        double eps = 0.0001;
        for (int i = 1; i <= cellRows; i++) {
            for (int j = 1; j <= cellCols; j++) {
                //norm1
                double sum = Math.sqrt(sums[i - 1][j - 1] + sums[i - 1][j] + sums[i][j - 1] + sums[i][j] + eps);
                for (int k = 0; k < cellHoGLen; k++) {
                    if (sum != 0)
                        descriptor[offset++] = cellHoGs[i][j][k] / sum;
                }
                sum = Math.sqrt(sums[i][j - 1] + sums[i][j] + sums[i + 1][j - 1] + sums[i + 1][j] + eps);
                for (int k = 0; k < cellHoGLen; k++) {
                    if (sum != 0)
                        descriptor[offset++] = cellHoGs[i][j][k] / sum;
                }

                sum = Math.sqrt(sums[i - 1][j] + sums[i - 1][j + 1] + sums[i][j] + sums[i][j + 1] + eps);
                for (int k = 0; k < cellHoGLen; k++) {
                    if (sum != 0)
                        descriptor[offset++] = cellHoGs[i][j][k] / sum;
                }

                sum = Math.sqrt(sums[i][j] + sums[i][j + 1] + sums[i + 1][j] + sums[i + 1][j + 1] + eps);
                for (int k = 0; k < cellHoGLen; k++) {
                    if (sum != 0)
                        descriptor[offset++] = cellHoGs[i][j][k] / sum;
                    else {
                        System.out.println("denorminator zero at hog");
                    }

                }

            }
        }


        double sum = 0;
        for (int i = 0; i < descriptor.length; i++) {
            sum += (descriptor[i]);
        }
        for (int i = 0; i < descriptor.length; i++) {
        }

        return descriptor;
    }

    /**
     * soft hog of a gray image, l1 normalized over the 4 blocks around each cell
     *
     * @param top
     * @param left
     * @param cellSize
     * @param cellRows
     * @param cellCols
     * @param cellHoGLen
     * @param image
     * @return
     */
    public static double[] calSoftHoG2(int top, int left, int cellSize, int cellRows, int cellCols, int cellHoGLen,
                                       short[][] image) {
        double[][][] cellHoGs = new double[cellRows + 2][cellCols + 2][cellHoGLen];//include surounding cells
        int topWithMargin = top - cellSize;  //左边的margin有一个cellsize的margin和一个1的margin(计算gradient使用)
        int leftWithMargin = left - cellSize;
        int bottomWithMargin = top + (cellRows + 1) * cellSize - 1;
        int rightWithMargin = left + (cellCols + 1) * cellSize - 1;

        if (topWithMargin <= 0 || bottomWithMargin > image.length - 2 || leftWithMargin <= 0 || rightWithMargin > image[0].length - 2) {
            System.out.println("the region is not correct for hog calculation");
            return null;
        }

        //calculate gradient for each pixel
        for (int i = topWithMargin; i <= bottomWithMargin; i++) {
            for (int j = leftWithMargin; j <= rightWithMargin; j++) {

                //get current soft cell pos
                double offsetToTopInPix = i - topWithMargin;
                double offsetToLeftInPix = j - leftWithMargin;
                double cellPosV = offsetToTopInPix / cellSize; //vertically grid pos
                double cellPosH = offsetToLeftInPix / cellSize; //horizontally grid pos
                double cellFloorV = Math.floor(cellPosV);
                double cellFloorH = Math.floor(cellPosH);
                double cellTopRatio = cellPosV - cellFloorV;
                double cellBottomRatio = 1 - cellTopRatio;
                double cellLeftRatio = cellPosH - cellFloorH;
                double cellRightRatio = 1 - cellLeftRatio;


                double dx = image[i][j + 1] - image[i][j - 1];
                double dy = image[i + 1][j] - image[i - 1][j];
                double dr = Math.sqrt(dx * dx + dy * dy);

                if (dr != 0) {
                    double cos = dx / dr;//[-1] to 1
                    double temp = Math.acos(cos);//[0] to PI

                    //get angle coordinate
                    double ang = 0.0;
                    if (dy >= 0) {
                        ang = temp;//[0,PI]
                    } else ang = Math.PI * 2 - temp;//(PI,2p]

                    if (ang >= Math.PI) {
                        ang = ang - Math.PI;
                    }

                    double pos = ang / (Math.PI / cellHoGLen);//[0] to hogLen

                    //get the corresponding 2 bins' position, use linear interpolation to calculate the middle value of the two bins
                    double floor = Math.floor(pos);
                    double histLeftRatio = pos - floor;
                    double histRightRatio = 1 - histLeftRatio;
                    int bin = (int) floor;


                    //left top
                    cellHoGs[(int) cellFloorV][(int) cellFloorH][bin] += dr * cellLeftRatio * cellTopRatio * histLeftRatio;


                    if (cellFloorH > 0) {
                        cellHoGs[(int) cellFloorV][(int) cellFloorH - 1][bin] += dr * cellRightRatio * cellTopRatio * histLeftRatio;
                    }

                    if (cellFloorV > 0) {
                        cellHoGs[(int) cellFloorV - 1][(int) cellFloorH][bin] += dr * cellLeftRatio * cellBottomRatio * histLeftRatio;
                    }

                    if (cellFloorH > 0 && cellFloorV > 0) {
                        cellHoGs[(int) cellFloorV - 1][(int) cellFloorH - 1][bin] += dr * cellRightRatio * cellBottomRatio * histLeftRatio;
                    }

                    if (bin > 0) {
                        //left top
                        cellHoGs[(int) cellFloorV][(int) cellFloorH][bin - 1] += dr * cellLeftRatio * cellTopRatio * histRightRatio;

                        if (cellFloorH > 0) {
                            cellHoGs[(int) cellFloorV][(int) cellFloorH - 1][bin - 1] += dr * cellRightRatio * cellTopRatio * histRightRatio;
                        }

                        if (cellFloorV > 0) {
                            cellHoGs[(int) cellFloorV - 1][(int) cellFloorH][bin - 1] += dr * cellLeftRatio * cellBottomRatio * histRightRatio;
                        }

                        if (cellFloorH > 0 && cellFloorV > 0) {
                            cellHoGs[(int) cellFloorV - 1][(int) cellFloorH - 1][bin - 1] += dr * cellRightRatio * cellBottomRatio * histRightRatio;
                        }

                    }


                }
            }

        }


        //calculate separate cell's sums for later normalization
        double[][] sums = new double[cellRows + 2][cellCols + 2];
        double[] descriptor = new double[cellRows * cellCols * cellHoGLen * 4];


        //cell norm
        for (int i = 0; i < cellRows + 2; i++) {
            for (int j = 0; j < cellCols + 2; j++) {
                for (int k = 0; k < cellHoGLen; k++) {
                    sums[i][j] += cellHoGs[i][j][k];

                }
            }
        }


        //normalization
        int offset = 0;
        for (int i = 1; i <= cellRows; i++) {
            for (int j = 1; j <= cellCols; j++) {
                //norm1
                double sum = sums[i - 1][j - 1] + sums[i - 1][j] + sums[i][j - 1] + sums[i][j];
                for (int k = 0; k < cellHoGLen; k++) {
                    if (sum != 0)
                        descriptor[offset++] = cellHoGs[i][j][k] / sum;
                    else offset++;
                }
                sum = sums[i][j - 1] + sums[i][j] + sums[i + 1][j - 1] + sums[i + 1][j];
                for (int k = 0; k < cellHoGLen; k++) {
                    if (sum != 0)
                        descriptor[offset++] = cellHoGs[i][j][k] / sum;
                    else offset++;
                }

                sum = sums[i - 1][j] + sums[i - 1][j + 1] + sums[i][j] + sums[i][j + 1];
                for (int k = 0; k < cellHoGLen; k++) {
                    if (sum != 0)
                        descriptor[offset++] = cellHoGs[i][j][k] / sum;
                    else offset++;
                }

                sum = sums[i][j] + sums[i][j + 1] + sums[i + 1][j] + sums[i + 1][j + 1];
                for (int k = 0; k < cellHoGLen; k++) {
                    if (sum != 0)
                        descriptor[offset++] = cellHoGs[i][j][k] / sum;
                    else offset++;
                }

            }
        }


        double sum = 0;
        for (int i = 0; i < descriptor.length; i++) {
            sum += (descriptor[i]);
        }
        for (int i = 0; i < descriptor.length; i++) {
        }

        return descriptor;
    }

    /**
     * soft coding that spreads each pixel to the cells below and to the right
     *
     * @param top
     * @param left
     * @param cellSize
     * @param cellRows
     * @param cellCols
     * @param cellHoGLen
     * @param image
     * @return
     */
    public static double[] calSoftHoGBackward(int top, int left, int cellSize, int cellRows, int cellCols, int cellHoGLen,
                                              short[][] image) {
        double[][][] cellHoGs = new double[cellRows + 2][cellCols + 2][cellHoGLen];//include surounding cells
        int topWithMargin = top - cellSize;  //左边的margin有一个cellsize的margin和一个1的margin(计算gradient使用)
        int leftWithMargin = left - cellSize;
        int bottomWithMargin = top + (cellRows + 1) * cellSize - 1;
        int rightWithMargin = left + (cellCols + 1) * cellSize - 1;

        if (topWithMargin <= 0 || bottomWithMargin > image.length - 2 || leftWithMargin <= 0 || rightWithMargin > image[0].length - 2) {
            System.out.println("the region is not correct for hog calculation");
            return null;
        }

        //calculate gradient for each pixel
        for (int i = topWithMargin; i <= bottomWithMargin; i++) {
            for (int j = leftWithMargin; j <= rightWithMargin; j++) {

                //get current soft cell pos
                double offsetToTopInPix = i - topWithMargin;
                double offsetToLeftInPix = j - leftWithMargin;
                double cellPosV = offsetToTopInPix / cellSize; //vertically grid pos
                double cellPosH = offsetToLeftInPix / cellSize; //horizontally grid pos
                double cellFloorV = Math.floor(cellPosV);
                double cellFloorH = Math.floor(cellPosH);
                double cellTopRatio = cellPosV - cellFloorV;
                double cellBottomRatio = 1 - cellTopRatio;
                double cellLeftRatio = cellPosH - cellFloorH;
                double cellRightRatio = 1 - cellLeftRatio;


                double dx = image[i][j + 1] - image[i][j - 1];
                double dy = image[i + 1][j] - image[i - 1][j];
                double dr = Math.sqrt(dx * dx + dy * dy);

                if (dr != 0) {
                    double cos = dx / dr;//[-1] to 1
                    double temp = Math.acos(cos);//[0] to PI

                    //get angle coordinate
                    double ang = 0.0;
                    if (dy >= 0) {
                        ang = temp;//[0,PI]
                    } else ang = Math.PI * 2 - temp;//(PI,2p]

                    if (ang >= Math.PI) {
                        ang = ang - Math.PI;
                    }

                    double pos = ang / (Math.PI / cellHoGLen);//[0] to hogLen


                    //get the corresponding 2 bins' position, use linear interpolation to calculate the middle value of the two bins
                    double floor = Math.floor(pos);
                    double histLeftRatio = pos - floor;
                    double histRightRatio = 1 - histLeftRatio;
                    int bin = (int) floor;


                    //left top
                    cellHoGs[(int) cellFloorV][(int) cellFloorH][bin] += dr * cellLeftRatio * cellTopRatio * histLeftRatio;

                    if (cellFloorH < cellCols + 1) {
                        cellHoGs[(int) cellFloorV][(int) cellFloorH + 1][bin] += dr * cellRightRatio * cellTopRatio * histLeftRatio;
                    }

                    if (cellFloorV < cellRows + 1) {
                        cellHoGs[(int) cellFloorV + 1][(int) cellFloorH][bin] += dr * cellLeftRatio * cellBottomRatio * histLeftRatio;
                    }

                    if (cellFloorH < cellCols + 1 && cellFloorV < cellRows + 1) {
                        cellHoGs[(int) cellFloorV + 1][(int) cellFloorH + 1][bin] += dr * cellRightRatio * cellBottomRatio * histLeftRatio;
                    }

                    if (bin > 0) {
                        //left top
                        cellHoGs[(int) cellFloorV][(int) cellFloorH][bin - 1] += dr * cellLeftRatio * cellTopRatio * histRightRatio;

                        if (cellFloorH < cellCols + 1) {
                            cellHoGs[(int) cellFloorV][(int) cellFloorH + 1][bin - 1] += dr * cellRightRatio * cellTopRatio * histRightRatio;
                        }

                        if (cellFloorV < cellRows + 1) {
                            cellHoGs[(int) cellFloorV + 1][(int) cellFloorH][bin - 1] += dr * cellLeftRatio * cellBottomRatio * histRightRatio;
                        }

                        if (cellFloorH < cellCols + 1 && cellFloorV < cellRows + 1) {
                            cellHoGs[(int) cellFloorV + 1][(int) cellFloorH + 1][bin - 1] += dr * cellRightRatio * cellBottomRatio * histRightRatio;
                        }

                    }


                }
            }

        }


        //calculate separate cell's sums for later normalization
        double[][] sums = new double[cellRows + 2][cellCols + 2];
        double[] descriptor = new double[cellRows * cellCols * cellHoGLen * 4];


        //cell norm
        for (int i = 0; i < cellRows + 2; i++) {
            for (int j = 0; j < cellCols + 2; j++) {
                for (int k = 0; k < cellHoGLen; k++) {
                    sums[i][j] += cellHoGs[i][j][k];

                }
            }
        }


        //normalization
        int offset = 0;
        for (int i = 1; i <= cellRows; i++) {
            for (int j = 1; j <= cellCols; j++) {
                //norm1
                double sum = sums[i - 1][j - 1] + sums[i - 1][j] + sums[i][j - 1] + sums[i][j];
                for (int k = 0; k < cellHoGLen; k++) {
                    if (sum != 0)
                        descriptor[offset++] = cellHoGs[i][j][k] / sum;
                    else offset++;
                }
                sum = sums[i][j - 1] + sums[i][j] + sums[i + 1][j - 1] + sums[i + 1][j];
                for (int k = 0; k < cellHoGLen; k++) {
                    if (sum != 0)
                        descriptor[offset++] = cellHoGs[i][j][k] / sum;
                    else offset++;
                }

                sum = sums[i - 1][j] + sums[i - 1][j + 1] + sums[i][j] + sums[i][j + 1];
                for (int k = 0; k < cellHoGLen; k++) {
                    if (sum != 0)
                        descriptor[offset++] = cellHoGs[i][j][k] / sum;
                    else offset++;
                }

                sum = sums[i][j] + sums[i][j + 1] + sums[i + 1][j] + sums[i + 1][j + 1];
                for (int k = 0; k < cellHoGLen; k++) {
                    if (sum != 0)
                        descriptor[offset++] = cellHoGs[i][j][k] / sum;
                    else offset++;
                }

            }
        }


        double sum = 0;
        for (int i = 0; i < descriptor.length; i++) {
            sum += (descriptor[i]);
        }
        for (int i = 0; i < descriptor.length; i++) {
        }

        return descriptor;
    }


    /**
     * calculate cell hog by hard voting
     *
     * @param top
     * @param left
     * @param bottom
     * @param right
     * @param hogLen
     * @param image
     * @return
     */

    public static double[] calCellHoG(int top, int left, int bottom, int right, int hogLen,
                                      short[][] image) {
        double[] hog = new double[hogLen];

        for (int row = top; row <= bottom; row++) {
            for (int col = left; col <= right; col++) {
                if (row < 1 || row > image.length - 2 || col < 1 || col > image[0].length - 2) {
                    continue;
                }
                double dx = image[row][col + 1] - image[row][col - 1];
                double dy = image[row + 1][col] - image[row - 1][col];
                double dr = Math.sqrt(dx * dx + dy * dy);
                if (dr == 0)
                    continue;
                double cos = dx / dr;//[-1] to 1
                double temp = Math.acos(cos);//[0] to PI
                double ang = 0.0;
                if (dy >= 0) {
                    ang = temp;
                } else ang = Math.PI * 2 - temp;

                if (ang >= Math.PI) {
                    ang = ang - Math.PI;
                }


                int bin = (int) (ang * hogLen / Math.PI);

                hog[bin] += dr;
            }
        }

        //normalize in cell level
        if (normalizeCell) {
            double sum = 0;
            for (int i = 0; i < hog.length; i++) {
                sum += hog[i];
            }

            if (sum != 0) {
                for (int i = 0; i < hog.length; i++)
                    hog[i] /= sum;
            } else {
                return hog;
            }
        }
        return hog;
    }

    /**
     * calculate by soft interploation manner
     *
     * @param top
     * @param left
     * @param bottom
     * @param right
     * @param hogLen
     * @param image
     * @return
     */
    public static double[] calSoftCellHoG(int top, int left, int bottom, int right, int hogLen,
                                          short[][] image) {
        double[] hog = new double[hogLen];

        for (int row = top; row <= bottom; row++) {
            for (int col = left; col <= right; col++) {
                if (row < 1 || row > image.length - 2 || col < 1 || col > image[0].length - 2) {//needs to know the neighbouring pixel in the image accordingly
                    continue;
                }
                double dx = image[row][col + 1] - image[row][col - 1];
                double dy = image[row + 1][col] - image[row - 1][col];
                double dr = Math.sqrt(dx * dx + dy * dy);
                if (dr == 0)
                    continue;
                double cos = dx / dr;
                double temp = Math.acos(cos);
                double ang = 0.0;
                if (dy >= 0) {
                    ang = temp;
                } else ang = Math.PI * 2 - temp;

                if (ang >= Math.PI) {
                    ang = ang - Math.PI;
                }

                double pos = ang / (Math.PI / hogLen);

                double floor = Math.floor(pos);
                double leftmargin = pos - floor;
                double rightmargin = 1 - leftmargin;

                int bin = (int) floor;
                if (bin > 0) {
                    hog[bin] += dr * leftmargin;
                    hog[bin - 1] += dr * rightmargin;
                } else {
                    hog[bin] += dr * leftmargin;
                }

            }
        }

        //normalize in cell level
        if (normalizeCell) {
            double sum = 0;
            for (int i = 0; i < hog.length; i++) {
                sum += hog[i];
            }

            if (sum != 0) {
                for (int i = 0; i < hog.length; i++)
                    hog[i] /= sum;
            } else {
                return hog;
            }
        }
        return hog;
    }

    /**
     * hog of the window centered at (x, y)
     */
    public static double[] calHoG(int x, int y, int halfWidth, int halfHeight, int hogLen,
                                  short[][] image) {
        double[] hog = new double[hogLen];

        for (int row = y - halfHeight + 1; row <= y + halfHeight - 1; row++) {
            for (int col = x - halfWidth + 1; col <= x + halfWidth - 1; col++) {
                if (row < 1 || row > image.length - 2 || col < 1 || col > image[0].length - 2) {
                    continue;
                }


                double dx = image[row][col + 1] - image[row][col - 1];
                double dy = image[row + 1][col] - image[row - 1][col];
                double dr = Math.sqrt(dx * dx + dy * dy);
                if (dr == 0)
                    continue;

                double cos = dx / dr;//[-1] to 1
                double temp = Math.acos(cos);//[0] to PI

                double ang = 0.0;
                if (dy >= 0) {
                    ang = temp;
                } else ang = Math.PI * 2 - temp;

                if (ang >= Math.PI) {
                    ang = ang - Math.PI;
                }

                double pos = ang / (Math.PI / hogLen);//[0] to hogLen
                double floor = Math.floor(pos);
                double left = pos - floor;
                double right = floor + 1 - pos;

                int bin = (int) floor;//left
                if (bin > 0) {
                    hog[bin - 1] += dr * right;
                    hog[bin] += dr * left;
                } else {
                    hog[bin] += dr * left;
                    hog[hogLen - 1] += dr * right;
                }

            }
        }

        return hog;
    }

    public static void main(String[] args) throws IOException {

        MyImage image = new MyImage();

        image.loadFromFile(new File("/Users/example/Documents/temp/clear.jpg"));

        short[][][] content1 = image.getColorLattice();
        MeanCompressor comp = new MeanCompressor();
        short[][][] output = comp.compress(content1, 200, 200, false, false);
        double[] hogNoPad = calSoftHoG(1, 1,10,19,19,9, content1);
        double eng1 = 0;
        for(int i=0;i<hogNoPad.length;i++){
            eng1+=hogNoPad[i];
        }

        image.loadFromFile(new File("/Users/example/Documents/temp/blurred.jpg"));
        content1 = image.getColorLattice();

        comp = new MeanCompressor();
        output = comp.compress(content1, 200, 200, false, false);
        hogNoPad = calSoftHoG(1, 1,10,19,19,9, content1);
        double eng2 = 0;
        for(int i=0;i<hogNoPad.length;i++){
            eng2+=hogNoPad[i];
        }

        System.out.printf("\neng1:%.4f,eng2:%.4f",eng1,eng2);
    }

}
