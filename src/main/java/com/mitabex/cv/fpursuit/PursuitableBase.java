/*
 * Scores reference feature maps, turns the scores into a response density, tabulates each scanned
 * lamda against log Z and the expected response, and then looks up lamda, log Z and gain for an
 * observed average response. Subclasses supply the scoring, since every score overload here
 * returns 0. The usual order is: construct with bounds, fill the reference samples (which also
 * fills respTable), build the density or pass the already selected features, build the table, then
 * call estimate. The selected features are read through their lam, lz and respTable, so they must
 * share the same reference samples in the same order.
 */
package com.mitabex.cv.fpursuit;

import com.mitabex.cv.utility.DirVistor;

import java.util.ArrayList;

/**
 * 可变量基类,各种类型特征从这个基类派生.
 * 保存了计算特征出现概率的方法.
 */
public class PursuitableBase {
	//特征ID
	public int feaID;
	protected int featureType;
	
	public static final int FEA_TYPE_PATCH = 1;
	public static final int FEA_TYPE_COLOR = 2;
	public static final int FEA_TYPE_TEXTURE = 3;
	
	
	/**
	 * Base scoring returns 0 for every input, so a feature that does not override the overloads
	 * adds nothing to the density or tables.
	 */
	public double score(short[][] lattice){
		return 0;
	}
	
	public double score(short[][][] lattice){
		return 0;
	}
	
	public double score(FeatureMap im){
		return 0;
	}	
	
	//参考样本,即用来从经验上估计特征响应的初始样本集
	ArrayList<FeatureMap> refData = new ArrayList<FeatureMap>();
	//响应的概率分布gR(r), 由refData决定
	double[] refProb = null;
		
	ArrayList<PursuitableBase> selcted = null;
	
	//对特征响应的估计通过在某个范围内以某个步长进行全面扫描完成,
	//扫描的结果(lamda,log z(lamda),exp(lamda))保存为一维数组,
	//这样可以根据一个实际的响应定位得出需要的Z和lamda值.
	//   响应的扫描范围
	double lowBoundResp ;
	double upBoundResp ;
	//   lamda的搜索范围
	double lamLowBound ;
	double lamUpBound ;
	//   lamda搜索步数
	int lamIntervals;
	//   对响应值搜索的步数
	int probIntervals;	
	
	//增益
	public double gain;
	//lamda参数
	public double lam;
	//归一因子Z的对数
	public double lz;

	
	//扫描得到的lamda及对应的log Z和期望值
	double[] lams;             //lamda扫描值
	double[] lzs;             //log Z(lamda)
	double[] exps;           //期望值exp(lamda)
	
	    //用于暂存一批样本上的特征响应(以便计算平均响应)
	double[] respTable;
	    
	public PursuitableBase(){
		
	}
	
	/**
	 * The array sizes come from the interval counts; the no-arg constructor leaves these arrays
	 * null, so the table methods need the setters first.
	 */
	public PursuitableBase(double lowBoundResp, double upBoundResp, double lowBoundLam,double upBoundLam,int probIntervals,int lamIntervals){
		this.lowBoundResp = lowBoundResp;
		this.upBoundResp = upBoundResp;
		this.lamLowBound = lowBoundLam;
		this.lamUpBound= upBoundLam;
		this.probIntervals = probIntervals;
		this.lamIntervals = lamIntervals;
		refProb = new double[probIntervals];
		lams = new double[lamIntervals];
		exps = new double[lamIntervals];
		lzs = new double[lamIntervals];
	}

	public void setSelected(ArrayList<PursuitableBase> selected){
		selcted = selected;
	}
	
	
	public void setRefData(ArrayList<FeatureMap> refData) {
		this.refData  = refData;	
		// respTable[i] is the score of the i-th reference map, and exp2lamTable(selected) indexes
		// every feature's respTable by the same sample position.
		respTable = new double[refData.size()];
		int i=0;
		for(FeatureMap im:refData){			
			double score = this.score(im);
			respTable[i] = score;
			++i;
		}
	}
	
