package com.mitabex.cv.svm;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import libsvm.svm;
import libsvm.svm_model;
import libsvm.svm_node;
import libsvm.svm_parameter;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Writable;

/**
 * 封装SVM模型
 * 
 */
@SuppressWarnings("serial")
public class SVMModel extends svm_model implements Writable
{
	public int modelID=0; // 模型ID
	public double[] w = null; // 仅适用于线性模型
	public double minError = 65535;  //模型训练时错误率最小
	public double bestThreshold = 0;  //模型训练时错误率最小是,对应的阈值
	public double weight = 0;  //模型的权重
	public boolean saveSVs=false;
	
	/**
	 * 初始化
	 */
	public SVMModel()
	{
		param = new svm_parameter();
	}

	/**
	 * 从模型文件中加载模型
	 * 
	 * @param conf
	 * @param modelFile
	 * @return
	 * @throws IOException 
	 */
	public static SVMModel loadModel(Configuration conf, String modelFile) throws IOException
	{
		FileSystem fs = FileSystem.get(conf);
		SequenceFile.Reader reader = new SequenceFile.Reader(fs, new Path(
				modelFile), conf);
		SVMModel svmModel = new SVMModel();
		LongWritable key = new LongWritable();
		boolean suc=reader.next(key, svmModel);
		if(suc)
			return svmModel;
		else
			return null;
	}

	/**
	 * 保存模型
	 * 
	 * @param conf
	 * @param modelFile
	 * @throws IOException
	 */
	public void save(Configuration conf, String modelFile) throws IOException
	{
		FileSystem fs = FileSystem.get(conf);
		SequenceFile.Writer writer = SequenceFile.createWriter(fs, conf, new Path(modelFile),
				LongWritable.class, SVMModel.class);
		writer.append(new LongWritable(0), this);
		writer.close();
	}

	/**
	 * 转换成w模型
	 */
	public void calculateW()
	{
		if (w != null)
			return;
		if (param.svm_type != 0)
			return;
		int dim = SV[0].length;
		w = new double[dim];
		int[] start = new int[nr_class];
		start[0] = 0;
		for (int i = 1; i < nr_class; i++)
			start[i] = start[i - 1] + nSV[i - 1];
		int[] vote = new int[nr_class];
		for (int i = 0; i < nr_class; i++)
			vote[i] = 0;
		@SuppressWarnings("unused")
		int p = 0;
		for (int i = 0; i < nr_class; i++)
		{
			for (int j = i + 1; j < nr_class; j++)
			{
				double sum = 0;
				int si = start[i];
				int sj = start[j];
				int ci = nSV[i];
				int cj = nSV[j];
				// SV[]的内存只是分配了l*dim个,其中nSV[]个是i类的向量,其余是j类的
				double coef1[] = sv_coef[j - 1];
				double coef2[] = sv_coef[i];
				for (int s = 0; s < dim; s++)
				{
					for (int k = 0; k < ci; k++)
					{
						w[s] += coef1[si + k] * SV[si + k][s].value;
					}
					for (int k = 0; k < cj; k++)
					{
						w[s] += coef2[sj + k] * SV[sj + k][s].value;
					}
				}

			}
		}
	}

	public int predictLabel(svm_node[] x)
	{
		if (predictVal(x) > 0)
			return 1;
		else
			return -1;
	}

	public int predictLabel(double[] x)
	{
		if (predictVal(x) > 0)
			return 1;
		else
			return -1;
	}
	
	public double firstValue( double[] x)
	{
		if (param.svm_type == 0 && param.kernel_type == svm_parameter.LINEAR)
		{
			double sum = 0;
			for (int i = 0; i < x.length; i++)
				sum += w[i] * x[i];
			return sum;
		}
		// 非线性的情况
		svm_node[] node = new svm_node[x.length];
		for (int i = 0; i < node.length; i++)
		{
			node[i] = new svm_node();
			node[i].value = x[i];
			node[i].index = i + 1;
		}
		double[] decVal = new double[1];
		svm.svm_predict_values(this, node, decVal);
		return decVal[0]+rho[0];
	}
	
	
	public int predictLabel(double[] x, double threshold)
	{
		double firstValue=firstValue(x);
		if ( firstValue 
				>= threshold)
			return 1;
		else
			return -1;
	}

	public double predictVal(double[] x)
	{
		if (param.svm_type == 0 && param.kernel_type == svm_parameter.LINEAR)
		{
			double sum = 0;
			for (int i = 0; i < x.length; i++)
				sum += w[i] * x[i];
			sum -= rho[0];
			return sum;
		}

		// 非线性的情况
		svm_node[] node = new svm_node[x.length];
		for (int i = 0; i < node.length; i++)
		{
			node[i] = new svm_node();
			node[i].value = x[i];
			node[i].index = i + 1;
		}
		double[] decVal = new double[1];
		svm.svm_predict_values(this, node, decVal);
		return decVal[0];
	}

