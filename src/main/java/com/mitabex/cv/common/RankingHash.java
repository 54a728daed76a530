/*
 * Hashes a fixed-length double vector into m small integers. The constructor draws m independent
 * random permutations of the dim indices once, and every later hash call reuses them, so a given
 * instance maps equal vectors to equal outputs. For each permutation, hash scans the first K
 * permuted entries. main hashes a random vector and a perturbed copy and prints the output pairs
 * side by side.
 */
package com.mitabex.cv.common;

import java.util.ArrayList;
import java.util.Collections;

public class RankingHash {
    int dim;
    int K;
    int m;
    int[][] permutations;

    public RankingHash(int dim, int m, int K)
    {
        this.dim = dim;
        this.K = K;
        this.m = m;

        // one random permutation of the vector indices per hash output
        permutations = new int[m][dim];
        // Each row is a full shuffle of 0..dim-1, so any row holds every index exactly once.
        for (int it = 0; it < m; it++) {
            ArrayList<Integer> permu = new ArrayList<Integer>();
            for (int i = 0; i < dim; i++) {
                permu.add(i);
            }

            Collections.shuffle(permu);
            for (int i = 0; i < dim; i++) {
                permutations[it][i] = permu.get(i);
            }
        }
    }

    // Each output is the position of the largest value among the first K permuted entries.
    public int[] hash(double[] vector) {
        int[] output = new int[m];

        // On a length mismatch, hash prints a message and returns null rather than throwing, so
        // callers must check for null.
        if (vector.length != dim) {
            System.out.println("dimension does not match");
            return null;
        }

        for (int it = 0; it < m; it++) {
            // Values at or below -65535.0 never win, leaving that output at 0.
            double max = -65535.0;

            // Requires K <= dim, or permutations[it][i] goes out of range. Outputs lie in 0..K-1
            // and are positions within the permutation, not vector indices. Because the comparison
            // is strict, ties keep the earliest position: permuted values 3, 9, 9 give 1.
            for (int i = 0; i < K; i++) {
                if (vector[permutations[it][i]] > max) {
                    max = vector[permutations[it][i]];
                    output[it] = i;
                }
            }
        }

        return output;
    }

    public static void main(String[] args) {
        int m = 3;
        int K = 8;
        int dim = 10;

        RankingHash hash = new RankingHash(dim, m, K);
        double[] vec1 = new double[dim];
        double[] vec2 = new double[dim];
        for (int i = 0; i < dim; i++) {
            vec1[i] = 100 * Math.random();
            // Each entry of vec2 is raised by up to 30, so the two vectors' rankings partly agree.
            vec2[i] = vec1[i] + 30 * Math.random();
        }

        for (int i = 0; i < dim; i++) {
            System.out.printf(",%.0f", vec1[i]);
        }

        System.out.println();

        for (int i = 0; i < dim; i++) {
            System.out.printf(",%.4f", vec2[i]);
        }

        int[] out1 = hash.hash(vec1);
        int[] out2 = hash.hash(vec2);

        for (int i = 0; i < m; i++) {
            System.out.printf("\n:%d,%d", out1[i], out2[i]);
        }

    }
}