	public void loadRefSamples(String dirName, FeatureMapper mapper){
		ArrayList<String> fileNames = new ArrayList<String>();
		DirVistor.listImgFiles(dirName, fileNames);
		for(String fileName:fileNames){
			refData.add(mapper.map(fileName));
		}
		
		// Files are appended to any existing refData, and the table is rebuilt over all of them.
		respTable = new double[refData.size()];
		int i=0;
		for(FeatureMap im:refData){			
			double score = this.score(im);
			respTable[i] = score;
			++i;
		}
		
	}
	
	//根据初始样本集(一般来自于同一个类别)构造gR(r)，确定概率分布响应曲线    
	public void calRefDistribution(){

		// Example: responses 0..10 with 5 intervals give bins of width 2.
		double binSize = (upBoundResp-lowBoundResp)/probIntervals;
	    	    
		//扫描初始样本集,统计响应
		for(FeatureMap im:refData){
			double score = this.score(im);
			//将score转入到一个bin中
			int binNum = (int)Math.max(0,Math.min((score-lowBoundResp)/binSize,probIntervals-1));
			refProb[binNum]+=1;
		}		
		
		//规整后得到概率分布		
		for(int i=0;i<probIntervals;i++){
			// Dividing counts by width times sample count makes refProb a density whose values
			// times binSize sum to 1; with no samples the result is NaN.
			refProb[i] /= binSize*refData.size();
		}
	}

	
	public double[] getLams(){
		return lams;
	}	
	
	public double[] getLzs(){
		return lzs;
	}
	
	public double[] getExps(){
		return exps;
	}	
	
	public void setLams(double[] lams){
		this.lams = lams;
	}	
	
	public void setLzs(double[] lzs){
		this.lzs = lzs;
	}
	
	public void setExps(double[] exps){
		this.exps= exps;
	}
	
	//计算在一组(参考集)样本下的lam-Z-exp曲线,同时考虑已选定的特征
	public void exp2lamTable(ArrayList<PursuitableBase> selected){
		// The scan covers lamLowBound up to one step below lamUpBound, e.g. -1..1 in 4 steps gives
		// -1, -0.5, 0, 0.5.
		double lamBinSize = (lamUpBound-lamLowBound)/lamIntervals;
		
		//分别对每个lam扫描响应曲线
		for(int i=0;i<lamIntervals;i++){			
			double lam =lamLowBound + i*lamBinSize;
			double sum = 0;
			double lamResp = 0;
			double prodZ = 1;
			
			lams[i] = lam;
			//对每个样本计算z,每个z的计算需要用到所有已选定的特征的参数
			for(int sample=0;sample<refData.size();sample++){		
				lamResp = 0;
				prodZ = 1;
				for(int j=0;j<selected.size();j++){
					PursuitableBase fea = selected.get(j);				
					// prodZ is the product of exp(lz) over the selected features; it is the same
					// for each sample, so sum becomes the sample sum of exp(total
					// lamda·response)/prodZ.
					prodZ *= Math.pow(Math.E, fea.lz);
					lamResp += fea.lam*fea.respTable[sample];
				}
				lamResp +=respTable[sample]*lam;
				sum += 1/prodZ*Math.pow(Math.E, lamResp);
			}
			
			//从zx换算z输出
			lzs[i] = Math.log(sum/refData.size());		
			double exp = 0;
			
			
			//计算期望的过程需要再扫描一遍
			lamResp = 0;
			// prodZ still holds that product, so multiplying by the sample mean gives the full
			// normalizer used to weight this feature's response.
			prodZ *= sum/refData.size();//上面扫描是为了计算一组(参考集)样本下的z,这里要计算的是期望值,z不应该变化
			for(int sample=0;sample<refData.size();sample++){	
			   lamResp = 0;
				for(int j=0;j<selected.size();j++){
					PursuitableBase fea = selected.get(j);				
					//累加已选定特征的lamda*X
					lamResp += fea.lam*fea.respTable[sample];					
				}
				lamResp +=respTable[sample]*lam;
				exp += 1/prodZ*Math.pow(Math.E, lamResp)*respTable[sample];
			}	
			// exps[i] is the weighted mean of this feature's own response under lamda i together
			// with the selected features.
			exps[i] = exp/refData.size();				
		}		
	}		

