/*
 * Wraps a texture histogram as a pursuitable feature of type 3, scores a texture feature map by
 * the L2 distance between the map's histogram and its own, and saves or restores itself as one
 * comma-separated line.
 */
package com.mitabex.cv.fpursuit.texture;

import com.mitabex.cv.fpursuit.FeatureMap;
import com.mitabex.cv.fpursuit.PursuitableBase;
import com.mitabex.cv.utility.DistUtl;

import java.util.StringTokenizer;

/*
 * represent a texture feature
 */
public class PursuitableTextureFea extends PursuitableBase
{
	double[] hist=null;
	public PursuitableTextureFea()
	{
		super();
		this.featureType=3;
	}
	/*
	 * relies on L2 norm
	 * to measure the distance between feature map and the pursuitable(self)
	 */
	@Override
	public double score(FeatureMap image)
	{

		// Any map that is not a TextureFeaMap fails here with ClassCastException.
		TextureFeaMap map=(TextureFeaMap)image;
		return DistUtl.L2Dist(map.hist, hist);
	}
	@Override
	public String toString()
	{
		
		return String.format("texture,lam:%.4f,lz:%.4f gain:%.4f", lam, lz,gain);
	}

	@Override
	public String obj2String() {
		// The line holds feaID, the length, that many values, then lam, lz and gain, so a 2-bin
		// histogram gives 7 fields.
		String line = String.format("%d,%d", this.feaID,hist.length);
		for (int i = 0; i < hist.length; i++) {
			line += String.format(",%.4f", hist[i]);
		}
		line += String.format(",%.4f,%.4f,%.4f", lam, lz, gain);
		return line;
	}
	@Override
	public void load(String line) {
		// Fields are read in the order obj2String writes them, and a line with too few fields
		// throws NoSuchElementException.
		StringTokenizer tokenizer = new StringTokenizer(line, ",");
		this.feaID = Integer.parseInt(tokenizer.nextToken());
		int len = Integer.parseInt(tokenizer.nextToken());
		hist = new double[len];
		for (int i = 0; i < len; i++) {
			hist[i] = Double.parseDouble(tokenizer.nextToken());
		}
		lam = Double.parseDouble(tokenizer.nextToken());
		lz = Double.parseDouble(tokenizer.nextToken());
		gain = Double.parseDouble(tokenizer.nextToken());
	}

}
