package com.mitabex.inference.prob;

import com.mitabex.cv.utility.MyImage;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * @brief Markov random feild model
 *        Binary denoise example
 *        A(i,j) represents actual pixel value
 *        B(i,j) represents observed pixel value
 *        l1 = 0 l2 = 1
 *
 */
public class MRF2DModel {

	public static final int LABELS = 2;

	public static final int[] LABELSET = new int[LABELS];
	static {
		for (int i = 0; i < LABELS; i++) {
			LABELSET[i] = i;
		}
	}

	/**
	 * sites[i][j] correspond to A(i,j)
	 */
	Site[][] sites = null;

	/**
	 * @brief check id the point is within the boundary defined by rows and
	 *        cols.
	 * @param i
	 *            Row
	 * @param j
	 *            Column
	 * @return
	 */
	public boolean boundCheck(int i, int j) {
		int rows = this.getRows();
		int cols = this.getCols();
		if (i >= 0 && i <= rows - 1 && j >= 0 && j <= cols - 1)
			return true;
		else
			return false;
	}

	/**
	 * @brief Init B(i,j) from given pixel values of image.
	 * @param fileName
	 *            Image file name
	 * @throws IOException
	 */
	public void loadFromFile(String fileName) throws IOException {
		MyImage img = new MyImage();
		img.loadFromFile(new File(fileName));
		this.createSites(img.getRows(), img.getCols());
		this.setObserveration(img.getGrayLattice());
	}

	/**
	 * @brief Create a Rect in the center of the image and make it noisy.
	 *        lxl is the grid size. RxC is the number of pixels
	 */
	public void createRect() {
		final int R = 50;
		final int C = 50;
		final int l = 1;
		final int l1 = 15;
		final int l2 = 15;
		final int l3 = 35;
		final int l4 = 35;
		final double eps = 0.1;
		this.createSites(R / l, C / l);
		double val = 0;
		for (int i = 0; i < R; i++) {
			for (int j = 0; j < C; j++) {
				val = 0;
				int ii = i / l;
				int jj = j / l;
				if (i > l2 && i < l4 && j > l1 && j < l3) {
					if (Math.random() < eps) {
						val = 0;
					} else {
						val = 1;
					}
				} else {
					if (Math.random() < eps) {
						val = 1;
					} else {
						val = 0;
					}
				}
				this.sites[ii][jj].setObservedVal(val);
			}
		}
		for (int i = 0; i < R / l; i++) {
			for (int j = 0; j < C / l; j++) {
				System.out.printf("B(%d,%d)=%.4f;", i + 1, j + 1,
						this.sites[i][j].getObservedVal());
			}
		}
	}

	/**
	 * @brief Create sites for MRF model
	 * @param r
	 *            Row of MRF grid
	 * @param c
	 *            Col of MRF grid
	 */
	public void createSites(int r, int c) {
		this.sites = new Site[r][c];
		// Create sites
		for (int i = 0; i < r; i++) {
			for (int j = 0; j < c; j++) {
				sites[i][j] = new Site();
			}
		}
		// Init sites
		for (int i = 0; i < r; i++) {
			for (int j = 0; j < c; j++) {
				if (boundCheck(i - 1, j)) {
					sites[i][j].addNeighbor(sites[i - 1][j]);
				}
				if (boundCheck(i, j - 1)) {
					sites[i][j].addNeighbor(sites[i][j - 1]);
				}
				if (boundCheck(i, j + 1)) {
					sites[i][j].addNeighbor(sites[i][j + 1]);
				}
				if (boundCheck(i + 1, j)) {
					sites[i][j].addNeighbor(sites[i + 1][j]);
				}
			}
		}
	}

	/**
	 * @brief Get Rows of the lattice
	 * @return Rows of the lattice
	 */
	int getRows() {
		if (this.sites == null) {
			return 0;
		} else {
			return this.sites.length;
		}
	}

	/**
	 * @brief Get Cols of the lattice
	 * @return Cols of the lattice
	 */
	int getCols() {
		if (this.sites == null) {
			return 0;
		} else {
			return this.sites[0].length;
		}
	}

	/**
	 * @brief Set pixel values as observation
	 * @param obs
	 *            Opixel values with dimension of {row, col}
	 */
	public void setObserveration(short[][] obs) {

		if (obs == null) {
			throw new RuntimeException("Observation matrix is empty!!");
		}

		int rowOfObs = obs.length;
		int colOfObs = obs[0].length;
		int rowOfLtc = this.getRows();
		int colOfLtc = this.getCols();
		if (rowOfObs != rowOfLtc || colOfObs != colOfLtc) {
			throw new RuntimeException("Dimension doesnot match!!");
		}

		for (int i = 0; i < rowOfObs; i++) {
			for (int j = 0; j < colOfObs; j++) {

				this.sites[i][j].setObservedVal(obs[i][j]);

			}
		}

	}

	/**
	 * @brief Run Belief Propagation for solving MRF
	 * @param times
	 */
	public void run(int times) {
		int rows = this.getRows();
		int cols = this.getCols();
		for (int t = 0; t < times; t++) {
			for (int i = 0; i < rows; i++) {
				for (int j = 0; j < cols; j++) {
					sites[i][j].sendMessage();
				}
			}
		}
	}

	/**
	 * @brief Print result
	 */
	public void dump() {
		int rows = this.getRows();
		int cols = this.getCols();
		HashMap<Integer, Double> probTable = new HashMap<Integer, Double>();
		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < cols; j++) {
				Site site = sites[i][j];
				for (int k = 0; k < 2; k++) {
					int label = LABELSET[k];
					double prob = 0;
					double probSum = 0;
					// sum all the probs comming from every neighbor
					for (Neighbor neibor : site.getNeighbors()) {
						Message msg = neibor.getRemoteSite()
								.getNeighbor(site).getMsg();
						probSum += msg.getProb(label);
					}
					prob = probSum + Math.abs(label - site.getObservedVal());
					probTable.put(label, prob);
				}
				site.setProbTable(probTable);
				// label = argmin(probSum(label))
				if (probTable.get(1) < probTable.get(0)) {
					System.out.printf("A(%d,%d)=%d;", i + 1, j + 1, 1);
				} else {
					System.out.printf("A(%d,%d)=%d;", i + 1, j + 1, 0);
				}
			}
		}

	}

	/**
	 * @brief main function
	 * @param args
	 * @throws IOException
	 */
	public static void main(String[] args) throws IOException {
		MRF2DModel mrf = new MRF2DModel();
		mrf.createRect();
		mrf.run(5);

		mrf.dump();
	}
}
