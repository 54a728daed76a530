/*
 * Supplies GIST vectors to the extractor framework: ExtractorBase.extract writes a scaled JPEG and
 * calls extractImage with its path, which reads it back, makes a 128x128 gray pixel grid and runs
 * every filter of a static bank built once per class over it. The responses are summed per grid
 * cell and the whole vector is normalized, so the per-cell sums and means differ only by a factor
 * that the normalization removes.
 */
package com.midadex.isimilar.feature;

import com.midadex.isimilar.Config;
import com.midadex.isimilar.Image;
import com.mitabex.cv.filter.Filter;
import com.mitabex.cv.filter.FilterGenerator;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * GIST feature extractor: the image is scaled to a gray square, filtered by Gabor filters of 3
 * scales (8, 8 and 4 orientations) and the mean magnitude of each filter's response is taken over a
 * 4x4 grid: 320 values, scaled to an L2 norm of 1000.
 */
public class GistFeaExtractor extends ExtractorBase {

    /** side of the square the image is scaled to */
    private static final int SIZE = 128;

    /** cells a side of the grid */
    private static final int BLOCKS = 4;

    private static final double[] SCALES = {0.5, 1, 2};

    private static final int[] ORIENTATIONS = {8, 8, 4};

    private static final double NORM = 1000;

    private static final Filter[] FILTERS = createFilters();

    public GistFeaExtractor() {
        super(400);
    }

    /**
     * With 8+8+4 orientations the bank holds 20 filters, ordered by scale and then orientation;
     * the angle uses integer division, so with 8 orientations o=3 gives 540/8 = 67 degrees.
     */
    private static Filter[] createFilters() {
        int count = 0;
        for (int oris: ORIENTATIONS) {
            count += oris;
        }
        Filter[] filters = new Filter[count];
        int k = 0;
        for (int s = 0; s < SCALES.length; s++) {
            for (int o = 0; o < ORIENTATIONS[s]; o++) {
                filters[k++] = FilterGenerator.generateGaborFilter(SCALES[s], 180 * o / ORIENTATIONS[s]);
            }
        }
        return filters;
    }

    @Override
    protected List<ImFeature> extractImage(Image image, String fileName) {
        // A file that ImageIO cannot decode yields null rather than an exception, so both cases
        // give an empty result.
        BufferedImage loaded;
        try {
            loaded = ImageIO.read(new File(fileName));
        }
        catch (IOException e) {
            return EMPTY_RESULT;
        }
        if (loaded == null) {
            return EMPTY_RESULT;
        }
        BufferedImage gray = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_BYTE_GRAY);
        gray.getGraphics().drawImage(
                loaded.getScaledInstance(SIZE, SIZE, java.awt.Image.SCALE_AREA_AVERAGING), 0, 0, null);
        Raster raster = gray.getRaster();
        short[][] pixels = new short[SIZE][SIZE];
        for (int i = 0; i < SIZE; i++) {
            for (int j = 0; j < SIZE; j++) {
                // getSample takes (x, y), so j is the column and i the row, giving
                // pixels[row][col].
                pixels[i][j] = (short) raster.getSample(j, i, 0);
            }
        }

        // 20 filters times 16 cells give 320 slots; one energy buffer is reused for every filter.
        double[] gist = new double[FILTERS.length * BLOCKS * BLOCKS];
        double[][] energy = new double[SIZE][SIZE];
        int cell = SIZE / BLOCKS;
        for (int f = 0; f < FILTERS.length; f++) {
            FILTERS[f].filter(pixels, energy);
            for (int i = 0; i < SIZE; i++) {
                for (int j = 0; j < SIZE; j++) {
                    // Slot index is filter, then cell row, then cell column: with cell = 32, f=1,
                    // i=40, j=100 lands in (1*4+1)*4+3 = 23.
                    gist[(f * BLOCKS + i / cell) * BLOCKS + j / cell] += Math.sqrt(energy[i][j]);
                }
            }
        }
        double norm = 0;
        for (double v: gist) {
            norm += v * v;
        }
        norm = Math.sqrt(norm);
        short[] fea = new short[gist.length];
        for (int i = 0; i < fea.length; i++) {
            // After scaling each value is at most 1000, so it fits a short; an all-zero response
            // stays all zero instead of dividing by zero.
            fea[i] = (short) Math.round(norm == 0 ? 0 : gist[i] * NORM / norm);
        }
        return Arrays.asList(new ImGistFeature(fea));
    }

    @Override
    public FeatureType getFeatureType() {
        return FeatureType.GIST;
    }

    @Override
    public void init(Config conf) {
    }
}
