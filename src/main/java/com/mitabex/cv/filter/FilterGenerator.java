package com.mitabex.cv.filter;

/**
 * a generator to generate Gabor filter of specific orientations
 */
public class FilterGenerator {

	// this function computes the real (cos) and imaginary (sin) parts of a gabor filter

	public static Filter createGaborFilter(double sigma, double theta, double lamda, double psi, double gamma) {

		// This function generates a Gabor filter
		// theta is the orientation in radians
		// lamba is the wavelength
		// psi is the phase in radians
		// sigma is the standard deviation of the Gaussian
		// gamma is the spatial aspect ratio and specifies the ellipticity of the
		// support of the
		// Gabor function

		double nstds = 3; // number of standard deviations

		double sigma_x = sigma;
		double sigma_y = sigma / gamma;
		Filter filter = new Filter();

		// Bounding box
		double max_x = Math.max(Math.abs(nstds * sigma_x * Math.cos(theta)), Math.abs(nstds * sigma_y * Math.sin(theta)));
		double max_y = Math.max(Math.abs(nstds * sigma_x * Math.sin(theta)), Math.abs(nstds * sigma_y * Math.cos(theta)));
		int upbound_x = (int) Math.floor(max_x);
		int upbound_y = (int) Math.floor(max_y);
		int lowbound_x = -1 * upbound_x;
		int lowbound_y = -1 * upbound_y;

		double[][] maskReal = new double[upbound_y * 2 + 1][upbound_x * 2 + 1];
		double[][] maskImage = new double[upbound_y * 2 + 1][upbound_x * 2 + 1];
		for (int i = lowbound_x; i <= upbound_x; i++) {
			for (int j = lowbound_y; j <= upbound_y; j++) {
				double x_theta = i * Math.cos(theta) + j * Math.sin(theta);
				double y_theta = -1 * i * Math.sin(theta) + j * Math.cos(theta);
				// y value in the matrix is reverse to the j

				maskReal[-1 * j + upbound_y][i + upbound_x] = 1.0 / (2 * Math.PI * sigma_x * sigma_y) * Math.exp(-0.5 * x_theta * x_theta / (sigma_x * sigma_x) + -0.5 * y_theta * y_theta / (sigma_y * sigma_y))

				* Math.cos(2 * Math.PI / lamda * x_theta + psi);

				maskImage[-1 * j + upbound_y][i + upbound_x] = 1.0 / (2 * Math.PI * sigma_x * sigma_y) * Math.exp(-0.5 * x_theta * x_theta / (sigma_x * sigma_x) + -0.5 * y_theta * y_theta / (sigma_y * sigma_y))

				* Math.sin(2 * Math.PI / lamda * x_theta + psi);
			}
		}

		filter.setMask(maskReal, maskImage);
		return filter;
	}

	/**
	 * create gabor filter for specific orientations
	 * 
	 */
	public static Filter generateGaborFilter(double scale, int orientation) {

		double expand = 12;

		// create filter based on the orientation
		int b = (int) Math.floor(scale * expand + 0.5);
		double theta = Math.PI * (orientation) / (double) 180;
		double[][] gauss = new double[b + b + 1][b + b + 1];
		double[][] cos = new double[b + b + 1][b + b + 1];
		double[][] sin = new double[b + b + 1][b + b + 1];
		double fac = 0;

		for (int x0 = -b; x0 <= b; x0++) {
			for (int y0 = -b; y0 <= b; y0++) {
				if (x0 * x0 + y0 * y0 > b * b)
					fac = 0;
				else
					fac = 1;

				double x = (x0 * Math.cos(theta) + y0 * Math.sin(theta)) / scale;
				double y = (y0 * Math.cos(theta) - x0 * Math.sin(theta)) / scale;

				double g = (Math.exp(-(4 * x * x + y * y) / 100.0) / 50 / Math.PI / (scale * scale));

				gauss[b + x0][b + y0] = g * fac;
				cos[b + x0][b + y0] = g * Math.cos(x) * fac;
				sin[b + x0][b + y0] = g * Math.sin(x) * fac;
			}
		}

		double s = 0;
		double sc = 0;
		double r = 0;
		// calculate a correction term for the dc response
		// since the dc response of the cos filter is not zero;
		for (int i = 0; i < b + b + 1; i++) {
			for (int j = 0; j < b + b + 1; j++) {
				s += gauss[i][j];
				sc += cos[i][j];
			}
		}

		r = sc / s;
		double cossum = 0;
		double sinsum = 0;
		// subtract the response of gauss multiplied by r from the cos filter's
		// response
		for (int i = 0; i < b + b + 1; i++) {
			for (int j = 0; j < b + b + 1; j++) {
				cos[i][j] -= gauss[i][j] * r;
				cossum += cos[i][j] * cos[i][j];
				sinsum += sin[i][j] * sin[i][j];
			}
		}

		cossum = Math.sqrt(cossum);
		sinsum = Math.sqrt(sinsum);

		// normalize the response of filters

		for (int i = 0; i < b + b + 1; i++) {
			for (int j = 0; j < b + b + 1; j++) {
				cos[i][j] /= cossum;
				sin[i][j] /= sinsum;
			}
		}

		// output
		Filter filter = new Filter();
		filter.setMask(cos, sin);
		return filter;

	}

	public static void main(String[] args) {

		// F2 is the sin filter, F1 is the cosin filter

		Filter filter = FilterGenerator.generateGaborFilter(0.7, 90);
		double sum = 0.0;
		for (int i = 0; i < filter.rows; i++) {
			System.out.println();
			for (int j = 0; j < filter.cols; j++) {
				sum += filter.maskReal[i][j] * filter.maskReal[i][j];
				System.out.printf("F1(%d,%d)=%.4f;", i + 1, j + 1, filter.maskReal[i][j]);
			}
		}
	}
}
