/*
 * Computes discrete Fourier transforms of Complex arrays in two ways. fftx and fft2x evaluate the
 * 1D and 2D sums term by term. fft and ifft run an iterative radix-2 transform over input
 * zero-padded to the next power of two. The two share one stage loop, differing only in the sign
 * of the twiddle angle and in fft dividing every result by the padded length, so ifft of fft's
 * output gives back the padded samples up to rounding. main runs that round trip on eight samples,
 * then prints a 1000×1000 2D transform.
 */
package com.mitabex.cv.FFT;

import com.mitabex.cv.utility.Complex;

public class FFT {

    /**
     * Evaluates each output j as the sum over k of input[k]·e^(−2πi·jk/N), costing N² complex
     * multiplies, with no padding and no 1/N scaling; an empty array gives an empty result.
     */
    public static Complex[] fftx(Complex[] input) {
        Complex[] output = new Complex[input.length];
        for (int j = 0; j < input.length; j++) {
            Complex sum = new Complex(0, 0);
            for (int k = 0; k < input.length; k++) {
                // The real part is the cosine of the angle and the imaginary part the negated
                // sine, so each twiddle has a negative exponent.
                Complex wk = new Complex(Math.cos(k * 2 * j * Math.PI / input.length),
                        Math.sin(k * 2 * j * Math.PI / input.length * (-1)));
                sum = sum.add(wk.multi(input[k]));
            }
            output[j] = sum;
        }

        return output;
    }

    // Direct 2D DFT over all rows and columns.
    public static Complex[][] fft2x(Complex[][] input) {
        // Only a null matrix is caught; a matrix with zero rows throws at input[0], and every row
        // is taken to have input[0].length columns.
        if(input == null) {
            System.out.println("input matrix is empty");
            return null;
        }

        int rows = input.length;
        int cols = input[0].length;
        Complex[][] output = new Complex[rows][cols];

        for(int i = 0; i < rows; i++) {
            for(int j = 0; j < cols; j++) {
                Complex sum = new Complex(0, 0);
                // Each of the rows·cols outputs sums all rows·cols inputs, so cost grows as
                // (rows·cols)²; the kernel is a row twiddle w1 times a column twiddle w2.
                for(int k = 0; k < rows; k++) {
                    for(int l = 0; l < cols; l++) {
                        Complex w1 = new Complex(Math.cos(i*k * Math.PI * 2/rows), Math.sin((i * k* Math.PI * 2 / rows)) * (-1));
                        Complex w2 = new Complex(Math.cos(j*l * Math.PI * 2/cols), Math.sin(j*l * Math.PI * 2 / cols) * (-1));
                        sum = sum.add(input[k][l].multi(w1).multi(w2));

                    }
                }
                output[i][j] = sum;
            }
        }

        return output;
    }

    /**
     * ifft
     */
    public static Complex[] ifft(Complex[] samples) {
        Complex[] A1, A2;

        int originSize = samples.length;
        double logSize = Math.log(originSize) / Math.log(2);
        // p is log2 of the length rounded up: 5 samples give logSize ≈ 2.32, p = 3, paddedSize 8,
        // and entries 5 to 7 zero-filled. An empty array gives paddedSize 0 and an empty result;
        // one sample gives p = 0, so no stage runs.
        int p = (int) (Math.floor(logSize) == logSize ? logSize : Math.floor(logSize) + 1);
        int paddedSize = (int) Math.pow(2, p);

        Complex[] input = new Complex[paddedSize];
        for (int i = 0; i < paddedSize; i++) {
            if (i < originSize) {
                input[i] = samples[i];
            } else {
                input[i] = new Complex(0, 0);
            }
        }

        Complex[] ws = new Complex[paddedSize];
        A1 = new Complex[paddedSize];
        A2 = new Complex[paddedSize];

        // w^0, w^1 ... w^(paddedSize-1)
        for (int i = 0; i < paddedSize; i++) {
            Complex w = new Complex(Math.cos(2 * i * Math.PI / paddedSize),
                    Math.sin(2 * i * Math.PI / paddedSize));
            ws[i] = w;
        }

        for (int i = 0; i < paddedSize; i++) {
            A1[i] = input[i];
        }

        // Stage q reads entries half the array apart (c = b + N/2) and writes their sum to a and
        // their twiddled difference to d, 2^(q−1) further on; odd stages go A1→A2, even stages
        // A2→A1. For N=4, stage 1 yields x0+x2, x0−x2, x1+x3 and (x1−x3)·w1. Stage 2 combines
        // these into the four outputs already in natural order, so no bit-reversal pass follows.
        for (int q = 1; q <= p; q++) {
            if (q % 2 == 1) {
                for (int k = 0; k <= Math.pow(2, p - q) - 1; k++) {
                    for (int j = 0; j <= Math.pow(2, q - 1) - 1; j++) {
                        int a = (int) (k * Math.pow(2, q) + j);
                        int b = (int) (k * Math.pow(2, q - 1) + j);
                        int c = (int) (k * Math.pow(2, q - 1) + j + Math.pow(2, p - 1));
                        int d = (int) (k * Math.pow(2, q) + j + Math.pow(2, q - 1));
                        int e = (int) (k * Math.pow(2, q - 1) + j);
                        int f = (int) (k * Math.pow(2, q - 1) + j + Math.pow(2, p - 1));
                        int g = (int) (k * Math.pow(2, q - 1));
                        A2[a] = A1[b].add(A1[c]);
                        A2[d] = A1[e].sub(A1[f]).multi(ws[g]);
                    }
                }
            } else {
                for (int k = 0; k <= Math.pow(2, p - q) - 1; k++) {
                    for (int j = 0; j <= Math.pow(2, q - 1) - 1; j++) {
                        int a = (int) (k * Math.pow(2, q) + j);
                        int b = (int) (k * Math.pow(2, q - 1) + j);
                        int c = (int) (k * Math.pow(2, q - 1) + j + Math.pow(2, p - 1));
                        int d = (int) (k * Math.pow(2, q) + j + Math.pow(2, q - 1));
                        int e = (int) (k * Math.pow(2, q - 1) + j);
                        int f = (int) (k * Math.pow(2, q - 1) + j + Math.pow(2, p - 1));
                        int g = (int) (k * Math.pow(2, q - 1));
                        A1[a] = A2[b].add(A2[c]);
                        A1[d] = A2[e].sub(A2[f]).multi(ws[g]);
                    }
                }
            }
        }

        // The last stage wrote A2 when p is odd and A1 when p is even, including p = 0, where A1
        // still holds the padded input.
        return p % 2 == 0 ? A1 : A2;
    }

