/*
 * Wraps libsvm to train a linear C-SVC two-class model and measure it on its own training data.
 * The constructor fixes the parameters. loadData must run before train, and train before det,
 * errorRate or getModel, since these read the model and sample arrays that loadData and train set.
 * Each sample becomes a dense libsvm node array with indices starting at 1; positives come first
 * with label +1, then negatives with label -1.
 */
package com.mitabex.cv.svm;

import libsvm.svm;
import libsvm.svm_model;
import libsvm.svm_node;
import libsvm.svm_parameter;
import libsvm.svm_problem;

public class SVMTrainer {

	// svm要训练的数据
	private svm_problem problem = new svm_problem();
	// svm要训练的参数
	private svm_parameter param = new svm_parameter();

	SVMModel model = null;
	double posData[][] = null;
	double negData[][] = null;

	public SVMTrainer() {
		param.svm_type = svm_parameter.C_SVC;
		/*param.svm_type:取值为svm_parameter中的C_SVC，NU_SVC等，表示支持向量机（SVM）的类型，默认值为C_SVC；
		param.kernel_type: 取值为svm_parameter中的LINEAR、POLY、RBF等，表示核函数类型，默认值为RBF；
		param.degree：取值为int型，表示多项式核函数的最高次数degree，对于一般的kernel函数则无意义，默认值为3；
		param.gamma：取值为float型，表示表示核函数的公式g，对于一般的kernel函数则无意义，默认值为1/k，其中k为特征典型值；
		param.coef0：取值为float型，表示表示核函数的公式r，对于一般的kernel函数则无意义，默认为0；
		param.nu： 取值为float型，表示原来的-n选项，当svm_type为NU_SVC，NU_SVR，ONE_CLASS的时候有效，默认值为0.5；
		param.cache_size：以MB为单位的cache大小，将缓存一部分训练数据，以便加快训练速度，默认值为40；
		param.C：取值为float型，表示原来的-C选项，SVC、EPS_SVR、NU_SVR等SVM类型的惩罚参数值，默认为1；
		param.eps：取值为float型，表示原来的-e选项，表示结束精度（stopping criteria），默认值为0.001；
		param.p：取值为float型，表示原来的-p选项，表示EPS_SVR中，损失函数p中的值，默认为0.1；
		param.shrinking：取值0或1，表示是否采用启发式，默认为1（采用）；
		param.probability：取值0或1，表示是否进行probability estimates，默认为0（不进行）；
		param.nr_weight：取int型，因为特征加权
		param.weight_label：long型指针；
		param.weight：取double *类型指针
		以上参数的具体意义与用法，可以查看libsvm自带的README，以及svm.cpp和svm.h中的两个文件。*/
		param.kernel_type = svm_parameter.LINEAR;

		param.degree = 3;
		param.gamma = 0; // 1/num_features
		param.coef0 = 0;
		param.nu = 0.5;
		param.cache_size = 100;
		param.C = 1;
		param.eps = 1e-3;
		param.p = 0.1;
		param.shrinking = 1;
		param.probability = 0;
		param.nr_weight = 0;
		param.weight_label = new int[0];
		param.weight = new double[0];
	}

	/**
	 * 从[start, start+num-1]范围内加载数据 posNum:正样本
	 */
	public void loadData(double[][] posSamples, double[][] negSamples, int startPos,
			int posNum, int startNeg, int negNum) {

		// The rows are shared by reference, not copied. For example, startPos 10 with posNum 5
		// takes rows 10 to 14, and a range past the end throws ArrayIndexOutOfBoundsException.
		double[][] posToUse = new double[posNum][];
		double[][] negToUse = new double[negNum][];
		for (int i = startPos; i < posNum + startPos; i++)
			posToUse[i - startPos] = posSamples[i];
		for (int i = startNeg; i < negNum + startNeg; i++)
			negToUse[i - startNeg] = negSamples[i];
		loadData(posToUse, negToUse);
	}

