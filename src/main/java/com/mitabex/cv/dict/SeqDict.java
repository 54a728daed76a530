/*
 * Holds a codebook of fixed-length vectors, one row of dict per word, and maps a feature vector to
 * the index of its nearest row. Rows are read from comma-separated text, one vector per line,
 * stopping at end of stream or at the first empty line. A caller can preallocate rows with the
 * sized constructor and fill them with loadDictFromStream(input), or let loadDictFromStream(input,
 * dim) or createDict size the array from the input. getWordID and getSize need dict to be set
 * first.
 */
package com.mitabex.cv.dict;

import com.mitabex.cv.utility.DistUtl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.StringTokenizer;

public class SeqDict {
    double[][] dict = null;

    public static void main(String[] args) throws FileNotFoundException {
        SeqDict dictColor = new SeqDict(5000, 64);
        dictColor.loadDictFromStream(new FileInputStream(new File(
                "/Users/researcher/Corel5K/colorDict5K.data")));
        dictColor.getWordID(new double[64]);
        System.out.println(dictColor.getSize());
    }

    public SeqDict(int dictSize, int dim) {
        dict = new double[dictSize][dim];
    }

    /**
     * Leaves dict null, so one of the sizing loaders must run before lookups.
     */
    public SeqDict() {
        super();
    }

    /**
     * All lines are buffered first, so the array gets exactly one row per line. Each line needs at
     * least dim tokens: fewer throw NoSuchElementException, and extra tokens are ignored.
     */
    public void loadDictFromStream(InputStream input, int dim) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(input));

        int lines = 0;
        ArrayList<String> content = new ArrayList<String>();
        while (true) {
            try {
                String line = reader.readLine();
                if (line == null || line.isEmpty()) {
                    break;
                }
                if (lines > 99990) {
                    break;
                }
                content.add(line);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        this.dict = new double[content.size()][dim];
        for (String line : content) {
            StringTokenizer tokenizer = new StringTokenizer(line, ",");
            for (int i = 0; i < this.dict[0].length; i++) {
                this.dict[lines][i] = Double.parseDouble(tokenizer.nextToken());
            }
            lines = lines + 1;
        }
    }

    /**
     * Fills rows of the preallocated array in order. Input with more lines than rows throws
     * ArrayIndexOutOfBoundsException, and rows past the last line read stay zero.
     */
    public void loadDictFromStream(InputStream input) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(input));

        int lines = 0;
        while (true) {
            try {
                String line = reader.readLine();
                if (line == null || line.isEmpty()) {
                    break;
                }
                // Because lines counts rows already parsed, at most 99991 rows are read.
                if (lines > 99990) {
                    break;
                }
                StringTokenizer tokenizer = new StringTokenizer(line, ",");
                for (int i = 0; i < this.dict[0].length; i++) {
                    this.dict[lines][i] = Double.parseDouble(tokenizer
                            .nextToken());
                }
                lines = lines + 1;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a dictionary of 128-value rows whose size follows the input. Parsing expects at least
     * 128 tokens per line.
     */
    public static SeqDict createDict(InputStream input) {
        SeqDict dict = new SeqDict(0, 128);
        BufferedReader reader = new BufferedReader(new InputStreamReader(input));

        int lines = 0;
        while (true) {
            try {
                String line = reader.readLine();
                if (line == null || line.isEmpty()) {
                    break;
                }
                if (lines > 99990) {
                    break;
                }
                StringTokenizer tokenizer = new StringTokenizer(line, ",");
                // When the array is full, it grows to 2 * lines + 1 rows. Starting from 0, the
                // length goes 0, 1, 3, 7, 15, and so on, so copying stays amortized linear.
                if (lines == dict.dict.length)
                    dict.dict = Arrays.copyOf(dict.dict, 2 * lines + 1);
                dict.dict[lines] = new double[128];
                for (int i = 0; i < 128; i++) {
                    dict.dict[lines][i] = Double.parseDouble(tokenizer
                            .nextToken());
                }
                lines = lines + 1;
                System.out.println(lines);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Trims the spare rows left by doubling. For example, 5 lines leave length 7, which is cut
        // to 5.
        dict.dict = Arrays.copyOf(dict.dict, lines);
        return dict;
    }

    /**
     * Does a linear scan for the row with the smallest DistUtl.L2Dist to fea. The strict
     * comparison keeps the earliest row on ties. Because the bound starts at 65535, an empty
     * dictionary, or one where every distance is at least that, returns 0.
     */
    public int getWordID(double[] fea) {
        double minDist = 65535;
        int minID = 0;

        for (int i = 0; i < this.dict.length; i++) {
            double dist = DistUtl.L2Dist(fea, this.dict[i]);
            if (dist < minDist) {
                minDist = dist;
                minID = i;
            }
        }

        return minID;
    }

    public int getSize() {
        return dict.length;
    }
}
