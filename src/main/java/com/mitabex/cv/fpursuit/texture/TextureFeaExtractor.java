/*
 * Turns one image into a single texture feature for the pursuit framework. The image is written to
 * a temporary .jpg file, the file's bytes are passed to the gist extractor, and the first gist
 * vector it returns is widened from short to double and stored as the hist of a
 * PursuitableTextureFea. The directory-based overload returns null.
 */
package com.mitabex.cv.fpursuit.texture;

import com.mitabex.cv.fpursuit.PursuitableBase;
import com.mitabex.cv.fpursuit.PursuitableExtractor;
import com.mitabex.cv.utility.MyImage;
import com.midadex.isimilar.Image;
import com.midadex.isimilar.feature.GistFeaExtractor;
import com.midadex.isimilar.feature.ImFeature;
import com.midadex.isimilar.feature.ImGistFeature;
import com.midadex.isimilar.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TextureFeaExtractor extends PursuitableExtractor
{

	@Override
	public ArrayList<PursuitableBase> extractFeas(short[][][] image)
	{//the image is written to a temp file so the gist extractor can read it back
		ArrayList<PursuitableBase> textFeas=new ArrayList<PursuitableBase>();
		File tempFile;
		try {
			tempFile=File.createTempFile("texture", ".jpg");
		} catch (IOException e) {
			// extractFeas declares no checked exceptions, so a failure to create the temp file is
			// rethrown unchecked.
			throw new RuntimeException(e);
		}
		String tempFileName=tempFile.getAbsolutePath();
		MyImage.writeImage(image, tempFileName);
		GistFeaExtractor extractor=new GistFeaExtractor();
		List<ImFeature> feas=extractor.extract(new Image(FileUtil.fileToBytes(new File(tempFileName))));
		// The bytes were already read into memory, so the feature no longer needs the file.
		tempFile.delete();
		// Only the first returned feature is used, and it is cast to ImGistFeature.
		ImGistFeature fea=(ImGistFeature)feas.get(0);
		short[] gistFea=fea.getGistFea();
		double[] gistD=new double[gistFea.length];
		for(int j=0;j<gistFea.length;j++)
			gistD[j]=gistFea[j];
		PursuitableTextureFea pfea=new PursuitableTextureFea();
		pfea.hist=gistD;
		textFeas.add(pfea);
		return textFeas;

	}

	@Override
	public ArrayList<PursuitableBase> extractFeas(String sampleDir)
	{
		return null;
	}

}
