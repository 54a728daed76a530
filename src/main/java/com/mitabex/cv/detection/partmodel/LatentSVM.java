/*
 * Trains a part-based object detector (a root filter, one appearance filter and four deformation
 * weights per part, plus a bias) by stochastic gradient steps over positive and negative HOG
 * feature maps. The three-argument constructor stores the two sample lists. `initialize` then
 * builds starting weights from the positives' labelled part locations and picks a working set of
 * examples. `train` repeats gradient descent, drops easy negatives, mines hard ones and re-places
 * the parts on positives. All steps read and write the shared `objModel` weights, the two working
 * sets and the best part locations stored inside each feature map.
 */
package com.mitabex.cv.detection.partmodel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public class LatentSVM {
	
	/**
	 * Regularization constant; `updateWeights` multiplies it by `totalSamples` to scale each step
	 * toward a hard example.
	 */
	public final double C = 0.1;
	
	/**
	 * Recomputed on every `updateWeights` call as the combined size of both working sets.
	 */
	int totalSamples = 0;
	ObjectModel objModel = null;
	ArrayList<FeatureMapExt> posMapsForLearning = null;
	ArrayList<FeatureMapExt> negMapsForLearning = null;	
	
	/**
	 * Working sets used by training; as sets they ignore a map added twice, and `selectOneExample`
	 * indexes them in iteration order.
	 */
	HashSet<FeatureMapExt> posMapsInUse = new HashSet<FeatureMapExt>();
	HashSet<FeatureMapExt> negMapsInUse = new HashSet<FeatureMapExt>();	

	
	/**
	 * Leaves `objModel` and both sample lists null, so only the three-argument constructor
	 * prepares an instance for `initialize` and `train`.
	 */
	public LatentSVM(){
		
	}
	
	
	public LatentSVM(ModelMetaData meta, ArrayList<FeatureMapExt> posMaps, ArrayList<FeatureMapExt> negMaps){
		objModel =  new ObjectModel(meta);
		posMapsForLearning = posMaps;
		negMapsForLearning = negMaps ;
	}
	
	/**
	 * Loops over `fea1`'s length, so `fea2` must be at least as long; for example [1,2]·[3,4] =
	 * 3+8 = 11.
	 */
	public static double innerProd(double[] fea1, double[] fea2){
		double sum = 0;
		for(int i = 0; i < fea1.length; i++){
			sum += fea1[i]*fea2[i];
		}
		return sum;
	}
	

	/**
	 * Sets each part's mean pixel offset from the object anchor, turning a labelled cell index
	 * into pixels by multiplying by `CELL_SIZE`. With a cell size of 8, cell 5 and anchor 30, the
	 * offset is 40-30 = 10. The int cast truncates toward zero, and the second loop only prints
	 * each positive's residual from that mean.
	 */
	private void initPartLoc(){
		double[] partSumX = new double[objModel.partNum];
		double[] partSumY = new double[objModel.partNum];
	
		for(FeatureMapExt feaMap : posMapsForLearning){
			for(int i = 0; i < objModel.partNum; i++){
				partSumX[i] += (double)(feaMap.bestPartLocXInFeaMap[i]*ObjectModel.CELL_SIZE - feaMap.anchorXInImg);
				partSumY[i] += (double)(feaMap.bestPartLocYInFeaMap[i]*ObjectModel.CELL_SIZE - feaMap.anchorYInImg);
	
			}
		}
		
		
		for(int i = 0 ; i < objModel.partNum; i++){
			partSumX[i] /=(double) posMapsForLearning.size();
			partSumY[i] /= (double)posMapsForLearning.size();
			objModel.getPart(i).toAnchorXInImg = (int)partSumX[i];
			objModel.getPart(i).toAnchorYInImg = (int)partSumY[i];
			System.out.printf("\nto anchor x:%.4f, to anchor y:%.4f", partSumX[i], partSumY[i]);
		}
		
		for(FeatureMapExt feaMap : posMapsForLearning){
			System.out.println(feaMap.fileName);
			for(int i = 0; i < objModel.partNum; i++){
				double x = (double)feaMap.bestPartLocXInFeaMap[i]*ObjectModel.CELL_SIZE - (feaMap.anchorXInImg + objModel.getPart(i).toAnchorXInImg );
				double y = (double)feaMap.bestPartLocYInFeaMap[i]*ObjectModel.CELL_SIZE - (feaMap.anchorYInImg + objModel.getPart(i).toAnchorYInImg );
				System.out.printf("\npart:%d dx:%.4f,dy:%.4f",i,x,y);
			}
		}
	}

	/**
	 * The quadratic features built in `placePart` are negative squares, so the positive weights of
	 * 0.01 make every displacement lower the score.
	 */
	public void initDeformFilter(){
		for(int i = 0; i < objModel.partNum; i++){
			Part part = objModel.getPart(i);
			
			// init dx
			part.deformFilter[0] = 0;
			// init dy
			part.deformFilter[1] = 0;
			// for small object, set dw as 0.01
			part.deformFilter[2] = 0.01;
			// for small object, set dh as 0.01
			part.deformFilter[3] = 0.01;
		}		
	}
	
	/**
	 * Element-wise mean of all positives' root features; each root feature must have at least
	 * `featureDim` entries.
	 */
	public void initRootFilter(){
		int featureDim = 12312;
		double[] rootFilterSum = new double[featureDim];
		//compute average root fitler 
		
		for(FeatureMapExt feaMap : posMapsForLearning){
			double[] rootFilter = feaMap.getRootFeature();
			for(int i = 0; i < rootFilterSum.length; i++){
				rootFilterSum[i] += rootFilter[i];
			}
		}
		
		for(int i = 0; i < rootFilterSum.length; i++){
			rootFilterSum[i] /= (double)posMapsForLearning.size();
		}
		objModel.rootFilter = rootFilterSum;
	}

	/**
	 * Averages the HOG window around each positive's labelled part cell into the part's starting
	 * filter. The window covers `topCells`+`bottomCells` rows and `leftCells`+`rightCells`
	 * columns, flattened row, then column, then orientation. If no positive passes the border
	 * test, every entry becomes 0/0.
	 */
	public void initPartFilter() throws IOException {
		for(int i = 0; i < objModel.partNum; i++){
			
			Part part = objModel.getPart(i);
			int feaDim = (part.topCells + part.bottomCells)*(part.leftCells + part.rightCells)*ObjectModel.CELL_HOG_ORIS;
			double[] filter = new double[feaDim];
			
			int count = 0;
			for(FeatureMapExt feaMap : posMapsForLearning){
				int xInMap = feaMap.bestPartLocXInFeaMap[i];
				int yInMap = feaMap.bestPartLocYInFeaMap[i];
				int topInMap = yInMap - part.topCells;
				int leftInMap = xInMap - part.leftCells;
				int bottomInMap = yInMap + part.bottomCells - 1;
				int rightInMap = xInMap + part.rightCells - 1;

				int index = 0;
				// Skips windows that touch the outer border. With `topCells`=2 and `yInMap`=3,
				// `topInMap`=1 passes; with `yInMap`=2 it is 0 and the sample is skipped.
				if(topInMap > 0 && bottomInMap < feaMap.getFeaMapRows() -1
						&& leftInMap > 0 && rightInMap < feaMap.getFeaMapCols() - 1){
					count++;
					for(int row = topInMap; row <= bottomInMap; row++){
						for(int col = leftInMap; col <= rightInMap; col++){
							for(int k = 0; k < ObjectModel.CELL_HOG_ORIS; k++){
								filter[index++] += feaMap.getFea(row, col)[k];
							}
						}
					}
				}
			}
			
			for(int j = 0; j < filter.length; j++){
				filter[j] /= (double)count;
			}
			part.feaFilter = filter;
		}
	}
	
	/**
	 * Takes the first `posNum` and `negNum` maps in list order, so the lists must hold at least
	 * that many.
	 */
	public void initTrainingSet(int posNum, int negNum){
		for(int i = 0; i < posNum; i++){
			posMapsInUse.add(posMapsForLearning.get(i));
		}
		for(int i = 0; i < negNum; i++){
			negMapsInUse.add(negMapsForLearning.get(i));
		}
	}
	
	private void initialize() throws IOException{
		// `initPartLoc` must come first because part scoring measures deformation from the anchor
		// offsets it sets; afterwards a visualization of the starting model is saved.
		initPartLoc();
		initRootFilter();
		initPartFilter();
		initDeformFilter();
		initTrainingSet(100,100);	
		
		FeaVisualizer feaVisualizer = new FeaVisualizer();
		feaVisualizer.loadBasis("/Users/user/temp/hogMap2");
		FeaVisualizer.saveVisualModel("/Users/user/Documents/temp/", feaVisualizer, 6666, objModel);
	}
	
	public int getExInImage(ObjectModel model, int partID,  FeatureMapExt feaMap){
		// Expected pixel position of the part: the learned offset added to this map's anchor.
		return model.getParts().get(partID).toAnchorXInImg + feaMap.anchorXInImg;
	}
	
	public int getEyInImage(ObjectModel model, int partID,  FeatureMapExt feaMap){
		return model.getParts().get(partID).toAnchorYInImg + feaMap.anchorYInImg;
	}

	PartMovingBoundary getMovingBoundary(Part part, FeatureMapExt feaMap){
		// Limits part centres so the whole window stays inside the map with a one-cell margin.
		// With 20 rows and `bottomCells`=3, the bottom is 16, so the window's last row is 16+3-1 =
		// 18, the same margin `initPartFilter` requires.
		PartMovingBoundary bound = new PartMovingBoundary();
		bound.topInMap = 1 + part.topCells;
		bound.leftInMap = 1 + part.leftCells;
		bound.bottomInMap = feaMap.getFeaMapRows() - 1 - part.bottomCells;
		bound.rightInMap = feaMap.getFeaMapCols() - 1- part.rightCells;	
		return bound;
	}
	
	public void placePositives(){
		// Recomputes the latent part locations of each working positive; the locations are stored
		// in the map and then used by `partFixedScore`.
		for(FeatureMapExt feaMap : posMapsInUse){
			placeObjParts(feaMap);
		}
	}
	
	// Precondition: all part-locaitons have been given
	public double partFixedScore(FeatureMapExt feaMap){
		// Scores using the part locations already stored in the map rather than searching.
		// Positives are scored this way in `gradientDescent` and `canStop`.
		double sum = 0;
		for(int i = 0; i < objModel.partNum; i++){
			Part part = objModel.getPart(i);
			double[] fea = feaMap.getPartFeature(part);
			double[] filter = part.feaFilter;
			sum += innerProd(fea, filter);
			
			// deformation cost
			double[] deform = feaMap.getDeform(part);
			double[] deformFilter = part.deformFilter;
			sum += innerProd(deform, deformFilter);
		}
		
		// root filter score
		sum += innerProd(feaMap.getRootFeature(), this.objModel.rootFilter);
		
		// bias
		sum += this.objModel.bias;
		return sum;
	}
	
	public double placeObjParts(FeatureMapExt feaMap){
		// Each part is placed on its own because its score depends only on its filter and its
		// displacement. The total adds the root response and the bias, and overwrites both the
		// map's `bestScore` and its stored part locations.
		System.out.printf("%s", feaMap.fileName);
		double sum = 0;
		for(int i = 0; i < objModel.partNum; i++){
			Part part = objModel.getPart(i);
			sum += placePart(part, feaMap);
		}
		
		// root filter score
		double score3 = innerProd(objModel.rootFilter, feaMap.getRootFeature());
		sum += score3;
		sum += objModel.bias;
		feaMap.bestScore = sum;
		return sum;
	}
		

	public double placePart(Part part, FeatureMapExt feaMap){
		if(feaMap.isPositive == false){
			System.out.print("");
		}
		int ex = getExInImage(objModel, part.partID, feaMap);
		int ey = getEyInImage(objModel, part.partID, feaMap);
		
		double maxScore = -0xffffff*1.0;
		int bestXInMap = 0;
		int bestYInMap = 0;
		PartMovingBoundary bound = this.getMovingBoundary(part, feaMap);
		// Defaults to the boundary's top-left cell, which is kept if the boundary is empty and the
		// scan never runs.
		bestXInMap = bound.leftInMap;
		bestYInMap = bound.topInMap;
		double score1 = 0;
		double score2 = 0;
		double score3 = 0;
		double bestDeformScore = 0;
		for(int i = bound.topInMap; i <= bound.bottomInMap;  i++){
			System.out.printf("");
			for(int j = bound.leftInMap; j <= bound.rightInMap; j++){
				double[] hog = feaMap.getPartFeature(part, j, i);
				score1 = innerProd(hog,part.getFeaFilter());
				
				if(maxScore < 10 && maxScore !=(-0xffff*1.0)){
					System.out.printf("");
				}
				
				//deform cost
				double[] deform = new double[ObjectModel.PART_DEFORM_DIMS];
				// Displacement from the expected position in pixels, negated and divided by 10,
				// with the quadratic terms as negative squares. With a cell size of 8, j=10 and
				// ex=70: (80-70)·(-1)/10 = -1, and `deform[2]` is -1.
				deform[0] = (j*ObjectModel.CELL_SIZE-ex)*(-1)/10.0;
				deform[1] = (i*ObjectModel.CELL_SIZE-ey)*(-1)/10.0;
				deform[2] = deform[0]*deform[0]*(-1);
				deform[3] = deform[1]*deform[1]*(-1);
				
				if(deform[0] > 10){
					System.out.printf("");
				}
				
				score2 = innerProd(deform, part.deformFilter);
				double score = score1 + score2;
				// Strict comparison keeps the first best cell in the row-major scan when scores
				// tie.
				if(maxScore<score) {
					maxScore = score;
					bestDeformScore = score2;
					bestXInMap = j;
					bestYInMap = i;
					if(bestXInMap>80 
							|| bestYInMap > 80){
						System.out.println();
					}
				}
			}
		}
	
		// root filter score
		score3 = innerProd( objModel.rootFilter, feaMap.getRootFeature());
		
		// Records the winning cell so that later `partFixedScore`, `getDeform` and
		// `getPartFeature` calls use it.
		feaMap.storeBestPartLocInMap(part.partID, bestXInMap, bestYInMap);
		return maxScore;
	}

	
	public void removeEasyNegs(double delta){
		// Removing through the iterator lets the set shrink while it is being traversed. With
		// delta 0.01, any negative scoring below -1.01 is dropped.
		Iterator<FeatureMapExt> iter = negMapsInUse.iterator();
		int count = 0;
		while(iter.hasNext()){
			FeatureMapExt feaMap = iter.next();
			double s = this.placeObjParts(feaMap);
			if(s<-1.0*(1.0+delta)){
				iter.remove();
				count++;
			}
		}
		System.out.printf("\n%d easy samples removed!" , count);
	}
	
	
	public FeatureMapExt selectOneExample(){
		// Picks uniformly from the union of both sets; positions past `posSize` index into the
		// negatives. With 3 positives, 2 negatives and rand 0.7, `pos` = 3, so the first negative
		// is returned.
		double posSize = posMapsInUse.size();
		double negSize = negMapsInUse.size();
		double total = posSize+negSize;
		double rand = Math.random();
		int pos = (int)(rand*total);
		Iterator<FeatureMapExt> iterPos = this.posMapsInUse.iterator();
		Iterator<FeatureMapExt> iterNeg = this.negMapsInUse.iterator();
		if(pos>=posSize){
			for(int i=0; i < pos-posSize; i++){
				iterNeg.next();
			}
			return iterNeg.next();
		}else{
			for(int i = 0; i < pos; i++){
				iterPos.next();
			}
			return iterPos.next();
		}
	}
	
	// shrink all weights by (1 - rate)
	public void shrinkWeights(double rate){
		// Applied when an example already meets the margin; the bias shrinks as well.
		for(int i = 0; i < objModel.rootFilter.length; i++){
			objModel.rootFilter[i] *= (1.0-rate);
		}
		for(Part part : objModel.parts){
			for(int j = 0; j< part.feaFilter.length; j++){
				part.feaFilter[j] *= (1.0-rate);
			}
			for(int j = 0; j < part.deformFilter.length; j++){
				part.deformFilter[j] *= (1.0-rate);
			}
		}
		
		objModel.bias *=(1.0-rate);
	}
	
	public void updateWeights(double rate, int label, FeatureMapExt feaMap){
		System.out.printf("\nupdate weights:%b,%s", feaMap.isPositive, feaMap.fileName);
		// The step for a hard example is w = (1-rate)·w + rate·C·N·label·x/‖x‖, where x
		// concatenates the root features, part features, deformation features and a constant 1 for
		// the bias. With rate 0.01, N=200 and ‖x‖=10, each feature is added with coefficient
		// 0.01·0.1·200/10 = 0.02.
		totalSamples = posMapsInUse.size() + negMapsInUse.size();
		double norm = 0;
		double[] rootFeature = feaMap.getRootFeature();;
		for(int i = 0; i < objModel.rootFilter.length; i++){
			 // Iterates over the root filter's length, so the map's root feature must be at least
			 // that long.
			 norm += feaMap.getRootFeature()[i] * rootFeature[i];
		}
		
		for(Part part : objModel.parts){
			double[] partFea = feaMap.getPartFeature(part);
			for(int j = 0; j< part.feaFilter.length; j++){
				norm += partFea[j]*partFea[j];
			}		
			double[] deform = feaMap.getDeform(part);
			for(int j = 0; j < part.deformFilter.length; j++){
				norm += deform[j]*deform[j];
			}
		}
		
		norm += 1; // for bias
		norm = Math.sqrt(norm);
		for(int i = 0; i < objModel.rootFilter.length; i++){
			objModel.rootFilter[i] = (1.0-rate)*objModel.rootFilter[i] + rate*C*totalSamples*rootFeature[i]*label/norm;
		}
		
		for(Part part : objModel.parts){
			double[] partFea = feaMap.getPartFeature(part);
			for(int j = 0; j< part.feaFilter.length; j++){
				part.feaFilter[j] = (1.0-rate)*part.feaFilter[j] + rate*C*totalSamples*partFea[j]*label/norm;
			}		
			double[] deform = feaMap.getDeform(part);
			double temp = C*totalSamples*rate/norm;
			System.out.printf("\ndeform update:dx:%.4f dy:%.4f,%.4f,%.4f, defom filter:%.4f,%.4f,%.4f,%.4f,%.4f,%.4f,%b",
					deform[0]*temp, deform[1]*temp, deform[2]*temp, deform[3]*temp,
					part.deformFilter[0], part.deformFilter[1],
					part.deformFilter[2], part.deformFilter[3],
					deform[0], deform[1],
					feaMap.isPositive);
			for(int j = 0; j < part.deformFilter.length; j++){
				part.deformFilter[j] = (1.0-rate)*part.deformFilter[j] + rate*C*totalSamples*deform[j]*label/norm;
				//for small object, dw or dh is positive
				if(j == 2 || j == 3){
					part.deformFilter[j] = Math.max(0.01, part.deformFilter[j]);
				}
			}
		}
		objModel.bias = (1.0 - rate)*objModel.bias + rate*C*totalSamples*label/norm;
	}

	public void printWeights(){
		// Prints the root filter, then each part's appearance and deformation weights; the bias is
		// not printed.
		System.out.printf("\nroot fitler:");
		for(int i = 0; i < objModel.rootFilter.length; i++){
			System.out.printf("%.4f,", objModel.rootFilter[i]);
		}
		
		for(int i = 0; i < objModel.partNum; i++){
			System.out.printf("\npart%d filter:", i);
			Part part = objModel.getPart(i);
			for(int j = 0; j < part.getFeaFilter().length; j++){
				System.out.printf("%.4f,",part.getFeaFilter()[j]);
			}
			System.out.printf("\ndeform fitler:");
			for(int j = 0; j < part.deformFilter.length; j++){
				System.out.printf("%.4f,",part.deformFilter[j]);
			}
		}
		
	}
	
	public boolean canStop(int num, double error){
		// Draws `num` positives and `num` negatives at random, with replacement, from the full
		// lists. A positive is an error when its stored-placement score is below 1, and a negative
		// when its best-placement score is above -1. With `num`=50 and 8 errors, the rate is 8/100
		// = 0.08.
		double errorCount = 0;
		for(int i = 0; i < num; i++){
			int index = (int)(posMapsForLearning.size()* Math.random() );
			FeatureMapExt feaMap = posMapsForLearning.get(index);
			if(partFixedScore(feaMap) < 1){
				errorCount++;
			}
			index = (int)( negMapsForLearning.size()* Math.random() );
			feaMap = negMapsForLearning.get(index);
			if(placeObjParts(feaMap)> -1){
				errorCount++;
			}
		}
		if(errorCount / (num*2) <= error){
			return true;
		}
		return false;
		
	}
	
	public void gradientDescent(){
		// Runs 999 steps. Negatives get a fresh part search each step, while positives keep their
		// stored latent placement. The step size drops to 0.001 when |score| < 5.
		for(int i = 1; i< 1000; i++){
			System.out.printf( "\niter:%d", i);
			
			
			FeatureMapExt feaMap = selectOneExample();
			int factor = 1;
			double score = 0;
			if(feaMap.isPositive == false){
				factor = -1;
				score = placeObjParts(feaMap);
			}else{
				score = partFixedScore(feaMap);
			}
			System.out.printf("\nscore:%.4f,%s", score, feaMap.isPositive?"pos":"neg");
			double rate = 0.01;
			if(Math.abs(score) < 5){
				rate = 0.001;
			}
			
			//score will be used for both positives and negatives
			//if the example is easy, just shink weights
			if(factor*score >= 1 ){ 
				shrinkWeights(rate);	
			}
			
			//the example is hard, update weight
			else{
				//update the model according to the hard example
				updateWeights(rate, feaMap.isPositive? 1 : -1, feaMap);
			}
		}
	}
	
	
	public void updateHardNegs(double delta, int max){
		// Scans every negative and adds those scoring above -(1+delta). `count` also includes maps
		// already in the set, and the loop stops once the set exceeds `max`, so it can end with
		// `max`+1 maps.
		int count = 0;
		for(FeatureMapExt feaMap : negMapsForLearning){
			double s = this.placeObjParts(feaMap);
			if(s > -1*(1.0+delta)){
				count++;
				this.negMapsInUse.add(feaMap);
				if(negMapsInUse.size() > max){
					break;
				}
			}
		}
		System.out.printf("\n%d hard examples added" , count);
	}
	
	public void train(int iters,int innerIters) throws IOException{
		// Each inner step runs descent, then prunes and mines negatives, then saves a snapshot.
		// After the inner loop the positives' parts are re-placed and all scores are printed.
		for(int i = 0; i < iters; i++){
			for(int j = 0; j < innerIters; j++){
				this.gradientDescent();
				this.removeEasyNegs(0.01);
				this.updateHardNegs(0.01, 100);

				FeaVisualizer feaVisualizer = new FeaVisualizer();
				feaVisualizer.loadBasis("/Users/user/temp/hogMap2");
				FeaVisualizer.saveVisualModel("/Users/user/Documents/temp/", feaVisualizer, i*innerIters+j, objModel);
				
			}
			this.placePositives();
			System.out.println("-----------");
			for(FeatureMapExt feaMap : posMapsForLearning){
				double score = this.partFixedScore(feaMap);
				System.out.printf("\npos:%.4f", score);
				
			}
			for(FeatureMapExt feaMap : negMapsForLearning){
				double score = this.placeObjParts(feaMap);
				System.out.printf("\nneg:%.4f", score);
				
			}
		}
	}
	
	
	public static void main(String[] args) throws IOException{
		// Loads the part configuration, 100 negatives and the labelled positives. It then
		// initializes, runs one outer and one inner training iteration, prints each part's
		// geometry, and writes the model to a file.
		ModelMetaData meta = new ModelMetaData();
		meta.loadPartConfig("/Users/user/Documents/images/trainning/partcfg.txt");
		ArrayList<FeatureMapExt> negMaps = TrainingDB.loadNegFeaMaps("/Users/user/Documents/images/trainning/negsLarge",100);
		ArrayList<FeatureMapExt> posMaps = TrainingDB.loadPosFeaMaps("/Users/user/Documents/images/trainning/images100",
				"/Users/user/Documents/images/trainning/label3.txt", "/Users/user/Documents/images/trainning/partcfg.txt");
		LatentSVM lsvm = new LatentSVM(meta, posMaps, negMaps);
		lsvm.initialize();
		lsvm.train(1,1);
		for(int i = 0; i<lsvm.objModel.partNum;i++){
			System.out.printf("\nx:%d, y:%d,top:%d,bottom:%d,left:%d,right:%d", lsvm.objModel.getPart(i).toAnchorXInImg,
					lsvm.objModel.getPart(i).toAnchorYInImg, lsvm.objModel.getPart(i).topCells, 
					lsvm.objModel.getPart(i).bottomCells, lsvm.objModel.getPart(i).leftCells, 
					lsvm.objModel.getPart(i).rightCells);
		}
		FileOutputStream output = new FileOutputStream(new File("/Users/user/Documents/temp/model-new2.txt"));
		lsvm.objModel.saveModel(output);
		output.close();
	}
}
