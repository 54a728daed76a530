/*
 * Represents a patch feature as a HoG grid placement (top, left, cell counts, cell size) plus a
 * reference HoG vector. It scores an image by computing the soft HoG over the same grid and
 * returning the L2 distance to the reference, so lower scores mean closer matches. Scores on a
 * FeatureMap are cached in PatchRespTable by patch and image id and also recorded in the per-image
 * scores array. obj2String and load write and read one comma-separated line in the same field
 * order, including the lambda, lz and exp tables kept by the base class.
 */
package com.mitabex.cv.fpursuit.patch;

import com.mitabex.cv.LST.HoG.HoGOperator;
import com.mitabex.cv.fpursuit.FeatureMap;
import com.mitabex.cv.fpursuit.PursuitableBase;
import com.mitabex.cv.utility.DistUtl;

import java.util.Arrays;
import java.util.Locale;
import java.util.StringTokenizer;

public class PursuitablePatchFea extends PursuitableBase implements Comparable<PursuitablePatchFea> {
	public PursuitablePatchFea(double lowBoundResp, double upBoundResp, double lowBoundLam, double upBoundLam,
			int probIntervals, int lamIntervals) {
		super(lowBoundResp, upBoundResp, lowBoundLam, upBoundLam, probIntervals, lamIntervals);
	}

	/**
	 * Sets featureType to 1 but leaves the base bounds and interval counts unset; load later fixes
	 * both interval counts at 100.
	 */
	public PursuitablePatchFea() {
		this.featureType = 1;
	}

	boolean isSelected = false;

	/**
	 * Indexed by image id; it starts at 1000 entries and grows in score(FeatureMap) when a larger
	 * id arrives.
	 */
	double[] scores = new double[1000];

	int patchID;

	public short[][][] content = null;

	double[] hog = null;

	boolean removed = false;

	int top;
	int left;
	int rowCells;
	int colCells;
	int cellSize;

	String fileName;

	@Override
	public double score(short[][] lattice) {
		// The 2D lattice overload always returns 0; only the color-lattice overloads compute a
		// distance.
		return 0.0D;
	}

	@Override
	public double score(short[][][] lattice) {
		double[] hog = HoGOperator.calSoftHoG(this.top, this.left, this.cellSize, this.rowCells, this.colCells, 9,
				lattice);

		return DistUtl.L2Dist(this.hog, hog);
	}

	/**
	 * Shifts the grid by the scan-window position; for example, top 16 with topInScanWin 8 starts
	 * the grid at row 24.
	 */
	public double score(short[][][] lattice, int topInScanWin, int leftInScanWin) {
		double[] hog = HoGOperator.calSoftHoG(this.top + topInScanWin, this.left + leftInScanWin, this.cellSize,
				this.rowCells, this.colCells, 9, lattice);

		return DistUtl.L2Dist(this.hog, hog);
	}

	@Override
	public double score(FeatureMap image) {
		PatchMap data = (PatchMap) image;
		double score = PatchRespTable.get(getPatchID(), data.getImageID());
		// A table value of 65535 is treated as not yet computed, so the distance is computed once
		// and stored for later calls with the same patch and image.
		if (score == 65535.0D) {
			double[] hog = HoGOperator.calSoftHoG(this.top, this.left, this.cellSize, this.rowCells, this.colCells, 9,
					data.content);
			score = DistUtl.L2Dist(this.hog, hog);
			PatchRespTable.put(getPatchID(), data.getImageID(), score);
		}
		if (data.imageID >= this.scores.length) {
			// Grows to the larger of id+1 and double the length; for example, length 1000 and id
			// 1500 give 2000, while id 2500 gives 2501.
			this.scores = Arrays.copyOf(this.scores, Math.max(data.imageID + 1, this.scores.length * 2));
		}
		this.scores[data.imageID] = score;
		return score;
	}

	@Override
	public int compareTo(PursuitablePatchFea o) {
		if (o.gain > this.gain)
			return 1;
		if (o.gain == this.gain)
			return 0;
		return -1;
	}

	public int getPatchID() {
		return this.patchID;
	}

	public void setPatchID(int patchID) {
		this.patchID = patchID;
	}

	public short[][][] getContent() {
		return this.content;
	}

	public void setContent(short[][][] content) {
		this.content = content;
	}

	public double[] getHog() {
		return this.hog;
	}

	public void setHog(double[] hog) {
		this.hog = hog;
	}

	public boolean isRemoved() {
		return this.removed;
	}

	public void setRemoved(boolean removed) {
		this.removed = removed;
	}

	public int getTop() {
		return this.top;
	}

	public void setTop(int top) {
		this.top = top;
	}

	public int getLeft() {
		return this.left;
	}

	public void setLeft(int left) {
		this.left = left;
	}

	public int getRowCells() {
		return this.rowCells;
	}

	public void setRowCells(int rowCells) {
		this.rowCells = rowCells;
	}

	public int getColCells() {
		return this.colCells;
	}

	public void setColCells(int colCells) {
		this.colCells = colCells;
	}

	public int getCellSize() {
		return this.cellSize;
	}