	/**
	 * 加载数据
	 */
	public void loadData(double[][] posSamples, double[][] negSamples) {
		posData = posSamples;
		negData = negSamples;
		// The dimension comes from the first positive sample, so an empty positive array throws,
		// and every row is assumed to have this length.
		int dim = posSamples[0].length;
		problem.l = posSamples.length + negSamples.length;
		problem.x = new svm_node[problem.l][];
		problem.y = new double[problem.l];
		// 因为是线性核函数,所以gamma也不需要
		param.gamma = 1.0 / dim;

		// 前一半是正例子
		for (int i = 0; i < posSamples.length; i++) {
			svm_node[] x = new svm_node[dim];
			// 从位置1开始计数
			for (int j = 0; j < dim; j++) {
				x[j] = new svm_node();
				x[j].index = j + 1;
				x[j].value = posSamples[i][j];
			}
			problem.x[i] = x;
			problem.y[i] = 1.0;
		}
		// 后一半是负例子
		for (int i = 0; i < negSamples.length; i++) {
			svm_node[] x = new svm_node[dim];
			// 从位置1开始计数
			for (int j = 0; j < dim; j++) {
				x[j] = new svm_node();
				x[j].index = j + 1;
				x[j].value = negSamples[i][j];
			}
			problem.x[i + posSamples.length] = x;
			problem.y[i + posSamples.length] = -1.0;
		}
		System.out.printf("\npos samples:%d, neg samples:%d", posData.length,
				negData.length);
	}

	/**
	 * 训练模型 SVC:C代表感化因子 p:代笔拟合区域大小
	 */
	public void train() {
		// libsvm trains on the problem and parameters built so far; calling this before loadData
		// leaves the problem empty.
		svm_model svmModel = svm.svm_train(problem, param);
		model = new SVMModel(svmModel);
	}

	/**
	 * 绘制DR-FP曲线
	 * 
	 * @param step
	 * @param num
	 */
	public void det(double step, int num) {
		// Starts from model.rho[0] and adds step before each pass, passing b as the offset to
		// predictLabel. With rho 0.5, step 0.1 and num 3 the passes use 0.6, 0.7 and 0.8. Each
		// pass prints the detection rate, 1 minus missed over positives, and the share of
		// negatives not labelled -1.
		double b = model.rho[0];
		for (int i = 0; i < num; i++) {
			double missed = 0.0;
			double falarmed = 0.0;
			b += step;
			for (int j = 0; j < posData.length; j++) {
				int label = model.predictLabel(posData[j], b);
				if (label != 1)
					missed++;
			}

			for (int j = 0; j < negData.length; j++) {
				int label = model.predictLabel(negData[j], b);
				if (label != -1)
					falarmed++;
			}
			// The counters are doubles, so an empty sample array gives NaN rather than an
			// exception.
			System.out.printf("\ndr:%.4f,false rate:%.4f", 1 - missed
					/ posData.length, falarmed / negData.length);
		}
	}

	/**
	 * 测试模型表现
	 */
	public void errorRate() {
		// posRate counts positives predicted as 1, and falseRate counts negatives also predicted
		// as 1, that is, false positives.
		double posRate = 0;
		double falseRate = 0;
		// 测试正样本
		for (int i = 0; i < posData.length; i++) {
			if (model.predictLabel(posData[i]) == 1)
				posRate++;
		}
		// 测试负样本
		for (int i = 0; i < negData.length; i++) {
			if (model.predictLabel(negData[i]) == 1)
				falseRate++;
		}
		System.out.printf("\ndr:%.4f, fp:%.4f", posRate / posData.length,
				falseRate / negData.length);
	}

	/**
	 * 返回训练好的模型
	 * 
	 * @return
	 */
	public SVMModel getModel() {
		// Returns null until train has run.
		return model;
	}

	public static void main(String[] args)
	{
		
	}

}
