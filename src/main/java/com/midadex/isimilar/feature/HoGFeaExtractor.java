/*
 * Computes one 8-bin histogram of gradient orientations over a whole image. loadImage reads the
 * file into a grayscale matrix, and extractImage scales it to 0..1 and takes neighbour differences
 * at every pixel. For each pixel, the magnitude from getMag is added to the bin that getBin picks
 * for the angle from getAng. The histogram is normalized to sum 1, scaled to bytes and returned as
 * a single ImHoGFeature.
 */
package com.midadex.isimilar.feature;

import com.midadex.isimilar.Config;
import com.midadex.isimilar.Image;

import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/**
 *
 * HoG feature extractor
 *
 */
public class HoGFeaExtractor extends ExtractorBase {
    /** Number of histogram bins. */
    private static final int FINE = 8;

    private static final FeatureType HOG_FEATURE = FeatureType.valueOf("hog");

    public HoGFeaExtractor() {
        super(400);
    }

    @Override
    protected List<ImFeature> extractImage(Image image, String fileName) {
        // A null matrix means the file could not be opened, decoded or read pixel by pixel; the
        // image then yields the base class's empty result.
        double[][] content = loadImage(fileName);
        if (content == null) {
            return EMPTY_RESULT;
        }
        double[] hist = new double[FINE];
        byte[] histByte = new byte[FINE];
        int rows = content.length;
        // The width is taken from the first row, which is enough because loadImage gives every row
        // the same length; an image with no rows leaves cols at 0 and skips all loops.
        int cols = 0;
        if (rows > 0) {
            cols = content[0].length;
        }
        double[][] diffX = new double[rows][cols];
        double[][] diffY = new double[rows][cols];
        // normalize the image
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                // Gray levels lie in 0..255, so after this step every value lies in 0..1.
                content[i][j] = content[i][j] / 255.0;
            }
        }
        // get the diff of x and y respectively
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                double leftX = 0;
                double rightX = 0;
                double upY = 0;
                double lowY = 0;
                // Neighbours outside the image count as 0, so a border pixel sees a step down to
                // black on its open side.
                if (j == 0) {
                    leftX = 0;
                    rightX = content[i][j + 1];
                }
                else if (j == cols - 1) {
                    leftX = content[i][j - 1];
                    rightX = 0;
                }
                else {
                    leftX = content[i][j - 1];
                    rightX = content[i][j + 1];
                }
                if (i == 0) {
                    upY = 0;
                    lowY = content[i + 1][j];
                }
                else if (i == rows - 1) {
                    upY = content[i - 1][j];
                    lowY = 0;
                }
                else {
                    upY = content[i - 1][j];
                    lowY = content[i + 1][j];
                }
                // Differences run left minus right and up minus down; a rise from 0 on the left to
                // 1 on the right gives diffX -1, diffY 0, angle pi and bin 4.
                diffX[i][j] = leftX - rightX;
                diffY[i][j] = upY - lowY;
                double ang = getAng(diffX[i][j], diffY[i][j]);
                double mag = getMag(diffX[i][j], diffY[i][j]);
                int index = getBin(ang);
                // Bins add up gradient magnitudes, not pixel counts, so strong edges weigh more
                // than faint ones.
                hist[index] += mag;
            }
        }
        double sum = 0.0;
        for (int i = 0; i < FINE; i++) {
            sum += hist[i];
        }
        for (int i = 0; i < FINE; i++) {
            // Each bin becomes its share of the total; in a flat image every magnitude is 0, sum
            // is 0, each share is NaN and the cast below turns it into 0.
            hist[i] /= sum;
            // The cast keeps the low eight bits, so a share of 0.6 gives 153, stored as byte -103;
            // reading it back with & 0xff restores 153.
            histByte[i] = (byte) (hist[i] * 255);
        }

        return Arrays.asList(new ImFeature[]{new ImHoGFeature(histByte)});
    }

    /**
     * get the bin number according the angle
     *
     * @param ang
     *            the given angle
     *
     * @return bin number
     */
    public int getBin(double ang) {
        // Each bin spans pi/4 radians, bin i covering [i*pi/4, (i+1)*pi/4); an angle of 1.0 gives
        // 1.0/0.785 = 1.27 and so bin 1, while any angle outside [0, 2*pi), NaN included, gives
        // -1.
        double step = Math.PI * 2 / FINE;
        for (int i = 0; i < FINE; i++) {
            if (ang >= (i * step) && ang < (i + 1) * step) {
                return i;
            }
        }
        return -1;
    }

    /**
     * get the angle with the x and y
     *
     * @param x
     *            x-d
     * @param y
     *            y-d
     *
     * @return the angel
     */
    public double getAng(double x, double y) {
        // atan2 returns values in (-pi, pi]; a negative result is moved up by 2*pi, so -pi/2
        // becomes 3*pi/2 and lands in bin 6.
        double ang = Math.atan2(y, x);
        // make the value to the between the 0 and PI * 2
        if (ang < 0) {
            ang += Math.PI * 2;
        }

        return ang;
    }

    /**
     * get the magnitude with x and y
     *
     * @param x
     *            x-d
     * @param y
     *            y-d
     * @return the magnitude
     */
    public double getMag(double x, double y) {
        // Euclidean length of the difference vector; x 3 and y 4 give 5.
        return Math.pow(x * x + y * y, 0.5);
    }

    double[][] loadImage(String fileName) {
        double[][] content = null;
        // try-with-resources closes the stream on every path; any IOException, including a missing
        // file, is caught below and gives null.
        try (FileInputStream in = new FileInputStream(fileName)) {
            BufferedImage loadedIm = ImageIO.read(in);
            // no registered reader could decode the file
            if (loadedIm == null) {
                return null;
            }
            int cols = loadedIm.getWidth();
            int rows = loadedIm.getHeight();
            int[] pixels = new int[cols * rows];
            content = new double[rows][cols];
            // Pixels come as default RGB ints in row-major order with a scan width of cols, so
            // pixel (x, y) sits at index y*cols + x.
            PixelGrabber pg = new PixelGrabber(loadedIm, 0, 0, cols, rows, pixels, 0, cols);
            try {
                pg.grabPixels();
            }
            catch (InterruptedException e) {
                // An interrupted grab is turned into an IOException, which the outer catch turns
                // into a null result.
                throw new IOException("read pixels failed", e);
            }
            for (int i = 0; i < pixels.length; i++) {
                int p = pixels[i];
                // Only the red, green and blue bytes are read; the alpha byte in bits 24..31 is
                // ignored.
                double red = ((p >> 16) & 0xff);
                double green = ((p >> 8) & 0xff);
                double blue = (p & 0xff);
                // The three weights sum to 1, so the gray level stays within 0..255, and green
                // counts most.
                double grayLevel = 0.212671 * red + 0.715160 * green + 0.072169 * blue;
                // Row-major index back to coordinates: with cols 400, index 805 goes to row 2,
                // column 5.
                content[i / cols][i % cols] = grayLevel;
            }
            return content;
        }
        catch (IOException e) {
            return null;
        }
    }

    @Override
    public FeatureType getFeatureType() {
        return HOG_FEATURE;
    }

    @Override
    public void init(Config conf) {
    }
}
