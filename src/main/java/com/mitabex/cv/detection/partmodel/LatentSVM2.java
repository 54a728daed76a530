/*
 * Trains a part-based detector: a root filter, one appearance filter and four deformation weights
 * per part, and a bias, all held in objModel and changed in place. main loads the part metadata,
 * the negative feature maps and the positive samples, then calls initialize, then train.
 * initialize sets each part's expected offset from the positives and draws random negative
 * windows. train repeats three steps: batch hinge-loss gradient descent, dropping negatives that
 * score well below the margin, and mining new hard windows from the negative maps. Positives are
 * scored at their stored part placement. Negatives get a fresh best placement from placeObjParts,
 * which writes it back into the sample.
 */
package com.mitabex.cv.detection.partmodel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class LatentSVM2 {
	
	/**
	 * Scales each sample's hinge term in both updateWeights methods.
	 */
	public final double C = 0.1;
	
	/**
	 * Recomputed on each single-sample update as the number of positives plus negatives in use. It
	 * multiplies that update's step size.
	 */
	int totalSamples=0;
	
	/**
	 * Stays null with the no-arg constructor, so every training method needs one of the metadata
	 * constructors.
	 */
	ObjectModel objModel = null;
	
	ModelMetaData meta = null;
	
	public LatentSVM2(){
	}
	
	/**
	 * Runs the detector over the whole map, then checks every 6th row and column. Each point whose
	 * signed score misses the margin becomes a 78-cell window centred on it, counting both ends.
	 * With delta -0.2 on a negative map (label -1), a score of -0.5 gives 0.5 < 0.8, so the point
	 * qualifies. Windows that would cross the map edge are skipped. Every window is added as a
	 * negative, whatever label the map carries.
	 */
	public ArrayList<TrainSample> findHardDetWindows(FeatureMapExt feaMap,double delta){
		ArrayList<TrainSample> windows = new ArrayList<TrainSample>();
		Detector detector = new Detector(this.objModel);
		detector.score(feaMap);
		
		double label = feaMap.isPositive?1:-1;
		
		for(int i=0;i<feaMap.getFeaMapRows();i+=6){
			for(int j=0;j<feaMap.getFeaMapCols();j+=6){
					// Multiplying by the label turns this into a margin test. A positive map's
					// point qualifies when its score is below 1+delta; a negative map's point
					// qualifies when its score is above -(1+delta).
					if(feaMap.mapScore[i][j]*label<1+delta){
						int top = i-37;
						int bottom = top+77;
						int left = j-37;
						int right = left+77;
						
						if(top>=0&&bottom<feaMap.getFeaMapRows()&&left>=0&&right<feaMap.getFeaMapCols()){
							TrainSample window = new TrainSample(feaMap, top, bottom, left, right, meta);
							window.isPositive = false;
							// The anchor is 37 because top = i-37 and left = j-37, which puts the
							// scanned point at (37,37) inside the window.
							window.anchorXInWin = 37;
							window.anchorYInWin = 37;
							windows.add(window);
						}

					}
			}
		}
		
		System.out.printf("\none fea map generates %d samples",windows.size());
		return windows;	
		
	}
	
	/**
	 * Builds a fresh model from the metadata. Both map lists start empty through their field
	 * initializers.
	 */
	public LatentSVM2(ModelMetaData meta){
		this.objModel = new ObjectModel(meta);
		this.meta = meta;
	}
	/**
	 * Keeps the caller's list objects themselves, so later changes to them are seen here.
	 */
	public LatentSVM2(ModelMetaData meta, ArrayList<FeatureMapExt> posMaps,ArrayList<FeatureMapExt> negMaps){
		this.objModel = new ObjectModel(meta);
		this.meta = meta;
		posMapsForLearning = posMaps;
		negMapsForLearning = negMaps;
	}
	/**
	 * Loops over fea1's length, so fea2 must be at least that long or an
	 * ArrayIndexOutOfBoundsException is thrown.
	 */
	public double innerProd(double[] fea1,double[] fea2){
		double sum = 0;
		for(int i=0;i<fea1.length;i++){
			sum+=fea1[i]*fea2[i];
		}
		return sum;
	}
	/**
	 * Sets each part's expected offset from the window anchor as a sum over positives of
	 * 4*(partLoc - anchor), divided by the number of positive maps. Example: best x 50 and anchor
	 * 38 give 48 for that sample. The (int) cast truncates toward zero, so a mean of -12.7 is
	 * stored as -12.
	 */
	private void initPartLoc(){
		double[] partSumX = new double[this.objModel.partNum];
		double[] partSumY = new double[this.objModel.partNum];
		
		for(TrainSample sample:this.positivesInUse)
			{
			for(int i=0;i<objModel.partNum;i++){
				partSumX[i]+=(sample.bestPartLocXInWin[i]*4-sample.anchorXInWin*4);
				partSumY[i]+=(sample.bestPartLocYInWin[i]*4-sample.anchorYInWin*4);
			}
			}
		for(int i=0;i<objModel.partNum;i++){
			partSumX[i]/=this.posMapsForLearning.size();
			partSumY[i]/=this.posMapsForLearning.size();
			this.objModel.getPart(i).toAnchorXInImg = (int)partSumX[i];
			this.objModel.getPart(i).toAnchorYInImg = (int)partSumY[i];
			System.out.printf("\nto anchor x:%.4f, to anchor y:%.4f",partSumX[i],partSumY[i]);
		}
	}
	/**
	 * Indices follow placePart's deformation vector. Zero linear weights and 0.01 quadratic
	 * weights give a mild penalty that grows with the squared distance from the expected spot.
	 * 0.01 is also the floor that both updates enforce.
	 */
	public void initDeformFilter(){
		for(int i=0;i<objModel.partNum;i++){
			Part part = objModel.getPart(i);
			part.deformFilter[0] = 0;
			part.deformFilter[1] = 0;
			part.deformFilter[2] = 0.01;
			part.deformFilter[3] = 0.01;
			
		}
	}
	
	/**
	 * Averages the first 12312 entries of each positive's root feature, so each root feature must
	 * have at least that many.
	 */
	public void initRootFilter(){
		double[] rootFilterSum = new double[12312];
		for(TrainSample sample:this.positivesInUse){
			double[] rootFilter = sample.getRootFeature();
			if(rootFilter==null){
				System.out.printf("");
			}
			for(int i=0;i<rootFilterSum.length;i++){
				rootFilterSum[i]+=rootFilter[i];
			}
		}
		for(int i=0;i<rootFilterSum.length;i++){
			rootFilterSum[i] /= this.posMapsForLearning.size();
		}
		this.objModel.rootFilter = rootFilterSum;

	}
	
	/**
	 * For each part, averages the appearance features of positives whose part box lies strictly
	 * inside the window. If no positive qualifies, count stays 0 and every filter entry becomes
	 * 0.0/0 = NaN.
	 */
	public void initPartFilter() throws IOException{
		for(int i=0;i<objModel.partNum;i++){
			Part part = objModel.getPart(i);
			// The box size comes from the four cell extents, times the orientation bins per cell.
			// Example: 3+3 rows, 3+3 columns and 31 bins give 6*6*31 = 1116 values.
			int feaDim = (part.topCells + part.bottomCells)*(part.leftCells+part.rightCells)*ObjectModel.CELL_HOG_ORIS ;
			double[] filter = new double[feaDim];
			int count = 0;
			for(TrainSample detWindow:this.positivesInUse){
				
				int xInMap = detWindow.bestPartLocXInWin[i];
				int yInMap = detWindow.bestPartLocYInWin[i];
				
				int topInMap = yInMap - part.topCells;
				int leftInMap = xInMap - part.leftCells;
				int bottomInMap = yInMap+part.bottomCells-1;
				int rightInMap = xInMap+part.rightCells-1;
				
				int index = 0;
				// The strict comparisons also reject boxes that touch the first or last row or
				// column.
				if(topInMap>0&&bottomInMap<detWindow.getFeaMapRows()-1&&leftInMap>0&&rightInMap<detWindow.getFeaMapCols()-1){
					count++;
					double[] partFea = detWindow.getPartFeature(part);
					
					for(index=0;index<partFea.length;index++){
						filter[index]+=partFea[index];
					}
				}
				
			}
			for(int j=0;j<filter.length;j++){
				filter[j]/=count;
			}
			part.feaFilter = filter;
		}
	}
	/**
	 * Whole negative maps. They supply both the random windows and the hard windows.
	 */
	ArrayList<FeatureMapExt> negMapsForLearning = new ArrayList<FeatureMapExt>();
	
	ArrayList<FeatureMapExt> posMapsForLearning = new ArrayList<FeatureMapExt>();
	
	/**
	 * The live training pools. Positives are fixed after loading; negatives grow from random draws
	 * and hard mining, and shrink in removeEasyNegs.
	 */
	ArrayList<TrainSample> positivesInUse = new ArrayList<TrainSample>();
	ArrayList<TrainSample> negativesInUse = new ArrayList<TrainSample>();
	/**
	 * Turns each of the first posNum negative maps into a single window covering the whole map,
	 * with its anchor at the centre. There must be at least posNum negative maps.
	 */
	public void initTrainingSet2(int posNum,int negNum){
		for(int i=0;i<posNum;i++){
			FeatureMapExt feaMap = this.negMapsForLearning.get(i);
			TrainSample negSample = new TrainSample(feaMap,0,feaMap.getFeaMapRows()-1,0,feaMap.getFeaMapCols()-1,this.meta);
			negSample.isPositive = false;
			negSample.anchorXInWin = feaMap.getFeaMapCols()/2;
			negSample.anchorYInWin = feaMap.getFeaMapRows()/2;
			this.negativesInUse.add(negSample);
		}
	}
	/**
	 * Rejection sampling: it draws a random map and corner until negNum windows fit. A window fits
	 * only if top+77 < rows-1, and likewise for columns, so at least one negative map must have 79
	 * or more rows and columns. Otherwise no draw is ever accepted and the loop does not end.
	 */
	public void initTrainingSet(int posNum,int negNum){
		
		int count=0;
		
		while(count<negNum){
			
			int ind = (int)(Math.random()*this.negMapsForLearning.size());
			FeatureMapExt feaMap = this.negMapsForLearning.get(ind);
			int top = (int)(Math.random()*feaMap.getFeaMapRows());
			int left = (int)(Math.random()*feaMap.getFeaMapCols());
			// random 77x77 cell window inside the negative map
			int bottom = top+77;
			int right = left+77;
			
			if(bottom<feaMap.getFeaMapRows()-1&&right<feaMap.getFeaMapCols()-1)
			{
				TrainSample negSample = new TrainSample(feaMap,top,bottom,left,right,this.meta);
				negSample.isPositive = false;
				// This anchor is 38, while mined windows use 37.
				negSample.anchorXInWin = 38;
				negSample.anchorYInWin = 38;
				this.negativesInUse.add(negSample);
				count++;
			}
			
		}
		
	}
	/**
	 * initPartLoc must come first, because it reads the part locations stored in the loaded
	 * positives. The visual model is then saved under the index 6666.
	 */
	private void initialize() throws IOException{
		this.initPartLoc();
		this.initDeformFilter();
		
		this.initTrainingSet(100,100);

		FeaVisualizer feaVisualizer = new FeaVisualizer();
		feaVisualizer.loadBasis("/Users/devuser/temp/hogMap2");
		FeaVisualizer.saveVisualModel("/Users/devuser/Documents/temp/", feaVisualizer, 6666,this.objModel);
	}
	
	/**
	 * Refreshes the stored best part locations of every positive. The returned scores are
	 * discarded.
	 */
	public void placePositives(){
		for(TrainSample detWindow:this.positivesInUse){
			placeObjParts(detWindow);
		}
	}
	/**
	 * Scores a sample without searching for part positions: part appearance plus deformation
	 * terms, the root term and the bias. Training uses this for positives so their latent
	 * placement stays fixed during an update.
	 */
	public double partFixedScore(TrainSample detWIndow){
		double sum = 0;
		for(int i=0;i<objModel.partNum;i++){
			Part part = objModel.getPart(i);
			double[] fea = detWIndow.getPartFeature(part);
			double[] filter = part.feaFilter;
			sum+=innerProd(fea,filter);
			double[] deform = detWIndow.getDeform(part);
			double[] deformFilter = part.deformFilter;
			sum+=innerProd(deform,deformFilter);
		}
		sum+=innerProd(detWIndow.getRootFeature(),this.objModel.rootFilter);
		sum+=objModel.bias;
		return sum;
	}
	/**
	 * Searches each part's best position through placePart, which stores that position in the
	 * sample. It then adds the root score and the bias.
	 */
	public double placeObjParts(TrainSample detWindow){
		
		double sum = 0;
		for(int i=0;i<objModel.partNum;i++){
			Part part = objModel.getPart(i);
			double score = placePart(part,detWindow);
			sum+=score;
		}
		
		double score3 = innerProd(this.objModel.rootFilter , detWindow.getRootFeature() );		
		sum+=score3;
		sum+=this.objModel.bias;
		
		return sum;
	}
	/**
	 * Expected part x in the same 4x units that initPartLoc uses. Example: anchor 38 and offset 48
	 * give 48+152 = 200.
	 */
	int getExInImage(ObjectModel objModel,int partID,TrainSample detWindow){
		return objModel.getPart(partID).toAnchorXInImg+detWindow.anchorXInWin*4;
	}
	int getEyInImage(ObjectModel objModel,int partID,TrainSample detWindow){
		return objModel.getPart(partID).toAnchorYInImg+detWindow.anchorYInWin*4;
	}
	
	/**
	 * Limits part centres so the part box stays inside the window. Example: 78 rows and 3 bottom
	 * cells give a lowest centre row of 74.
	 */
	PartMovingBoundary getMovingBoundary(Part part,TrainSample detWindow){
		PartMovingBoundary bound = new PartMovingBoundary();
		bound.topInMap = part.topCells;
		bound.bottomInMap = detWindow.getFeaMapRows() - part.bottomCells-1;
		bound.rightInMap = detWindow.getFeaMapCols() - part.rightCells-1;
		bound.leftInMap = part.leftCells;
		return bound;
	}
	/**
	 * Exhaustive search: every allowed centre is scored as the appearance response plus the
	 * deformation score, and the maximum is kept.
	 */
	public double placePart(Part part,TrainSample detWindow){
		
		if(detWindow.isPositive==false)
		{
			System.out.print("");
		}
		int ex = getExInImage(this.objModel,part.partID,detWindow);
		int ey = getEyInImage(this.objModel,part.partID,detWindow);
		// Acts as minus infinity. If the bounds are empty, the stored location stays at the
		// bound's top-left corner and this value is returned.
		double maxScore = -16777215.0;
		
		int bestXInMap = 0;
		int bestYInMap = 0;
		
		PartMovingBoundary bound = getMovingBoundary(part,detWindow);
		
		bestXInMap = bound.leftInMap;
		bestYInMap = bound.topInMap;
		
		double score1=0;
		double score2=0;
		double score3=0;
		double bestDeformScore=0;
		for(int i=bound.topInMap;i<=bound.bottomInMap;i++){
			
			System.out.printf("");
			
			for(int j=bound.leftInMap;j<=bound.rightInMap;j++){
				double[] hog = detWindow.getPartFeature(part,j,i);
				score1 = innerProd(hog,part.getFeaFilter());
				
				if(maxScore<10&&maxScore!=(-65535))
				{
					System.out.printf("");
				}
				// displacement from the anchor (dx, dy, -dx^2, -dy^2)
				double[] deform = new double[4];
				
				// The whole expression uses int arithmetic, so the division truncates before the
				// value becomes a double. Example: j=52 and ex=200 give (208-200)*-1/4 = -2, while
				// an offset of 6 gives -6/4 = -1.
				deform[0] = (j*4-ex)*(-1)/4;
				deform[1] = (i*4-ey)*(-1)/4;
				deform[2] = deform[0]*deform[0]*(-1);
				deform[3] = deform[1]*deform[1]*(-1);

				
				if(deform[0]>10)
				{
					System.out.printf("");
				}
				
				score2 = innerProd(deform,part.deformFilter);
				
				double score = score1+score2;
				// The strict comparison keeps the first maximum in row-major order when scores
				// tie.
				if(maxScore<score){
					maxScore=score;
					bestDeformScore = score2;
					bestXInMap = j;
					bestYInMap = i;
				}
			}

			
		}
		detWindow.storeBestPartLocInMap(part.partID, bestXInMap, bestYInMap);
		
		return maxScore;
	}
	/**
	 * With delta -0.2 the cutoff is -0.8, so a negative scoring -0.9 is removed. Removing through
	 * the iterator avoids a ConcurrentModificationException. Kept samples also get their part
	 * placement refreshed.
	 */
	public void removeEasyNegs(double delta){
		Iterator<TrainSample>iter = this.negativesInUse.iterator();
		int count=0;
		while(iter.hasNext()){
			TrainSample sample = iter.next();
			double s = placeObjParts(sample);
			if(s<-1*(1+delta)){
				iter.remove();
				count++;
			}
		}
		System.out.printf("\n%d easy samples removed!",count);
	}
	/**
	 * Picks uniformly from positives and negatives together. Example: with 10 positives and 20
	 * negatives, rand 0.5 gives pos 15, which skips 5 negatives and returns the 6th. If both lists
	 * are empty, iterNeg.next() throws NoSuchElementException.
	 */
	public TrainSample selectOneExample(){
		double posSize = this.positivesInUse.size();
		double negSize = this.negativesInUse.size();
		double total = posSize+negSize;
		double rand = Math.random();
		
		int pos = (int)(rand*total);
		Iterator<TrainSample>iterPos = this.positivesInUse.iterator();
		Iterator<TrainSample>iterNeg = this.negativesInUse.iterator();
		if(pos>=posSize){
			for(int i=0;i<pos-posSize;i++)
				iterNeg.next();
			return iterNeg.next();		
		}else{
			for(int i=0;i<pos;i++)
				iterPos.next();
			return iterPos.next();
		}
	}
	/**
	 * Applies only the regularisation step, multiplying every weight by 1-rate, bias included.
	 */
	public void shrinkWeights(double rate){
		for(int i=0;i<this.objModel.rootFilter.length;i++){
			this.objModel.rootFilter[i] *= 1-rate;	
		}
		for(Part part:this.objModel.parts){
			for(int j=0;j<part.feaFilter.length;j++){
				part.feaFilter[j] *= 1-rate;
			}
			for(int j=0;j<part.deformFilter.length;j++){
				part.deformFilter[j] *= 1-rate;
			}
		}
		this.objModel.bias *= 1-rate;
	}
	/**
	 * Single-sample update: each weight becomes (1-rate)*w + rate*C*totalSamples*x*label/norm.
	 * Here norm is the length of the sample's full feature vector, with bias feature 1. Example:
	 * rate 0.01, 200 samples and norm 10 give a step of 0.02 per unit of feature. The quadratic
	 * deformation weights are then clamped to at least 0.01.
	 */
	public void updateWeights(double rate,int label, TrainSample sample){
		System.out.printf("\nupdate weights:%b,%s,label:%d",sample.isPositive, sample.feaMap.fileName,label);
		
		totalSamples = this.positivesInUse.size()+this.negativesInUse.size();
		double norm = 0;

		double[] rootFeature = sample.getRootFeature();
		for(int i=0;i<this.objModel.rootFilter.length;i++){
			norm += sample.getRootFeature()[i]*rootFeature[i]; 
		}

		for(Part part:this.objModel.parts){
			double[] partFea = sample.getPartFeature(part);
			for(int j=0;j<part.feaFilter.length;j++){
				norm+=partFea[j]*partFea[j];
			}
			double[] deform = sample.getDeform(part);
			for(int j=0;j<part.deformFilter.length;j++){
				norm+=deform[j]*deform[j];
			}
		}
		// the bias feature contributes 1 to the norm
		norm+=1;
		norm = Math.sqrt(norm);
		
		for(int i=0;i<this.objModel.rootFilter.length;i++){
			this.objModel.rootFilter[i] = (1.0-rate)*this.objModel.rootFilter[i]+rate*C*totalSamples*rootFeature[i]*label/norm;	
		}
		for(Part part:this.objModel.parts){
			/////loop through feaFilter
			double[] partFea = sample.getPartFeature(part);
			for(int j=0;j<part.feaFilter.length;j++){
				part.feaFilter[j] = (1.0-rate)*part.feaFilter[j]+rate*C*totalSamples*partFea[j]*label/norm;
			}
			double[] deform = sample.getDeform(part);
			/////loop through deforFilter
			double temp = C*totalSamples*rate/norm;
			System.out.printf("\ndeform update:dx:%.4f dy:%.4f,%.4f,%.4f, defom filter:%.4f,%.4f,%.4f,%.4f,%.4f,%.4f,%b",
					deform[0]*temp,
					deform[1]*temp,
					deform[2]*temp,
					deform[3]*temp,
					part.deformFilter[0],
					part.deformFilter[1],
					part.deformFilter[2],
					part.deformFilter[3],
					deform[0],
					deform[1],sample.isPositive
							
			);
			for(int j=0;j<part.deformFilter.length;j++){
				part.deformFilter[j] = (1.0-rate)*part.deformFilter[j]+rate*C*totalSamples*deform[j]*label/norm;
				
				if(j==2||j==3){
					//avoid A from being negative
					part.deformFilter[j]=Math.max(0.01, part.deformFilter[j]);
				}
			}
		}
		this.objModel.bias=(1-rate)*this.objModel.bias + rate*C*totalSamples*label/norm;
	}
	public void printWeights(){
		////print root filter
		System.out.printf("\nroot fitler:");
		for(int i=0;i<this.objModel.rootFilter.length;i++){
			System.out.printf("%.4f,", this.objModel.rootFilter[i]);
		}
		for(int i=0;i<this.objModel.partNum;i++){
			System.out.printf("\npart%d filter:",i);
			Part part = this.objModel.getPart(i);
			for(int j=0;j<part.getFeaFilter().length;j++){
				System.out.printf("%.4f,", part.getFeaFilter()[j]);
			}
			System.out.printf("\ndeform fitler:");
			for(int j=0;j<part.deformFilter.length;j++){
				System.out.printf("%.4f,", part.deformFilter[j]);
			}
		}
	}
	/**
	 * Batch step on a hinge loss. The accumulators start as copies of the weights, which is the
	 * regularisation gradient. Each sample with label*score < 1 adds -C*label*x. All samples are
	 * scored before any weight changes. The root filter must have exactly 12312 entries for the
	 * copy and update loops to line up.
	 */
	public boolean updateWeights(ArrayList<TrainSample> samples,double rate,double th){
		
		double bias = objModel.bias;
		double[] rootFilter = new double[12312];
		double[][] partFilters = new double[this.objModel.partNum][];
		for(int i=0;i<this.objModel.partNum;i++){
			partFilters[i] = new double[this.objModel.getPart(i).feaFilter.length];
		}
		double[][] deformFilters = new double[this.objModel.partNum][4];
		
		for(int i=0;i<rootFilter.length;i++){
			rootFilter[i] = this.objModel.rootFilter[i];
		}
		
		for(Part part:this.objModel.parts)
		{
			for(int i=0;i<part.feaFilter.length;i++)
			{
				partFilters[part.partID][i] = part.feaFilter[i];
			}
			for(int i=0;i<4;i++)
			{
				
				deformFilters[part.partID][i] = part.deformFilter[i];
				
			}
		}
		
		for(TrainSample sample:samples){
			
			double score = 0;
			if(sample.isPositive){
				score = partFixedScore(sample);
			}else{
				score = placeObjParts(sample);
			}
			
			double label = sample.isPositive ? 1 : -1;
			// Example: a positive scoring 0.4 misses the margin, so -0.1 times its features is
			// added.
			double factor = -1*C*label;
			System.out.printf("\nscore:%.4f,pos:%b",score,sample.isPositive);
			//accumulate gradient
			if(label*score<1){
				double[] rootFea = sample.getRootFeature();
				for(int i=0;i<rootFilter.length;i++){
					rootFilter[i] += factor*rootFea[i];
				}
				for(Part part:this.objModel.parts){
					double[] partFea = sample.getPartFeature(part);
					for(int i=0;i<part.feaFilter.length;i++){
						partFilters[part.partID][i]+=factor*partFea[i];
					}
					double[] deform = sample.getDeform(part);
					for(int i=0;i<4;i++){
						deformFilters[part.partID][i]+=factor*deform[i];
					}
				}
				bias += factor*1;
			}
		}
		
		//calculate the gradient magnitude
		double norm = 0;
		
		norm +=MathUtility.innerProd(rootFilter, rootFilter);
		
		for(int i=0;i<this.objModel.partNum;i++){
			
			norm += MathUtility.innerProd(partFilters[i], partFilters[i]);
			norm += MathUtility.innerProd(deformFilters[i], deformFilters[i]);
			
		}
		
		norm += bias*bias;
		
		norm = Math.sqrt(norm);
		
		
		// A gradient shorter than th means convergence. The method returns false with the model
		// unchanged.
		if(norm<th){
			return false;
		}
			
		
		System.out.printf("\ngradient magnitude is:%.4f", norm);
		//update the weights
		////update root filter
		for(int i=0;i<this.objModel.rootFilter.length;i++){
			// Dividing by norm makes the whole step length equal to rate, however large the
			// gradient.
			this.objModel.rootFilter[i] -= rate*rootFilter[i]/norm;
		}
		
		////update parts
		for(Part part:this.objModel.parts){
			/////update part's fea filter
			for(int i=0;i<part.feaFilter.length;i++){
				part.feaFilter[i] -= rate*partFilters[part.partID][i]/norm;
			}
			////update deform filter
			for(int i=0;i<4;i++){
				part.deformFilter[i] -= rate*deformFilters[part.partID][i]/norm;
				
			}
				part.deformFilter[2] = Math.max(0.01, part.deformFilter[2]);
				part.deformFilter[3] = Math.max(0.01, part.deformFilter[3]);
		}
		
		objModel.bias -= rate*bias/norm;
		return true;
	}
	/**
	 * Takes a contiguous run from a random start in each pool, wrapping around. If a request is
	 * larger than its pool, samples repeat; if the pool is empty, the modulo throws
	 * ArithmeticException.
	 */
	ArrayList<TrainSample> selectSamples(int posNum,int negNum){
		
		ArrayList<TrainSample> samples = new ArrayList<TrainSample>();
		
		int posStart = (int)(Math.random()*this.positivesInUse.size());
		for(int i=0;i<posNum;i++){
			int index = (i+posStart)%positivesInUse.size();
			samples.add(this.positivesInUse.get(index));
		}
		
		int negStart = (int)(Math.random()*this.negativesInUse.size());
		for(int i=0;i<negNum;i++){
			int index = (i+negStart)%negativesInUse.size();
			samples.add(this.negativesInUse.get(index));
		}
		
		return samples;
		
	}
	/**
	 * Runs at most 2999 steps on 4 positives and 8 negatives each. It stops early once the
	 * gradient norm falls below 2.
	 */
	public void batchGradientDescent(){
		int stopGradient = 2;
		for(int i=1;i<3000;i++){
			ArrayList<TrainSample> samples = selectSamples(4,8);
			boolean updated = this.updateWeights(samples,0.01, stopGradient);
			if(updated==false)
				break;
		}
	}
	/**
	 * Stochastic variant. A sample that meets the margin only shrinks the weights; otherwise it
	 * pulls them toward its features. Scores with absolute value below 5 use the smaller rate,
	 * 0.001.
	 */
	public void gradientDescent(){
		for(int i=1;i<1000;i++){
			System.out.printf("\niter:%d",i);
			TrainSample detWindow = this.selectOneExample();
			int factor=1;
			double score = 0;
			if(detWindow.isPositive==false){
				factor=-1;
				score = placeObjParts(detWindow);
			}else{
				
				score = partFixedScore(detWindow);
			}
			System.out.printf("\nscore:%.4f,%s", score,detWindow.isPositive?"pos":"neg");
			double rate = 0.01;
			
			if(Math.abs(score)<5)
				{
				rate = 0.001;
				}
			if(factor*score>=1){
				//shrink the weights
				shrinkWeights(rate);
						
			}else{
				//update part's filters(including the part's weights and deforming weights), update root filter, update bias term
				updateWeights(rate,detWindow.isPositive?1:-1,detWindow);
			}
		}
	}
	
	/**
	 * Visits the negative maps cyclically from a random start. The check comes after each map's
	 * windows are added, so the pool can exceed max by one map's yield.
	 */
	public void updateHardNegs(double delta, int max){
		
		int start = (int)(Math.random()*this.negMapsForLearning.size());
		
		for(int i=0;i<this.negMapsForLearning.size();i++){
			int index = (i+start)%this.negMapsForLearning.size();
			FeatureMapExt feaMap = this.negMapsForLearning.get(index);
			ArrayList<TrainSample> windows = findHardDetWindows(feaMap,delta);
			this.negativesInUse.addAll(windows);
			if(this.negativesInUse.size()>max)
				{
				break;
				}
			
		}
		
		System.out.printf("\n%d hard examples added",negativesInUse.size());
	}
	
	/**
	 * Each inner round is descend, prune negatives scoring below -0.8, then mine windows scoring
	 * above -0.8. Rounds end early if no negatives remain. The visualisation index is i*iters+j,
	 * so train(1,20) saves indices 0 to 19.
	 */
	public void train(int iters, int innerIters) throws IOException{
		
		for(int i=0;i<iters;i++){
			for(int j=0;j<innerIters;j++){
				//use gradient descent to find a new local minimum
				this.batchGradientDescent();
				//remove easy negatives
				this.removeEasyNegs(-0.2);
				//select hard negative examples from the negative feature maps
				this.updateHardNegs(-0.2, 300);
				FeaVisualizer feaVisualizer = new FeaVisualizer();
				feaVisualizer.loadBasis("/Users/devuser/temp/hogMap2");
				FeaVisualizer.saveVisualModel("/Users/devuser/Documents/temp/", feaVisualizer, i*iters+j,this.objModel);
				if(negativesInUse.size()==0)
					break;
			}
			System.out.println("-----------");
			for(TrainSample feaMap:this.positivesInUse){
				double score = this.partFixedScore(feaMap);
				System.out.printf("\npos:%.4f",score);
			}
			for(TrainSample feaMap:this.negativesInUse){
				double score = this.placeObjParts(feaMap);
				System.out.printf("\nneg:%.4f",score);
			}
			
		}
		
	}
	
	/**
	 * The order matters: the negative maps and the positives must be in place before initialize,
	 * and the model is saved only after training.
	 */
	public static void main(String args[]) throws IOException{
		
		
		ModelMetaData meta = new ModelMetaData();
		meta.loadPartConfig("/Users/devuser/Documents/images/trainning/partcfg.txt");
		
		ArrayList<FeatureMapExt> negMaps = TrainingDB.loadNegFeaMaps("/Users/devuser/Documents/images/trainning/negs", 380);
		
		LatentSVM2 lsvm = new LatentSVM2(meta);
		lsvm.negMapsForLearning = negMaps;
		TrainingDB.loadPosSamples("/Users/devuser/Documents/images/trainning/images100",
				"/Users/devuser/Documents/images/trainning/label3.txt",
				"/Users/devuser/Documents/images/trainning/partcfg.txt",
				lsvm.posMapsForLearning,
				lsvm.positivesInUse
				);
		
		lsvm.initialize();
		
		lsvm.train(1, 20);

		
		for(int i=0;i<lsvm.objModel.partNum;i++){
			System.out.printf("\nx:%d, y:%d,top:%d,bottom:%d,left:%d,right:%d",
					lsvm.objModel.getPart(i).toAnchorXInImg,
					lsvm.objModel.getPart(i).toAnchorYInImg,
					lsvm.objModel.getPart(i).topCells,
					lsvm.objModel.getPart(i).bottomCells,
					lsvm.objModel.getPart(i).leftCells,
					lsvm.objModel.getPart(i).rightCells);
			
		}


		FileOutputStream output = new FileOutputStream(new File("/Users/devuser/Documents/temp/model-new-nonit.txt"));
		lsvm.objModel.saveModel(output);
		output.close();
		
		
	}

}
