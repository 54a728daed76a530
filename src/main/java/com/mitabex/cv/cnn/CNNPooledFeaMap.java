/*
 * Represents a feature map made by pooling another map: its size is the input size divided by the
 * kernel's steps, with room for one max-position pair per cell.
 */
package com.mitabex.cv.cnn;

public class CNNPooledFeaMap extends CNNFeatureMap {
    CNNFeatureMap inputMap;
    CNNMaxKernal kernal;
    int[][] maxRow;
    int[][] maxCol;

    public CNNPooledFeaMap(CNNFeatureMap input, CNNMaxKernal kernal)
    {

        inputMap = input;
        this.kernal = kernal;

        // Integer division drops leftover rows and columns: 71 rows with verStep 2 gives 35.
        int rows = input.getRows() / kernal.verStep;
        int cols = input.getCols() / kernal.horStep;
        create(rows, cols);

        maxRow = new int[rows][cols];
        maxCol = new int[rows][cols];
    }

    /**
     * Leaves inputMap, kernal, maxRow and maxCol null.
     */
    public CNNPooledFeaMap(int rows, int cols)
    {
        super(rows,cols);
    }
}