	public double predictVal(svm_node[] x)
	{
		if (param.svm_type == 0 && param.kernel_type == svm_parameter.LINEAR)
		{
			double sum = 0;
			for (int i = 0; i < x.length; i++)
				sum += w[i] * x[i].value;
			sum -= rho[0];
			return sum;
		}

		double[] decVal = new double[1];
		svm.svm_predict_values(this, x, decVal);
		return decVal[0];
	}

	/**
	 * 重新构造
	 * 
	 * @param model
	 */
	public SVMModel(svm_model model)
	{
		this.param = model.param;
		this.l = model.l;
		this.label = model.label;
		this.nr_class = model.nr_class;
		this.nSV = model.nSV;
		this.param = model.param;
		this.probA = model.probA;
		this.probB = model.probB;
		this.rho = model.rho;
		this.SV = model.SV;
		this.sv_coef = model.sv_coef;
		calculateW();
	}

	@Override
	public void readFields(DataInput arg0) throws IOException
	{
		modelID=arg0.readInt();
		param.svm_type = arg0.readInt();
		param.kernel_type = arg0.readInt();
		param.degree = arg0.readInt();
		param.gamma = arg0.readDouble();
		param.coef0 = arg0.readDouble();
		nr_class = arg0.readInt();
		l = arg0.readInt();
		int dim = arg0.readInt(); // dim
		w = new double[dim];
		for (int i = 0; i < dim; i++)
		{
			w[i] = arg0.readDouble();
		}
		saveSVs = arg0.readBoolean();
		if (saveSVs)
		{
			SV = new svm_node[l][dim];
			for (int i = 0; i < l; i++)
			{
				for (int j = 0; j < dim; j++)
				{
					SV[i][j] = new svm_node();
					SV[i][j].value = arg0.readDouble();
					SV[i][j].index = j + 1;
				}
			}
			sv_coef = new double[nr_class - 1][l];
			for (int i = 0; i < nr_class - 1; i++)
			{
				for (int j = 0; j < l; j++)
				{
					sv_coef[i][j] = arg0.readDouble();
				}
			}
		}

		rho = new double[nr_class * (nr_class - 1) / 2];
		for (int i = 0; i < nr_class * (nr_class - 1) / 2; i++)
		{
			rho[i] = arg0.readDouble();
		}
		label = new int[nr_class];
		for (int i = 0; i < nr_class; i++)
		{
			label[i] = arg0.readInt(); // 1,-1 或0,1
		}
		
		nSV = new int[nr_class];
		for (int i = 0; i < nr_class; i++)
		{
			nSV[i] = arg0.readInt();
		}
	}

	@Override
	public void write(DataOutput arg0) throws IOException
	{
		arg0.writeInt(modelID);
		arg0.writeInt(param.svm_type);
		arg0.writeInt(param.kernel_type);
		arg0.writeInt(param.degree);
		arg0.writeDouble(param.gamma);
		arg0.writeDouble(param.coef0);
		
		arg0.writeInt(nr_class);
		arg0.writeInt(l);
		
		int dim = w.length;

		arg0.writeInt(dim); // dim
		for (int i = 0; i < dim; i++)
			arg0.writeDouble(w[i]);

		arg0.writeBoolean(saveSVs);
		if (saveSVs)
		{
			for (int i = 0; i < l; i++)
			{
				for (int j = 0; j < dim; j++)
				{
					arg0.writeDouble(SV[i][j].value);
				}
			}

			for (int i = 0; i < nr_class - 1; i++)
			{
				for (int j = 0; j < l; j++)
				{
					arg0.writeDouble(sv_coef[i][j]);
				}
			}
		}

		for (int i = 0; i < nr_class * (nr_class - 1) / 2; i++)
		{
			arg0.writeDouble(rho[i]);
		}
		for (int i = 0; i < nr_class; i++)
		{
			arg0.writeInt(label[i]); 
		}
		for (int i = 0; i < nr_class; i++)
		{
			arg0.writeInt(nSV[i]); 
		}
	}
	
	@Override
	public String toString()
	{
		String ret="";
		for (int i = 0; i < nr_class - 1; i++)
		{
			for (int j = 0; j < l; j++)
			{
				ret+=String.format("%.4f,", sv_coef[i][j]);
			}
		}
		for (int i = 0; i < l; i ++)
		{
			System.out.println();
			for (int j = 0; j < 45; j ++)
			System.out.printf("%.4f,",SV[i][j].value);
		}
		
		return ret;
	}
	
	public static void main(String args[]) throws IOException
	{
		Configuration conf=new Configuration();
		FileSystem fs = FileSystem.get(conf);
		SequenceFile.Reader reader = new SequenceFile.Reader(fs, new Path(
				"/Users/user/LST/train/output/part-r-00000"), conf);
		while(true){

			SVMModel svmModel2 = new SVMModel();
			LongWritable key = new LongWritable();
			boolean suc=reader.next(key, svmModel2);
			if(!suc)
				break;
			System.out.println(key);
			System.out.println(svmModel2.l);
		}
	}
}
