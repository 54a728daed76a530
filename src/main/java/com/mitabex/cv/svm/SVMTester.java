/*
 * Trains a linear SVM on 1000 synthetic positive and 1000 synthetic negative 4-element samples,
 * then prints the weights and the predicted label of every pair. Positives have their first two
 * values in [0,1) and negatives in [1,2), so a line separates the classes. The last two values
 * both repeat the square of the first.
 */
package com.mitabex.cv.svm;

public class SVMTester
{

	public static void main(String[] args)
	{
		SVMTrainer trainer=new SVMTrainer();
		double pos[][]=new double[1000][4];
		double neg[][]=new double[1000][4];
		for (int i = 0; i< 1000; i ++)
		{
			pos[i][0]=Math.random();
			pos[i][1]=Math.random();
			pos[i][2]=pos[i][0]*pos[i][0];
			pos[i][3]=pos[i][0]*pos[i][0];

			neg[i][0]=Math.random()+1;
			neg[i][1]=Math.random()+1;
			neg[i][2]=neg[i][0]*neg[i][0];
			neg[i][3]=neg[i][0]*neg[i][0];
		}
		
		trainer.loadData(pos, neg);
		trainer.train();
		SVMModel model=trainer.getModel();
		for (int i = 0; i< model.w.length; i ++)
			System.out.printf(",%.4f",model.w[i]);
		for (int i = 0; i< 1000; i ++)
		{
			System.out.printf("\npos:%d,neg:%d",model.predictLabel(pos[i]), model.predictLabel(neg[i]));
		}
	}

}
