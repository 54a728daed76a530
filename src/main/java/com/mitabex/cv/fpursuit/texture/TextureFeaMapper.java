/*
 * Maps an image array to a texture feature map that holds the histogram of the first feature the
 * texture extractor returns.
 */
package com.mitabex.cv.fpursuit.texture;

import com.mitabex.cv.fpursuit.FeatureMap;
import com.mitabex.cv.fpursuit.FeatureMapper;
import com.mitabex.cv.fpursuit.PursuitableBase;

import java.util.ArrayList;

public class TextureFeaMapper extends FeatureMapper
{

	@Override
	public FeatureMap map(String fileName)
	{
		return null;
	}

	@Override
	public FeatureMap map(short[][][] content)
	{
		TextureFeaExtractor extractor=new TextureFeaExtractor();
		ArrayList<PursuitableBase> feas=extractor.extractFeas(content);
		PursuitableTextureFea ptf=(PursuitableTextureFea)feas.get(0);
		TextureFeaMap map=new TextureFeaMap();
		// The map holds the same array as the feature, not a copy.
		map.hist=ptf.hist;
		return map;
	}

}
