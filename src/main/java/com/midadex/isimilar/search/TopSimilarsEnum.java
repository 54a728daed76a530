/*
 * Walks a TopSimilars array in order. pos starts at -1, so next() must return true before
 * getSimilarImage, id or similarity are called.
 */
package com.midadex.isimilar.search;

class TopSimilarsEnum implements ImSimilarityEnum {
	final TopSimilars similars;
	private int pos = -1;
	private SimilarImage[] data;
	TopSimilarsEnum(TopSimilars similars) {
		this.similars = similars ;
		this.data = similars.getSimilarImage();
		if (data == null)
			data = TopSimilars.EMPTY_SCORE_IMAGES;
	}

	@Override
	public SimilarImage getSimilarImage() {
		return data[pos];
	}

	@Override
	public boolean next() {
		pos++;
		if (pos < data.length) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public long id() {
		return data[pos].getImageId();
	}

	@Override
	public float similarity() {
		return data[pos].getSimilarity();
	}
}
