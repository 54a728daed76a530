package com.mitabex.cv.FFT;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

import com.mitabex.cv.utility.Complex;

public class FFTTest {
	/** the real and imaginary parts, read from "re+imi" */
	static double[] parts(Complex c) {
		// Splits before the signed number ending in i, so "3.5-0.5i" gives "3.5" and "-0.5i".
		String[] parts = c.toString().split("(?=[+-][0-9.]+i$)");
		return new double[] { Double.parseDouble(parts[0]), Double.parseDouble(parts[1].replace("i", "")) };
	}

	static void assertComplex(double re, double im, Complex actual) {
		assertArrayEquals(new double[] { re, im }, parts(actual), 1e-4);
	}

	/** the fast transform is the direct one scaled by 1/N, the inverse gives the samples back, the 2D one sums at (0,0) */
	@Test
	public void fastTransformMatchesTheDirectOneAndInverts() {
		Complex[] data = new Complex[8];
		for (int i = 0; i < 8; i++)
			data[i] = new Complex(i + 1, 0);
		// The samples are 1..7 and then 0, which sum to 28; 28 / 8 = 3.5 at spectrum[0].
		data[7] = new Complex(0, 0);
		Complex[] spectrum = FFT.fft(data);
		Complex[] direct = FFT.fftx(data);
		Complex[] back = FFT.ifft(spectrum);
		for (int k = 0; k < 8; k++) {
			// The fast transform equals the direct one divided by N = 8.
			assertArrayEquals(parts(direct[k].div(8)), parts(spectrum[k]), 1e-4);
			assertComplex(k < 7 ? k + 1 : 0, 0, back[k]);
		}
		assertComplex(3.5, 0, spectrum[0]);
		assertComplex(-0.5, -0.5, spectrum[2]);

		Complex[][] m = new Complex[3][4];
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 4; j++)
				m[i][j] = new Complex(i + j, i == 1 ? 1 : 0);
		Complex[][] out = FFT.fft2x(m);
		// The real part sums i + j over the 3x4 grid: (0+1+2)*4 + (0+1+2+3)*3 = 12 + 18 = 30. The
		// imaginary part is 1 in the 4 cells of row 1, giving 4.
		assertComplex(30, 4, out[0][0]);
		assertComplex(-6, 6, out[0][1]);
	}
}
