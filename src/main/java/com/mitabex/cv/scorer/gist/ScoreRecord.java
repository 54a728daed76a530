/*
 * Holds one image's file name, feature vector and score, ordered ascending by score.
 */
package com.mitabex.cv.scorer.gist;

public class ScoreRecord implements Comparable<ScoreRecord>
{

	String fileName;
	double[] fea;
	double score;

	public int compareTo(ScoreRecord arg0)
	{
		if(score<arg0.score)
			return -1;
		else if(score==arg0.score)
			return 0;
		return 1;
	}
}
