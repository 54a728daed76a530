/*
 * Declares one compress operation from an input file to an output file, with an int step,
 * returning a boolean.
 */
package com.mitabex.compression;

public interface Compressor {

    public boolean compress(String inputFile, String outputFile, int step);
}
