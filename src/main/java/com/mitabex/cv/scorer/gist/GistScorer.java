/*
 * Ranks every image in one folder against every other by GIST feature distance and prints each
 * ranking. A GIST vector is extracted once per image, widened from short to double, and kept in a
 * ScoreRecord. Then each image in turn acts as the query: every record is rescored by L2 distance
 * to that query's vector and the list is sorted ascending, nearest first. All queries share the
 * one records list, so each pass overwrites the scores and reorders it.
 */
package com.mitabex.cv.scorer.gist;

import com.mitabex.cv.utility.DirVistor;
import com.mitabex.cv.utility.DistUtl;
import com.midadex.isimilar.Image;
import com.midadex.isimilar.feature.GistFeaExtractor;
import com.midadex.isimilar.feature.ImFeature;
import com.midadex.isimilar.feature.ImGistFeature;
import com.midadex.isimilar.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GistScorer
{

	public static void main(String[] args) throws IOException
	{
		/* 文件夹中所有图片列表 */
		ArrayList<String> fileNames = new ArrayList<String>();
		ArrayList<ScoreRecord> records = new ArrayList<ScoreRecord>();
		/* 列出所有图片 */
		DirVistor.listImgFiles("/home/user/deeplearning/Test_Pic/picture",
				fileNames);
		fileNames.size();

		/* 特征抽取 */
		double[][] gistFeas = new double[fileNames.size()][];
		double score[][] = new double[fileNames.size()][fileNames.size()];
		for (int i = 0; i < fileNames.size(); i++)
		{
			ScoreRecord record = new ScoreRecord();
			String fileName = fileNames.get(i);
			GistFeaExtractor extractor = new GistFeaExtractor();
			List<ImFeature> feas = extractor.extract(new Image(FileUtil
					.fileToBytes(new File(fileName))));
			// Only the first feature the extractor returns is used.
			ImGistFeature fea = (ImGistFeature) feas.get(0);
			short[] gistFea = fea.getGistFea();
			gistFeas[i] = new double[gistFea.length];
			for (int j = 0; j < gistFeas[i].length; j++)
				gistFeas[i][j] = gistFea[j];
			record.fea = gistFeas[i];
			record.fileName = fileName;
			records.add(record);
		}
		/* 评分 */
		for (int i = 0; i < fileNames.size(); i++)
		{
			String fileName = fileNames.get(i);
			System.out.printf("\n\nquery image:%s", fileName);
			double[] fea = gistFeas[i];
			for (ScoreRecord record : records) // 给各个结果打分
			{
				// The previous query's sort has reordered records, which is harmless because each
				// record carries its own vector.
				record.score = DistUtl.L2Dist(record.fea, fea);
			}

			Collections.sort(records); // 排序
			for (ScoreRecord record : records) // 输出结果
			{
				System.out.printf("\n\t%.4f,%s", record.score, record.fileName);
			}
		}
	}
}
