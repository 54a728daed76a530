/*
 * Builds HoG blocks from a hand-written LST file and trains a global HoG SVM on them. LSTemplates
 * reads the file, and LSTConvertor places blocks on its bases. The blocks are saved through a
 * Hadoop Configuration and reloaded. GlobalHoGSVMTrainer then trains on generated figure and
 * clutter folders, and held-out images must be labeled by the resulting model.
 */
package com.mitabex.cv.hog.svm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.hadoop.conf.Configuration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.mitabex.cv.TestImages;
import com.mitabex.cv.LST.LSTemplates;
import com.mitabex.cv.LST.HoG.HoGBlocks;
import com.mitabex.cv.LST.HoG.HoGOperator;

public class GlobalHoGSVMTrainerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** blocks placed on the bases of an LST file, saved and loaded, then an SVM on their HoGs tells figures from clutter */
	@Test
	public void trainsOnTheBlocksConvertedFromTemplates() throws Exception {
		File lstFile = tmp.newFile("lsts.data");
		try (PrintWriter out = new PrintWriter(lstFile)) {
			// Six rows (y 20 to 140 step 24) by four columns (x 20 to 74 step 18) of bases, 24
			// lines after the header.
			out.print("1\n24,9\n");
			for (int y = 20; y <= 140; y += 24)
				for (int x = 20; x <= 76; x += 18)
					out.printf("%d,%d,3,1.0,2.0,1.5,0,0,0,0,0,0,0,0,0%n", x, y);
		}
		LSTemplates lsts = new LSTemplates();
		lsts.loadLSTs(lstFile.getPath());
		// The saved file must hold 8 lines, one per block.
		HoGBlocks converted = new LSTConvertor(160, 96, 32, 32, 12).genBlocksFromLSTs(lsts, 8);
		Configuration conf = new Configuration();
		File blocksFile = new File(tmp.getRoot(), "blocks.data");
		converted.save(conf, blocksFile.getPath());
		List<String> lines = Files.readAllLines(blocksFile.toPath());
		assertEquals(8, lines.size());
		for (String line : lines) {
			String[] p = line.split(",");
			int top = Integer.parseInt(p[0]), left = Integer.parseInt(p[1]);
			// Each line is top,left,bottom,right with inclusive corners of a 32-pixel square, so
			// bottom is top + 31. It must fit a 160-row, 96-column image; for example, top can be
			// at most 128.
			assertEquals(top + 31, Integer.parseInt(p[2]));
			assertEquals(left + 31, Integer.parseInt(p[3]));
			assertTrue(line, top >= 0 && left >= 0 && top + 31 < 160 && left + 31 < 96);
		}
		HoGBlocks blocks = new HoGBlocks();
		blocks.load(conf, blocksFile.getPath());

		// Fixed seed for repeatable images.
		Random r = new Random(5);
		File pos = tmp.newFolder("pos"), neg = tmp.newFolder("neg");
		ArrayList<String> testPos = new ArrayList<String>(), testNeg = new ArrayList<String>();
		// 12 training images per class go to pos and neg; the 4 per class below are written
		// outside those folders, so training never sees them.
		for (int i = 0; i < 12; i++) {
			TestImages.figure(new File(pos, i + ".jpg"), 96, 160, r);
			TestImages.clutter(new File(neg, i + ".jpg"), 96, 160, r);
		}
		for (int i = 0; i < 4; i++) {
			File p = new File(tmp.getRoot(), "p" + i + ".jpg"), n = new File(tmp.getRoot(), "n" + i + ".jpg");
			TestImages.figure(p, 96, 160, r);
			TestImages.clutter(n, 96, 160, r);
			testPos.add(p.getPath());
			testNeg.add(n.getPath());
		}
		GlobalHoGSVMTrainer trainer = new GlobalHoGSVMTrainer(blocks);
		trainer.iterativeTrain(conf, pos.getPath(), neg.getPath(), 12, 12, 1);

		double[][] posHogs = HoGOperator.calBlocksHoG(conf, testPos, blocks, 9);
		double[][] negHogs = HoGOperator.calBlocksHoG(conf, testNeg, blocks, 9);
		// 8 blocks of 2x2 cells of 9 bins give 288 values per image, in the block order the model
		// was trained on.
		assertEquals("8 blocks of 2x2 cells of 9 bins", 8 * 4 * 9, posHogs[0].length);
		for (int i = 0; i < 4; i++) {
			// Figures must get label 1 and clutter -1.
			assertEquals(1, trainer.model.predictLabel(posHogs[i]));
			assertEquals(-1, trainer.model.predictLabel(negHogs[i]));
		}
	}
}