	/**
	 * Uses refProb from calRefDistribution, taking each bin's left edge as its response: Z sums
	 * density·width·exp(lam·resp), and exps[i] is the mean response under that tilted density.
	 */
	public void exp2lamTable(){
		double binSize = (upBoundResp-lowBoundResp)/probIntervals;
		double lamBinSize = (lamUpBound-lamLowBound)/lamIntervals;

		
		//分别对每个lam扫描响应曲线
		for(int i=0;i<lamIntervals;i++){			
			double lam =lamLowBound + i*lamBinSize;
			lams[i] = lam;
			double z = 0;
			for(int j=0;j<probIntervals;j++){
				double resp = lowBoundResp + binSize*j ;	
				z += refProb[j]*binSize*Math.exp(lam*resp);				
			}	
			lzs[i] = Math.log(z);
			double sum = 0;
			for(int j=0;j<probIntervals;j++){
				double resp = lowBoundResp + binSize*j ;
				sum += 1/z*refProb[j]*binSize*Math.exp(lam*resp)*resp;
			}			
			exps[i] = sum;
		}
		
		for(int i=0; i<lamIntervals; i++){
		}
	}	
	
	//根据平均响应估计lamda和lz参数
	public Param estimate(double avgResp){
		Param param = new Param();
		//利用平均响应在期望值表中定位,得到对应的lamda和lz.
        for(int i=0;i<lamIntervals;i++){
            double lowBound = exps[i];
            double upBound = 0;
            if(i<lamIntervals-1){
            	upBound = exps[i+1];
            }else{
            	//最后一个区间
            	upBound = 65535;            	
            }
            if(avgResp<=lowBound){    
            	param.lam =lams[i];
             	param.lz=lzs[i];
             	break;
            }else if(avgResp>lowBound && avgResp<=upBound){    	        	
            	param.lam =lams[i];
             	param.lz=lzs[i];
             	break;
            }else if(avgResp>upBound && i==lamIntervals-1){    	        	
            	param.lam =lams[i];
             	param.lz=lzs[i];
             	break;
            }	          
        }
        
        //增益 = lamda*平均响应 - log Z
        param.gain = param.lam*avgResp - param.lz;
        this.lam = param.lam;
        this.lz = param.lz;
        this.gain = param.gain;
        
        return param;
	}
	

	public double[] getRefProb() {
		return refProb;
	}

	public void setRefProb(double[] refProb) {
		this.refProb = refProb;
	}

	public double getLowBoundResp() {
		return lowBoundResp;
	}

	public void setLowBoundResp(double lowBoundResp) {
		this.lowBoundResp = lowBoundResp;
	}

	public double getUpBoundResp() {
		return upBoundResp;
	}

	public void setUpBoundResp(double upBoundResp) {
		this.upBoundResp = upBoundResp;
	}


	public double getLamLowBound() {
		return lamLowBound;
	}

	public void setLamLowBound(double lamLowBound) {
		this.lamLowBound = lamLowBound;
	}

	public double getLamUpBound() {
		return lamUpBound;
	}

	public void setLamUpBound(double lamUpBound) {
		this.lamUpBound = lamUpBound;
	}

	public int getLamIntervals() {
		return lamIntervals;
	}

	public void setLamIntervals(int lamIntervals) {
		this.lamIntervals = lamIntervals;
	}

	public int getProbIntervals() {
		return probIntervals;
	}

	public void setProbIntervals(int probIntervals) {
		this.probIntervals = probIntervals;
	}

	public ArrayList<FeatureMap> getRefData() {
		return refData;
	}

	/**
	 * Base reading and writing do nothing; obj2String returns null unless overridden.
	 */
	public void load(String line) {
		
	}

	public String obj2String() {
		return null;
	}

	public int getFeatureType() {
		return featureType;
	}

	public void setFeatureType(int featureType) {
		this.featureType = featureType;
	}
}
