/*
 * Fits the quadratic score a1*(x-a2)^2 + a3*(y-a4)^2 + bias to separate positive from negative 2-D
 * points under a hinge loss, with C weighting the loss. update takes gradient steps, target
 * evaluates the objective, and both read the parameter fields. main trains on a fixed toy set,
 * prints the scores, then sets the parameters by hand and compares objective values.
 */
package com.mitabex.cv.test;

public class DeformTester {
	double a1=0.0;
	double a2=0.0;
	double a3=0.0;
	double a4=0.0;
	double bias=0.0;
	double C=1.0;
	
	/**
	 * Sums max(0, 1 - label*score) over both sets, scales it by C and adds a1^2+a3^2. For example,
	 * a score of 0.3 adds 0.7 for a positive and 1.3 for a negative.
	 */
	public  double target(double[][] pos,double[][] neg){
		double sum=0;
		///pos
		for(int i=0;i<pos.length;i++){
			double x=pos[i][0];
			double y=pos[i][1];
			double score=a1*(x-a2)*(x-a2)+a3*(y-a4)*(y-a4)+bias;
			
			sum+=Math.max(0.0, 1.0-score*1.0);
		}
		////neg
		for(int i=0;i<neg.length;i++){
			double x=neg[i][0];
			double y=neg[i][1];
			double score=a1*(x-a2)*(x-a2)+a3*(y-a4)*(y-a4)+bias;			
			sum+=Math.max(0.0, 1.0-score*(-1.0));
		}
		sum*=C;
		sum+=a1*a1+a3*a3;
		
		return sum;
	}
	
	/**
	 * Starts da1 and da3 at a1 and a3 from the regularizer, then adds hinge subgradients only for
	 * samples with label*score below 1. Only a1, a3 and bias are stepped.
	 */
	public  double update(double[][] pos,double[][] neg,double lemda){
		double da1=a1;
		double da2=0;
		double da3=a3;
		double da4=0;
		double db=0;
		// The negative loop also runs to pos.length, so neg needs at least as many rows as pos.
		int samples=pos.length;
		double label=1.0;
		for(int i=0;i<samples;i++){
			double x=pos[i][0];
			double y=pos[i][1];
			double score=a1*(x-a2)*(x-a2)+a3*(y-a4)*(y-a4)+bias;
			if(label*score<1){
				//gradient w
				da1+=-1*label*(x-a2)*(x-a2);
				da2+=2*label*a1*(x-a2);
				da3+=-1*label*(y-a4)*(y-a4);
				da4+=2*label*a3*(y-a4);
				db-=label*1;
			}
		}
		label=-1.0;
		for(int i=0;i<samples;i++){
			double x=neg[i][0];
			double y=neg[i][1];
			double score=a1*(x-a2)*(x-a2)+a3*(y-a4)*(y-a4)+bias;
			if(label*score<1){
				//gradient w
				da1+=-1*label*(x-a2)*(x-a2);
				da2+=2*label*a1*(x-a2);
				da3+=-1*label*(y-a4)*(y-a4);
				da4+=2*label*a3*(y-a4);
				db-=label*1;
			}
		}
		a1-=lemda*da1*C;
		a3-=lemda*da3*C;
		bias-=lemda*db*C;
		
		// Returns the norm of all five gradient components, including da2 and da4; main stops once
		// it falls below 0.1.
		return Math.sqrt(da1*da1+da2*da2+da3*da3+da4*da4+db*db);
	}
	
	public static void main(String []args){
		DeformTester dt=new DeformTester();
		double [][]pos=new double[100][2];
		double [][]neg=new double[100][2];
		
		for(int i=0;i<100;i++){
			// Multiplying Math.random() by 0 yields 0, so every positive sits at (0,0) and each
			// negative at (-12,-12) or (12,12) with equal chance.
			pos[i][0]=0+Math.random()*0;
			pos[i][1]=0+Math.random()*0;
			if(Math.random()>0.5){
				neg[i][0]=-12+Math.random()*0;
				neg[i][1]=-12+Math.random()*0;
			}
			else{
				neg[i][0]=12+Math.random()*0;
				neg[i][1]=12+Math.random()*0;
			}		
		}
		
		for(int i=1;i<100000;i++){
			double grad=dt.update(pos, neg, 0.01);
			System.out.printf("\ngrad:%.4f",grad);
			if(grad<0.1){
				break;
			}
		}
		System.out.printf("\na1:%.4f,a2:%.4f,a3:%.4f,a4:%.4f,bias:%.4f",dt.a1,dt.a2,dt.a3,dt.a4,dt.bias);
		for(int i=0;i<10;i++){
			double score1=dt.a1*(pos[i][0]-dt.a2)*(pos[i][0]-dt.a2)+dt.a3*(pos[i][1]-dt.a4)*(pos[i][1]-dt.a4)+dt.bias;
			double score2=dt.a1*(neg[i][0]-dt.a2)*(neg[i][0]-dt.a2)+dt.a3*(neg[i][1]-dt.a4)*(neg[i][1]-dt.a4)+dt.bias;
			System.out.printf("\n%.4f,%.4f",score1,score2);
		}	
		System.out.printf("\ntarget func val:%.4f",dt.target(pos, neg));
		// With these values a positive scores 1, and a negative scores -0.007*144*2+1 = -1.016.
		// Both meet the margin, so target is only the regularizer, 2*0.000049 = 0.000098.
		dt.a1=-0.007;
		dt.a2=0.0;
		dt.a3=-0.007;
		dt.a4=0.0;
		dt.bias=1.0;

		System.out.printf("\ntarget func val:%.4f",dt.target(pos, neg));
		
		for(int i=0;i<10;i++){
			double score1=dt.a1*(pos[i][0]-dt.a2)*(pos[i][0]-dt.a2)+dt.a3*(pos[i][1]-dt.a4)*(pos[i][1]-dt.a4)+dt.bias;
			double score2=dt.a1*(neg[i][0]-dt.a2)*(neg[i][0]-dt.a2)+dt.a3*(neg[i][1]-dt.a4)*(neg[i][1]-dt.a4)+dt.bias;
			System.out.printf("\n%.4f,%.4f",score1,score2);
		}	
		
	}
}