	public void setCellSize(int cellSize) {
		this.cellSize = cellSize;
	}

	public String getFileName() {
		return this.fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public double getGain() {
		return this.gain;
	}

	public void setGain(double gain) {
		this.gain = gain;
	}

	public double getLam() {
		return this.lam;
	}

	public void setLam(double lam) {
		this.lam = lam;
	}

	public double getLz() {
		return this.lz;
	}

	public void setLz(double lz) {
		this.lz = lz;
	}

	@Override
	public String toString() {
		return String.format("%d,top:%d,left:%d,lam:%.4f,lz:%.4f gain:%.4f", this.patchID,
				this.top, this.left, this.lam, this.lz,
				this.gain);
	}

	@Override
	public String obj2String() {
		// Writes feaID, lam, lz, the grid fields, the HoG length and values, the content size,
		// three channel values per pixel, lam and lz again, then the table size and lam, lz, exp
		// triples. Doubles use Locale.ROOT and 4 decimals, so the decimal point never clashes with
		// the comma separator, but values round-trip with only 4-decimal precision. hog and
		// content must be non-null, with content holding three channels.
		PursuitablePatchFea patch = this;
		String line = new String();

		line = line
				+ String.format(Locale.ROOT, "%d,%.4f,%.4f,%d,%d,%d,%d,%d,%d", patch.feaID,
						patch.lam, patch.lz, patch.top,
						patch.left, patch.rowCells, patch.colCells,
						patch.cellSize, patch.hog.length);
		for (int j = 0; j < patch.hog.length; j++) {
			line = line + String.format(Locale.ROOT, ",%.4f", patch.hog[j]);
		}
		// Rows and columns come from channel 0 only, so all three channels must share its size.
		line = line + String.format(",%d,%d", patch.content[0].length,
				patch.content[0][0].length);
		for (int i = 0; i < patch.content[0].length; i++) {
			for (int j = 0; j < patch.content[0][0].length; j++) {
				line = line + String.format(",%d", patch.content[0][i][j]);
				line = line + String.format(",%d", patch.content[1][i][j]);
				line = line + String.format(",%d", patch.content[2][i][j]);
			}
		}

		line = line + String.format(Locale.ROOT, ",%.4f,%.4f", patch.getLam(),
				patch.getLz());

		line = line + String.format(",%d", patch.getLams().length);
		double[] lams = patch.getLams();
		double[] lzs = patch.getLzs();
		double[] exps = patch.getExps();
		for (int j = 0; j < lams.length; j++) {
			line = line + String.format(Locale.ROOT, ",%.4f,%.4f,%.4f", lams[j],
					lzs[j], exps[j]);
		}

		return line;
	}

	@Override
	public void load(String line) {
		// Reads tokens in exactly the order obj2String writes them; any change to one must be
		// mirrored in the other. feaID is restored, but patchID is not part of the line.
		StringTokenizer tokenizer = new StringTokenizer(line, ",");

		this.feaID = Integer.parseInt(tokenizer.nextToken());
		this.lam = Double.parseDouble(tokenizer.nextToken());
		this.lz = Double.parseDouble(tokenizer.nextToken());
		this.top = Integer.parseInt(tokenizer.nextToken());
		this.left = Integer.parseInt(tokenizer.nextToken());
		this.rowCells = Integer.parseInt(tokenizer.nextToken());
		this.colCells = Integer.parseInt(tokenizer.nextToken());
		this.cellSize = Integer.parseInt(tokenizer.nextToken());

		int dim = Integer.parseInt(tokenizer.nextToken());
		this.hog = new double[dim];
		for (int j = 0; j < dim; j++) {
			this.hog[j] = Double.parseDouble(tokenizer.nextToken());
		}
		int rows = Integer.parseInt(tokenizer.nextToken());
		int cols = Integer.parseInt(tokenizer.nextToken());
		this.content = new short[3][rows][cols];
		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < cols; j++) {
				this.content[0][i][j] = ((short) Integer.parseInt(tokenizer.nextToken()));
				this.content[1][i][j] = ((short) Integer.parseInt(tokenizer.nextToken()));
				this.content[2][i][j] = ((short) Integer.parseInt(tokenizer.nextToken()));
			}
		}
		// Overwrites the lam and lz read earlier; obj2String writes the same values in both
		// places.
		this.lam = Double.parseDouble(tokenizer.nextToken());
		this.lz = Double.parseDouble(tokenizer.nextToken());

		int tableSize = Integer.parseInt(tokenizer.nextToken());

		double[] lams = new double[tableSize];
		double[] lzs = new double[tableSize];

		double[] exps = new double[tableSize];
		for (int j = 0; j < tableSize; j++) {
			lams[j] = Double.parseDouble(tokenizer.nextToken());
			lzs[j] = Double.parseDouble(tokenizer.nextToken());
			exps[j] = Double.parseDouble(tokenizer.nextToken());
		}

		setExps(exps);
		setLams(lams);
		setLzs(lzs);
		// Interval counts are not stored in the line, so every loaded patch gets 100 for both.
		setProbIntervals(100);
		setLamIntervals(100);
	}
}