    /**
     * Forward transform with twiddles e^(−2πi·k/N) and every output divided by the padded length
     * N, so output[0] is the mean of the padded samples rather than their sum.
     */
    public static Complex[] fft(Complex[] samples) {
        Complex[] A1, A2;

        int originSize = samples.length;
        double logSize = Math.log(originSize) / Math.log(2);
        int p = (int) (Math.floor(logSize) == logSize ? logSize : Math.floor(logSize) + 1);
        int paddedSize = (int) Math.pow(2, p);

        Complex[] input = new Complex[paddedSize];
        for (int i = 0; i < paddedSize; i++) {
            if (i < originSize) {
                input[i] = samples[i];
            } else {
                input[i] = new Complex(0, 0);
            }
        }

        Complex[] ws = new Complex[paddedSize];
        A1 = new Complex[paddedSize];
        A2 = new Complex[paddedSize];

        // w^0, w^1 ... w^(paddedSize-1)
        for (int i = 0; i < paddedSize; i++) {
            Complex w = new Complex(Math.cos(2 * i * Math.PI / paddedSize),
                    Math.sin(2 * i * Math.PI / paddedSize) * (-1));
            ws[i] = w;
        }

        for (int i = 0; i < paddedSize; i++) {
            A1[i] = input[i];
        }

        // Stage loop identical to ifft's; only the twiddles in ws differ.
        for (int q = 1; q <= p; q++) {
            if (q % 2 == 1) {
                for (int k = 0; k <= Math.pow(2, p - q) - 1; k++) {
                    for (int j = 0; j <= Math.pow(2, q - 1) - 1; j++) {
                        int a = (int) (k * Math.pow(2, q) + j);
                        int b = (int) (k * Math.pow(2, q - 1) + j);
                        int c = (int) (k * Math.pow(2, q - 1) + j + Math.pow(2, p - 1));
                        int d = (int) (k * Math.pow(2, q) + j + Math.pow(2, q - 1));
                        int e = (int) (k * Math.pow(2, q - 1) + j);
                        int f = (int) (k * Math.pow(2, q - 1) + j + Math.pow(2, p - 1));
                        int g = (int) (k * Math.pow(2, q - 1));
                        A2[a] = A1[b].add(A1[c]);
                        A2[d] = A1[e].sub(A1[f]).multi(ws[g]);
                    }
                }
            } else {
                for (int k = 0; k <= Math.pow(2, p - q) - 1; k++) {
                    for (int j = 0; j <= Math.pow(2, q - 1) - 1; j++) {
                        int a = (int) (k * Math.pow(2, q) + j);
                        int b = (int) (k * Math.pow(2, q - 1) + j);
                        int c = (int) (k * Math.pow(2, q - 1) + j + Math.pow(2, p - 1));
                        int d = (int) (k * Math.pow(2, q) + j + Math.pow(2, q - 1));
                        int e = (int) (k * Math.pow(2, q - 1) + j);
                        int f = (int) (k * Math.pow(2, q - 1) + j + Math.pow(2, p - 1));
                        int g = (int) (k * Math.pow(2, q - 1));
                        A1[a] = A2[b].add(A2[c]);
                        A1[d] = A2[e].sub(A2[f]).multi(ws[g]);
                    }
                }
            }
        }

        // Both buffers are scaled because either one may be the one returned below.
        for (int i = 0; i < paddedSize; i++) {
            A1[i] = A1[i].div(paddedSize);
            A2[i] = A2[i].div(paddedSize);
        }

        return p % 2 == 0 ? A1 : A2;
    }

    public static void pad(Complex[] input) {

    }

    public static void main(String[] args) {
        // Samples 1 to 7 followed by a zero at index 7; the result of ifft is discarded.
        Complex[] data = new Complex[8];
        for(int i = 0; i < 8; i++) {
            data[i] = new Complex(i+1, 0);
        }
        data[7] = new Complex(0, 0);
        Complex[] spectrum = FFT.fft(data);
        FFT.ifft(spectrum);

        // fft2x sums directly, so the size need not be a power of two; each of the 10^6 outputs
        // sums 10^6 terms, 10^12 inner iterations in all.
        Complex[][] data2 = new Complex[1000][1000];
        for (int i = 0; i < 1000; i++) {
            for (int j = 0; j < 1000; j++) {
                data2[i][j] = new Complex(i+j, 0);
            }
        }

        Complex[][] output = FFT.fft2x(data2);

        // Prints one line per output, a million lines in all.
        for (int i = 0; i < 1000; i++) {
            for (int j = 0; j < 1000; j++) {
                System.out.println(output[i][j]);
            }
        }



    }
}
