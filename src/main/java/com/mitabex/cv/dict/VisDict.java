/*
 * Holds structure, color and texture visual words and gives them consecutive IDs. loadDict first
 * creates 36 structure words, for scale 0 and orientations 0 to 35, with IDs 0 to 35. It then
 * reads one 16-value texture histogram per line from a file, with IDs from 36 upward.
 * findStrucWord matches exact scale and orientation, and findTextWord picks the texture word at
 * the smallest squared distance.
 */
package com.mitabex.cv.dict;

import com.mitabex.cv.feature.FeatureBase;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class VisDict {
    List<TextureWord> textureWords;
    List<ColorWord> colorWords;
    List<StrucWord> strucWords;

    public VisDict() {
        this.textureWords = new ArrayList<TextureWord>();
        this.colorWords = new ArrayList<ColorWord>();
        this.strucWords = new ArrayList<StrucWord>();
    }

    public VisWord findWord(FeatureBase fea) {
        return null;
    }

    /**
     * Returns the constant 150, whatever loadDict has read.
     */
    public static int getSize() {
        return (64 + 36 + 50) * 1;
    }

    public boolean loadDict(String fileName) {
        int wordID = 0;

        for (int i = 0; i < 1; i++) {
            for (int j = 0; j < 36; j++) {
                StrucWord word = new StrucWord();
                word.setWordID(wordID);
                word.scale = i;
                word.orientation = j;
                wordID++;
                this.strucWords.add(word);
            }
        }
        try {
            BufferedReader reader = new BufferedReader(new FileReader(fileName));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    double[] hist = new double[16];
                    StringTokenizer tokens = new StringTokenizer(line, ",");
                    // Each line needs at least 16 tokens. Fewer throw NoSuchElementException, and
                    // a non-numeric token throws NumberFormatException; neither is caught here.
                    // Extra tokens are ignored.
                    for (int i = 0; i < 16; i++) {
                        hist[i] = Double.parseDouble(tokens.nextToken());
                    }

                    TextureWord word = new TextureWord();
                    word.setWord(hist, 1);
                    word.setWordID(wordID);
                    this.textureWords.add(word);

                    wordID++;
                }
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // Returns true even when the file is missing or a read fails. Errors are only printed, and
        // any words read before the failure are kept.
        return true;
    }

    /**
     * Returns the first structure word with both indices equal, or null if there is none.
     */
    public VisWord findStrucWord(int scale, int orient) {
        for (int i = 0; i < this.strucWords.size(); i++) {
            StrucWord word = this.strucWords.get(i);
            if (word.scale == scale && word.orientation == orient) {
                return word;
            }
        }
        return null;
    }

    /**
     * The loop runs over hist.length, so each stored histogram must be at least that long. With
     * the bound starting at 65535, an empty list, or words all at a distance of 65535 or more,
     * gives null. On ties the first word wins.
     */
    public VisWord findTextWord(double[] hist) {
        double distMin = 65535;
        TextureWord wordMin = null;
        for (TextureWord word : this.textureWords) {
            double[] referhist = word.hist;
            double dist = 0;

            // squared L2 distance
            for (int i = 0; i < hist.length; i++) {
                dist += (hist[i] - referhist[i]) * (hist[i] - referhist[i]);
            }

            if (distMin > dist) {
                distMin = dist;
                wordMin = word;
            }
        }

        return wordMin;
    }
}
