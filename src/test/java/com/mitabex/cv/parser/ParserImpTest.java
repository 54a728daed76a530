/*
 * Trains a texture parser on three categories of stripe images and checks that it classifies new
 * ones. ModelLearner collects a folder per category, trains one-against-one SVMs into the model
 * folder and writes a model file. ParserImp needs both that file and the folder to load, and its
 * parser returns the winning category first.
 */
package com.mitabex.cv.parser;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.mitabex.cv.TestImages;
import com.mitabex.cv.utility.MyImage;

public class ParserImpTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** one-against-one SVMs learned over three textures vote each new texture into its category */
	@Test
	public void votesNewTexturesIntoTheirCategories() throws Exception {
		String[] names = { "qng", "tw", "xsh" };
		// Each category has its own stripe angle, which is what tells them apart.
		double[] degrees = { 0, 90, 45 };
		Random r = new Random(2);
		ModelLearner learner = new ModelLearner();
		File modelDir = tmp.newFolder("models");
		learner.setModelDir(modelDir.getPath());
		for (int c = 0; c < 3; c++) {
			File dir = tmp.newFolder("texture-" + names[c]);
			for (int i = 0; i < 6; i++)
				TestImages.stripes(new File(dir, i + ".jpg"), 100, 140, degrees[c], 8 + r.nextInt(10));
			learner.addCategory(names[c], dir.getPath());
		}
		learner.train();
		File modelFile = new File(tmp.getRoot(), "texture-model.data");
		learner.save(modelFile.getPath());

		ParserImp parser = new ParserImp();
		parser.loadParser(modelFile.getPath(), modelDir.getPath());
		for (int c = 0; c < 3; c++) {
			File test = new File(tmp.getRoot(), "test" + c + ".jpg");
			// The test image uses 11, within the training range, but it is a new image that was
			// not trained on.
			TestImages.stripes(test, 100, 140, degrees[c], 11);
			MyImage image = new MyImage();
			image.loadFromFile(test);
			// The first name in the returned list must be the category the image was drawn from.
			assertEquals(names[c], parser.parser(image.getGrayLattice()).get(0));
		}
	}
}
