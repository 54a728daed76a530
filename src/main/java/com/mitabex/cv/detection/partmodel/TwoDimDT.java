/*
 * Computes a two-dimensional distance transform of the weighted grid f, giving for each cell the
 * minimum over all cells of f plus a quadratic and linear deformation cost in both offsets, with
 * offsets multiplied by scale. The work is split into two one-dimensional passes: prepare runs
 * OneDimDT down every column with the y factors and fills temp and deltaYTemp, then dt runs
 * OneDimDT along every row of temp with the x factors. Callers must call dt before reading dt,
 * deltaX or deltaY, because the constructors only allocate those arrays. minVal recomputes the
 * same minimum by exhaustive search, and main uses it as a check.
 */
package com.mitabex.cv.detection.partmodel;

/**
 * 二维距离变换
 * 见Felzenszwalb的论文 Distance Transforms of Sampled Functions
 */
public class TwoDimDT {
    /**
     * 维数
     */
    int rows, cols;

    /**
     * 二阶形变量
     */
    double xSqrFactor, ySqrFactor;

    /**
     * 一阶形变量
     */
    double xFactor, yFactor;

    /**
     * 常数
     */
    double xConst, yConst;

    /**
     * 原始各点带权数据
     */
    double[][] f = null;

    /**
     * 变换后的结果
     */
    double[][] dt = null;

    /**
     * 经过维1处理后的中间数据
     */
    double[][] temp = null;
    /**
     * 两个维度上的最优偏移
     */
    public int[][] deltaX = null;
    public int[][] deltaY = null;
    /**
     * 临时变量
     */
    int[][] deltaYTemp = null;

    /**
     * 根据采样精度，调整偏移变量
     */
    double scale;

    /**
     * Keeps a reference to f, which must be at least rows by cols, and allocates every result and
     * intermediate array at that size.
     */
    public TwoDimDT(int rows, int cols, double xSqrFactor, double ySqrFactor,
                    double xFactor, double yFactor, double xConst, double yConst,
                    double[][] f, double scale) {
        this.rows = rows;
        this.cols = cols;
        this.xSqrFactor = xSqrFactor;
        this.ySqrFactor = ySqrFactor;
        this.xFactor = xFactor;
        this.yFactor = yFactor;
        this.xConst = xConst;
        this.yConst = yConst;
        this.f = f;
        this.scale = scale;
        temp = new double[rows][cols];
        dt = new double[rows][cols];
        deltaX = new int[rows][cols];
        deltaY = new int[rows][cols];
        deltaYTemp = new int[rows][cols];
    }

    /**
     * xConst and yConst keep their default of 0.0, so the results hold only f plus the deformation
     * cost.
     */
    public TwoDimDT(int rows, int cols, double xSqrFactor, double ySqrFactor,
                    double xFactor, double yFactor, double[][] f, double scale) {
        this.rows = rows;
        this.cols = cols;
        this.xSqrFactor = xSqrFactor;
        this.ySqrFactor = ySqrFactor;
        this.xFactor = xFactor;
        this.yFactor = yFactor;
        this.f = f;
        this.scale = scale;
        temp = new double[rows][cols];
        dt = new double[rows][cols];
        deltaX = new int[rows][cols];
        deltaY = new int[rows][cols];
        deltaYTemp = new int[rows][cols];
    }

    /**
     * Meaningful only after dt has run; before that every entry is 0.
     */
    public int getDeltaX(int row, int col) {
        return deltaX[row][col];
    }

    public int getDeltaY(int row, int col) {
        return deltaY[row][col];
    }

    /**
     * 用于暴力搜索，测试用。
     * @param row
     * @param col
     * @return
     */
    double minVal(int row, int col) {
        // If no candidate cost falls below this starting value, the starting value is returned.
        double min = 1048575.0;

        int minX = 0, minY = 0;

        for (int i = 0; i < rows; i++)
            for (int j = 0; j < cols; j++) {
                // Cost of taking cell (i, j) for target (row, col); with main's values, scale 10
                // and a column gap of 1 add 0.222*100 - 0.2*10 = 20.2.
                double val = xSqrFactor * (col - j) * (col - j) * scale * scale
                        + ySqrFactor * (row - i) * (row - i) * scale * scale
                        + xFactor * (col - j) * scale + yFactor * (row - i) * scale
                        + f[i][j] + xConst + yConst;
                if (val < min) {
                    min = val;
                    minX = j;
                    minY = i;
                }
            }
        return min;
    }

    /**
     * 先对维1进行处理
     */
    public void prepare() {
        for (int col = 0; col < cols; col++) {
            // A fresh OneDimDT of length rows is built for each column, using only the y factors.
            OneDimDT oneDimDT = new OneDimDT(rows, ySqrFactor, yFactor, scale);
            for (int row = 0; row < rows; row++) {
                oneDimDT.f[row] = f[row][col];
            }
            oneDimDT.dt();
            for (int row = 0; row < rows; row++) {
                temp[row][col] = oneDimDT.dt[row];
                // Keeps the chosen row per column so that dt can look it up once the column has
                // been chosen.
                deltaYTemp[row][col] = oneDimDT.getDelta(row);
            }
        }
    }

    public double[][] getF() {
        return f;
    }

    /**
     * 在维1计算的基础上，计算维2
     */
    public void dt() {
        // The row pass reads temp and deltaYTemp, so the column pass must finish first; each call
        // redoes both passes.
        prepare();

        for (int row = 0; row < rows; row++) {
            OneDimDT oneDimDT = new OneDimDT(cols, xSqrFactor, xFactor, scale);
            for (int col = 0; col < cols; col++) {
                oneDimDT.f[col] = temp[row][col];
            }
            oneDimDT.dt();
            for (int col = 0; col < cols; col++) {
                // The constants do not depend on position, so they are added once here rather than
                // inside either pass.
                dt[row][col] = oneDimDT.dt[col] + xConst + yConst;
                // getDelta's value is used below as a column index into deltaYTemp, so deltaY
                // takes the row choice that belongs to the column chosen for deltaX.
                deltaX[row][col] = oneDimDT.getDelta(col);
                //此处处理需要留意
                deltaY[row][col] = deltaYTemp[row][oneDimDT.getDelta(col)];
            }
        }
    }

    public double[][] getDt() {
        return dt;
    }

    //test
    public static void main(String args[]) {
        int rows = 80;
        int cols = 60;

        double f[][] = new double[rows][cols];
        for (int i = 0; i < rows; i++)
            for (int j = 0; j < cols; j++)
                f[i][j] = Math.random();

        // Arguments in order: x and y squared factors 0.222 and 0.03, linear factors -0.2 and 0.5,
        // both constants 5, and scale 10.
        TwoDimDT twoDimDT = new TwoDimDT(rows, cols, 0.222, 0.03,
                -0.2, 0.5, 5, 5, f, 10.0);

        twoDimDT.dt();
        for (int i = 0; i < rows; i++) {
            System.out.println();
            for (int j = 0; j < cols; j++) {
                // Prints each transform value beside the brute-force minimum; minVal scans all
                // 4800 cells for each of the 4800 targets.
                System.out.printf("\n<%.4f,%.4f>,dx:%d,dy:%d",
                        twoDimDT.dt[i][j], twoDimDT.minVal(i, j), twoDimDT.getDeltaX(i, j),
                        twoDimDT.getDeltaY(i, j));
            }
        }
    }
}
