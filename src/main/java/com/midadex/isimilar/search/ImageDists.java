package com.midadex.isimilar.search;

import java.util.Arrays;
import java.util.SortedSet;

/**
 * A structure to store the multiple image id and its corresponding
 * distance(score, similarity...).
 * <p>
 * This class is not thread safe.
 * 
 * 
 */
class ImageDists {
	/**
	 * Growth never adds fewer than this many slots, so small arrays are not copied on every few
	 * adds.
	 */
	private static final int MIN_INCREASE_SIZE = 20;
	private ImDist[] data;
	private int count;
	/**
	 * True only while entries are known to be in ascending distance order; sortByDist skips
	 * sorting when set.
	 */
	private boolean sorted;

	/**
	 * 图像Id与其对应的图像所计测到的距离, 关系着排名
	 * 
	 * 
	 */
	static class ImDist implements Comparable<ImDist> {
		private double dist;
		private long image;

		public ImDist(double dist, long image) {
			this.dist = dist;
			this.image = image;
		}

		public ImDist() {
		}

		public double getDist() {
			return dist;
		}

		public long getImage() {
			return image;
		}

		public void setValue(double dist, long image) {
			this.dist = dist;
			this.image = image;
		}

		/**
		 * Orders by ascending distance; on equal distance the larger image id sorts first, and it
		 * returns 0 only when both match.
		 */
		@Override
		public int compareTo(ImDist o) {
			if (this.dist > o.dist) {
				return 1;
			} else if (this.dist < o.dist) {
				return -1;
			} else {
				return this.image < o.image ? 1 : (this.image == o.image ? 0
						: -1);
			}
		}
	}

	public ImageDists() {
		this(20, false);
	}

	public ImageDists(int size) {
		this(size, false);
	}
	
	public ImageDists(int size, boolean sorted) {
		data = new ImDist[size];
		this.sorted = sorted;
	}

	/**
	 * Keeps the set's iteration order and marks it sorted without checking distances.
	 */
	public ImageDists(SortedSet<ImDist> data) {
		count = data.size();
		this.data = data.toArray(new ImDist[count]);
		this.sorted = true;
	}

	public void add(long imageId, double dist) {
		add(new ImDist(dist, imageId));
	}

	public void add(ImDist imDist) {
		ensureSize(count + 1);
		// An equal or larger distance keeps the sorted flag; only a smaller one than the last
		// entry clears it.
		if (sorted && count > 0 && data[count - 1].dist > imDist.dist) {
			this.sorted = false;
		}
		data[count] = imDist;
		count++;
	}

	private void ensureSize(int size) {
		int oldCapacity = data.length;
		if (size <= oldCapacity) {
			return;
		}
		// Grows by about half, at least MIN_INCREASE_SIZE: 20 becomes 40 (31 would add only 11),
		// 100 becomes 151.
		int newCapacity = (oldCapacity * 3) / 2 + 1;
		if (newCapacity - oldCapacity < MIN_INCREASE_SIZE) {
			newCapacity = oldCapacity + MIN_INCREASE_SIZE;
		}
		ImDist[] tmp = new ImDist[newCapacity];
		System.arraycopy(data, 0, tmp, 0, oldCapacity);
		this.data = tmp;
	}

	public boolean isSorted() {
		return sorted;
	}

	public int count() {
		return count;
	}

	/**
	 * Sort the data by the score of the images.
	 */
	public void sortByDist() {
		if (!sorted) {
			Arrays.sort(data, 0, count);
			this.sorted = true;
		}
	}

	public long getImage(int index) {
		return data[index].image;
	}

	public double getDist(int index) {
		return data[index].dist;
	}

	/**
	 * Merge multiple ImageDists into a new ImageDists object. The result will
	 * not be sorted.
	 * 
	 * @param imDists
	 *            An array of ImageDists
	 * @return A new ImageDists object, the returned object is not sorted.
	 */
	public static ImageDists merge(ImageDists... imDists) {
		int size = 0;
		for (int i = 0; i < imDists.length; ++i) {
			size += imDists[i].count();
		}
		ImageDists res = new ImageDists(size);
		int pos = 0;
		for (int i = 0; i < imDists.length; ++i) {
			int tmp = imDists[i].count;
			System.arraycopy(imDists[i].data, 0, res.data, pos, tmp);
			pos += tmp;
		}
		res.count = size;
		return res;
	}
}
