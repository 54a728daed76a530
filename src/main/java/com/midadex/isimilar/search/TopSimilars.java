/*
 * Holds one top-N similarity result: a total hit count plus an array of SimilarImage entries. It
 * is serialized through Hadoop's Writable as totalHits, then the array length, then each entry.
 * merge combines several results with a priority queue of per-array cursors, taking the highest
 * current score each time, and sums their hit counts. iterator exposes the array through a
 * TopSimilarsEnum.
 */
package com.midadex.isimilar.search;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.PriorityQueue;

import org.apache.hadoop.io.Writable;

/**
 * TopSimilars is the result of top N search.
 * It could be merged with the other imhits to get a total top.
 *
 */
public class TopSimilars implements Writable {

	/**
	 * Cursor over one result array, used by merge. pos starts at 0, so the current entry is
	 * readable as soon as the cursor is built, which requires a non-empty array.
	 */
	private static class ScoreImages implements Comparable<ScoreImages> {
		private SimilarImage[] scoreImages;
		private int pos = 0;
		public ScoreImages(SimilarImage[] scoreImages) {
			this.scoreImages = scoreImages;
		}
		@Override
		public int compareTo(ScoreImages o) {
			// Subtracting this score's bits from the other's puts the higher score first in the
			// queue, because for non-negative floats the bit pattern grows with the value.
			int diff = Float.floatToIntBits(o.getCurrScore()) -
			           Float.floatToIntBits(getCurrScore());
			return diff == 0? 1 : diff;
		}
		float getCurrScore() {
			return scoreImages[pos].getSimilarity();
		}
		SimilarImage getCurrScoreImage() {
			return scoreImages[pos];
		}
		boolean next() {
			pos++;
			if (pos < scoreImages.length) {
				return true;
			} else {
				return false;
			}
		}
	}
	final static SimilarImage[] EMPTY_SCORE_IMAGES = new SimilarImage[0];
	public final static TopSimilars EMPTY_TOP_IMAGES = new TopSimilars();

		private int totalHits;
		private SimilarImage[] scoreImages;
	public TopSimilars(int totalHits, SimilarImage[] scoreImages) {
		// A null or empty array becomes the shared empty array, so topSize, write and toString
		// never see null.
		if (scoreImages == null || scoreImages.length == 0)
			this.scoreImages = EMPTY_SCORE_IMAGES;
		else
			this.scoreImages = scoreImages;
		this.totalHits = totalHits;
	}
	SimilarImage[] getSimilarImage() {
		return scoreImages;
	}
	/**
	 * @return total search counts.
	 */
	public int totalHits() {
		return totalHits;
	}

	/**
	 * @return how many image does the topImages have.
	 */
	public int topSize() {
		return scoreImages.length;
	}

	public TopSimilars() {
		totalHits = 0;
		scoreImages = EMPTY_SCORE_IMAGES;
	}

	@Override
	public void readFields(DataInput in) throws IOException {
		totalHits = in.readInt();
		int size = in.readInt();
		// The array is replaced with one sized from the stream, and the read order must mirror
		// write.
		this.scoreImages = new SimilarImage[size];
		for (int i = 0; i< size; i++) {
			SimilarImage tmp = new SimilarImage();
			tmp.readFields(in);
			scoreImages[i] = tmp;
		}
	}

	@Override
	public void write(DataOutput out) throws IOException {
		out.writeInt(totalHits);
		int size = scoreImages.length;
		out.writeInt(size);
		for (int i = 0; i < size; i++)
			scoreImages[i].write(out);
	}

	/**
	 * Merge multiple results.
	 * @param tops multiple TopImages
	 * @param nTop top N images
	 * @return the merged results.
	 */
	public static TopSimilars merge(TopSimilars[] tops, int nTop) {
		PriorityQueue<ScoreImages> queue = new PriorityQueue<ScoreImages>(tops.length);
		int totalCount = 0;
		for (TopSimilars topImages : tops) {
			// Only non-empty arrays enter the queue, since a cursor reads its first entry at once,
			// but hit counts still come from every input.
			if (topImages.scoreImages.length > 0) {
				queue.add(new ScoreImages(topImages.scoreImages));
			}
			totalCount += topImages.totalHits;
		}
		ArrayList<SimilarImage> results = new ArrayList<SimilarImage>(nTop);
		ScoreImages curr = null;
		// Each poll takes the cursor with the highest current score and re-queues it if entries
		// remain. The output is in descending order when each input array is. For inputs [0.9,
		// 0.5] and [0.7] with nTop 2, the result is 0.9 then 0.7.
		while ((curr = queue.poll()) != null && results.size() < nTop) {
			results.add(curr.getCurrScoreImage());
			if (curr.next()) {
				queue.add(curr);
			}
		}
		return new TopSimilars(totalCount, results.toArray(new SimilarImage[results.size()]));
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Top ").append(this.scoreImages.length)
		.append(" reaults, total ").append(totalHits).append(" hits\n");
		for (SimilarImage si : this.scoreImages) {
			sb.append(si.getImageId()).append(':').append(si.getSimilarity()).append("; ");
		}
		return sb.toString();
	}
	public ImSimilarityEnum iterator() {
		
		return new TopSimilarsEnum(this);
	}
}
