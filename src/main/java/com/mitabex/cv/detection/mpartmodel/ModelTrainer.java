/*
 * Trains a tree-structured, multi-type deformable part model with a latent hinge-loss objective.
 * placeParts scores one sample bottom-up: scorePart recurses to the leaves, parents collect each
 * child's best deformed placement through a distance transform in scoreVote, and
 * deriveChildrenLocs walks back down the vote-trace arrays to fix every part's type and location.
 * updateWeights scores positives with their stored placement (partFixedScore) and negatives with
 * their best placement (placeParts), sums the hinge gradient and takes one step on the shared
 * model. train alternates batchGradientDescent with pruning easy negatives and mining hard ones
 * from negFeaMaps. objModel, positivesInUse, negativesInUse and negFeaMaps are shared fields that
 * must be set before train, as main does.
 */
package com.mitabex.cv.detection.mpartmodel;

import com.mitabex.cv.detection.partmodel.FeatureMapExt;
import com.mitabex.cv.detection.partmodel.MathUtility;
import com.mitabex.cv.detection.partmodel.PartMovingBoundary;
import com.mitabex.cv.detection.partmodel.TwoDimDT;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Holds the model and the mutable training pools; every scoring method writes its results into the
 * sample's own score and trace arrays rather than returning them.
 */
public class ModelTrainer 
{	
	//cache path
	String hogBasisPath = "/Users/devuser/temp/hogMap2";
	/**
	 * Output folder and save file for the per-iteration model visualization and the model written
	 * after each descent run in train.
	 */
	String visModelPath = "/Users/devuser/Documents/temp";
	String toSaveFileName = "/Users/devuser/Documents/temp/model-mpart-3.txt";
	
	//training samples
	ArrayList<MTrainSample> positivesInUse = null;
	/**
	 * Pools that change between descent runs: removeEasyNegs deletes from negativesInUse and
	 * updateHardNegs appends to it, while positives stay fixed.
	 */
	ArrayList<MTrainSample> negativesInUse = null;
		
	//all feature maps
	ArrayList<FeatureMapExt> posFeaMaps = null;
	/**
	 * Whole-image negative feature maps scanned by updateHardNegs for new hard windows.
	 */
	ArrayList<FeatureMapExt> negFeaMaps = null;	
	
	// part model
	MObjectModel objModel = null;	
	
	//the deformation scale
	double deformScale = 0.1;
	
	/**
	 * Sentinel score for cells where a part cannot be placed; scoreVote negates score maps, so
	 * these cells become huge costs the distance transform avoids.
	 */
	final double MIN_VAL = -268435455;
		
	//regulariazation parameter
	double C = 0.1;
					
	public ModelTrainer()
	{
		
	}
	
	//validate the score map of a positive sample
	void verify(MTrainSample sample,int r,int c)
	{
		// Rebuilds the root score at (r,c) from the vote traces and prints it beside the stored
		// value and partFixedScore for comparison.
		double scoreMap = sample.scoreMap[0][0][r][c];
		double der = 0;
		for (int i = 1; i < objModel.partNum; i++)
		{
			MPart part = objModel.getPart(i);
			// Child location chosen when the root, type 0, sits at (r,c).
			int locX = sample.voteTraceChildLocX[0][0][i][r][c];
			int locY = sample.voteTraceChildLocY[0][0][i][r][c];
			int type = sample.bestType[i];
			// The type recorded by the vote trace at (r,c) is the one used below.
			type = sample.voteTraceChildType[0][0][i][r][c];
			
			PartLink link = objModel.getPartLink(0,0,i,type);
			double bias = link.pairBias[0][type];
			double[] filter = link.deformFilter[0][type];			
			double wx = filter[0];
			double mx = filter[1];
			double wy = filter[2];
			double my = filter[3];					
			
			// Offsets are in cells scaled by deformScale; a child 5 columns right of the root
			// gives dx = 0.5.
			double dx = locX-c;
			double dy = locY-r;			
			dx*=deformScale;
			dy*=deformScale;
			double score = sample.scoreMap[i][type][locY][locX];
			// Each child adds its appearance score, pair bias and quadratic deformation term
			// wx*(dx-mx)^2 + wy*(dy-my)^2.
			der+=score+bias+wx*(dx-mx)*(dx-mx)+wy*(dy-my)*(dy-my);
		}
		double rootPartScore = 0;
		PartType type = objModel.getPart(0).getTypes().get(0);
		double[] fea = sample.getPartFeature(objModel.getPart(0), c, r);
		rootPartScore = MathUtility.innerProd(fea, type.partFilter);
		der+=rootPartScore+objModel.bias+ objModel.rootPart.getTypes().get(0).bias;	
		System.out.printf("\nscoreMAP:%.4f, der:%.4f,appear:%.4f,noappear:%.4f,partFixedScore:%.4f",scoreMap,der,rootPartScore,der - rootPartScore,partFixedScore(sample));
	}
	
	//place the parts according to the mixture model, return best score
	double placeParts(MTrainSample sample)
	{	
		// Without a model no scoring is possible; 0 is returned as the score.
		if(objModel == null)
		{
			System.out.println("model has not been initialized");
			return 0;
		}
		sample.reset(objModel);	
	
		PartMovingBoundary bound = getMovingBound(objModel.rootPart, sample);						
		// Fills the score maps of every part and type, children before parents.
		scorePart(sample, objModel.rootPart);
		//add the bias for root parts
		for(int r = bound.topInMap; r <= bound.bottomInMap; r++)
		{
			for(int c = bound.leftInMap; c <= bound.rightInMap; c++)
			{
				// The global bias is added only inside the root's bound, so outside cells keep
				// their sentinel-level score.
				sample.scoreMap[0][0][r][c]+=objModel.bias;
			}
		}
		double bestScore = MIN_VAL;
		// Reads the score at the root location already stored in bestPartLoc*[0]; this method does
		// not choose that location itself.
		bestScore = sample.scoreMap[0][0][sample.bestPartLocYInWin[0]][sample.bestPartLocXInWin[0]];
			
		//trace back to recover part locations
		deriveChildrenLocs(objModel.rootPart, sample);		
		
		//show the best position of all parts
		System.out.printf("\ndef score:");
		for(int i = 1; i < objModel.partNum; i++)
		{
			// Printed offsets are measured from the fixed cell (20,20) of the window.
			double dx = sample.bestPartLocXInWin[i]-20;
			double dy = sample.bestPartLocYInWin[i]-20;
			dx*=deformScale;
			dy*=deformScale;
			int fromType = sample.bestType[0];
			int toType = sample.bestType[i];
				
			double[] defFilter = objModel.getPairDeformFilter(0, fromType, i, toType);
			double score = defFilter[0]*(dx-defFilter[1])*(dx-defFilter[1])+defFilter[2]*(dy-defFilter[3])*(dy-defFilter[3]);
			System.out.printf(",dx:%.4f,dy:%.4f, %.4f",dx,dy,score);			
		}										
		return bestScore;
	}
	
	void deriveChildrenLocs(MPart part,MTrainSample sample)
	{
		// Uses the parent's already chosen type and cell as indices into the trace arrays, so the
		// root's entries must be set first.
		int partID = part.partID;
		int type = sample.bestType[part.partID];
		int r = sample.bestPartLocYInWin[part.partID];
		int c = sample.bestPartLocXInWin[part.partID];
					
		for(MPart child : part.children)
		{
			sample.bestPartLocXInWin[child.partID] = sample.voteTraceChildLocX[partID][type][child.partID][r][c];
			sample.bestPartLocYInWin[child.partID] = sample.voteTraceChildLocY[partID][type][child.partID][r][c];
			sample.bestType[child.partID] = sample.voteTraceChildType[partID][type][child.partID][r][c];
			// Depth-first recursion: the child's freshly written type and location are what its
			// own children are traced from.
			deriveChildrenLocs(child, sample);
		}
	}
	
	//get the Part Moving Boundary of a part
	PartMovingBoundary getMovingBound(MPart part,MTrainSample sample)
	{
		// Keeps a one-cell margin beyond the part's extent; with topCells 3 the first row is 4,
		// and with 20 rows and bottomCells 3 the last row is 16.
		PartMovingBoundary bound = new PartMovingBoundary();
		bound.topInMap = part.topCells+1;
		bound.bottomInMap = sample.getFeaMapRows()-part.bottomCells - 1;
		
		bound.rightInMap = sample.getFeaMapCols() - part.rightCells-1;
		bound.leftInMap = part.leftCells+1;
		
		return bound;
	}
	
	//calculate the score of a leaf part type on feature map
	void scoreLeaf(MTrainSample sample,MPart part,PartType type)
	{				
		double[] filter = type.getPartFilter();		
		for(int r = 0 ; r < sample.getFeaMapRows(); r++)
		{
			for(int c = 0; c < sample.getFeaMapCols(); c++)
			{
				// Every cell starts at the sentinel so positions outside the scored range can
				// never win a vote.
				sample.scoreMap[part.partID][type.typeIndex][r][c] = MIN_VAL;
			}
		}
		int topRow = part.topCells+1;
		// The extra -1 makes the leaf range one cell narrower at the bottom and right than
		// getMovingBound; with 20 rows and bottomCells 3 the last scored row is 15.
		int bottomRow = sample.getFeaMapRows()-part.bottomCells-1-1;
		int leftCol = part.leftCells+1;
		int rightCol = sample.getFeaMapCols()-part.rightCells-1-1;
		for(int r = topRow; r <= bottomRow;r++)
		{
			for(int c = leftCol; c <= rightCol; c++)
			{								
				double[] fea = sample.getPartFeature(part, c, r);	
				double score  = MathUtility.innerProd(fea, filter);				
				// Leaf score is the filter response at the cell plus the type's bias.
				sample.scoreMap[part.partID][type.typeIndex][r][c] = score+type.bias;							
			}
		}				
		printMatrix(sample.scoreMap[part.partID][type.typeIndex]);
	}
	
	void initVoteScore(double[][] score)
	{
		// Row length is taken from row 0, so the matrix is treated as rectangular.
		for(int i = 0 ; i < score.length; i++)
		{
			for(int j = 0 ; j < score[0].length; j++)
			{
				score[i][j] = MIN_VAL;
			}
		}
	}
	void printMatrix(double[][] m)
	{
	}
	
	void verifyDT(TwoDimDT dt,int r,int c,double[] def)
	{
		// The transform stores minimized negated costs, so multiplying by -1 returns to score
		// units.
		double scoreDT = dt.getDt()[r][c]*-1;
		// Cell of the child that achieved the minimum for (r,c).
		int x = dt.getDeltaX(r, c);
		int y = dt.getDeltaY(r, c);
		double scoreF = dt.getF()[y][x] * -1;
		double dx = (x-c)*deformScale;
		double dy = (y-r)*deformScale;
		double wx = def[0];
		double mx = def[1];
		double wy = def[2];
		double my = def[3];
		// Recomputes the deformation term at that cell so the transform's value can be printed
		// beside an explicit sum.
		double def2 = (wx*(dx-mx)*(dx-mx) + wy*(dy-my)*(dy-my));
		scoreF += def2;
		System.out.printf("\ndt score:%.4f,%.4f",scoreDT,scoreF);
	}
	
	//score the child part(type), add vote score to root part
	//parent is support by child at a given location
	void scoreVote(MTrainSample sample,MPart part,PartType type,
					MPart child,double[][] votedScore)
	{		
		PartMovingBoundary bound = getMovingBound(child, sample);		
		int w = sample.getFeaMapCols();
		int h = sample.getFeaMapRows();
		//get the vote of all possible types of child part		
		for(PartType childType : child.partTypes)
		{			
			// A fresh cost grid per child type, since the transform consumes it.
			double[][] f = new double[h][w];
			double[] deform = objModel.getPairDeformFilter(part.partID, type.typeIndex, child.partID, childType.typeIndex);
			double bias = objModel.getPairBias(part.partID, type.typeIndex, child.partID, childType.typeIndex);
			printMatrix(sample.scoreMap[child.getPartIndex()][childType.getTypeIndex()]);
			for(int r = 0; r < h; r++)
			{
				for(int c = 0; c < w; c++)
				{
					//important to transform to negative
					f[r][c] = -1*sample.scoreMap[child.getPartIndex()][childType.getTypeIndex()][r][c];
				}
			}			
			TwoDimDT dt;
			// Zero quadratic weights are only reported; scoring continues with them.
			if(deform[0] == 0 || deform[2] == 0)
			{
				System.out.printf("\nillegal deform parameters");
			}
			double wx = deform[0];
			double mx = deform[1];
			double wy = deform[2];
			double my = deform[3];
			// ax, bx, cx come from wx and mx (and likewise for y); wx = -1, mx = 0.5 gives -1, -1,
			// -0.25, each negated before being passed so the minimizing transform works on costs.
			double ax = wx;
			double ay = wy;
			double bx = 2*wx*mx;
			double by = 2*wy*my;
			double cx = wx*mx*mx;
			double cy = wy*my*my;
			//multiplied by -1 to make it min negative
			dt = new TwoDimDT(h,w,-1*ax,-1*ay,-1*bx,-1*by,-1*cx,-1*cy,f,deformScale);
			dt.dt();						
			double dtMat[][] = dt.getDt();
			printMatrix(dtMat);
			for(int r = 0; r < h; r++)
			{
				for(int c = 0; c < w; c++)
				{					
					// Child score after the best shift, plus the pair bias; strict > means that
					// across child types the first type reaching a maximum keeps it.
					double score = -1*dtMat[r][c]+bias;
					if(score>votedScore[r][c])
					{
						votedScore[r][c] = score;
						// The argmin cell and the winning type are stored per parent type and cell
						// so deriveChildrenLocs can recover them.
						int x = dt.getDeltaX(r, c);
						int y = dt.getDeltaY(r, c);
						sample.voteTraceChildType[part.partID][type.typeIndex][child.partID][r][c] = childType.typeIndex;
						sample.voteTraceChildLocX[part.partID][type.typeIndex][child.partID][r][c] = x;
						sample.voteTraceChildLocY[part.partID][type.typeIndex][child.partID][r][c] = y;
					}
				}
			}											
		}
	}
	
	//score the part, calculate scoreMap
	void scorePart(MTrainSample sample,MPart part)
	{
		PartMovingBoundary bound = getMovingBound(part, sample);
		//if part is a leaf part
		if(part.getChildren().size() == 0)
		{
			for(PartType type : part.getTypes())
			{				
				scoreLeaf(sample, part, type);
			}
			return;
		}
		
		int w = sample.getFeaMapCols();
		int h = sample.getFeaMapRows();
		// One buffer reused for every child and type; initVoteScore resets it before each child.
		double[][] votedScore = new double[h][w];			
		//score all its children
		for(MPart child : part.getChildren())
		{
			// Children are scored first because scoreVote reads their finished score maps.
			scorePart(sample, child);
		}
		//score all the types of the part
		for(PartType type : part.getTypes())
		{			
			//vote scores, for each child
			for(MPart child : part.getChildren())
			{						
				initVoteScore(votedScore);
				scoreVote(sample, part, type, child, votedScore);
				//add the vote score to current part
				for(int r = 0 ; r < h; r++)
				{
					for(int c = 0; c < w; c++)
					{
						// Votes from all children accumulate, each child placed independently
						// given the parent's cell.
						sample.scoreMap[part.getPartIndex()][type.getTypeIndex()][r][c]+=votedScore[r][c];
					}
				}
			}			
			//add part appearance score
			for(int r = bound.topInMap;r<=bound.bottomInMap;r++)
			{
				for(int c = bound.leftInMap; c <= bound.rightInMap; c++)
				{
					double score;			
					double[] fea = sample.getPartFeature(part, c, r);				
					score = MathUtility.innerProd(type.getPartFilter(), fea);					
					sample.scoreMap[part.partID][type.typeIndex][r][c]+=type.getBias()+score;			
				}
			}								
			for(int r = 0 ; r < h; r++)
			{
				for(int c = 0; c < w; c++)
				{
					// Cells outside the bound are forced back to the sentinel, overwriting
					// accumulated votes, so a parent never picks this part there.
					if(r < bound.topInMap || r > bound.bottomInMap || c < bound.leftInMap || c > bound.rightInMap)
					{
						sample.scoreMap[part.partID][type.typeIndex][r][c] = MIN_VAL;
					}
				}
			}
			printMatrix(sample.scoreMap[part.partID][type.typeIndex]);
		}					
	}
	
	//the score of fixed part type and part locations
	double partFixedScore(MTrainSample sample)
	{
		// Scores the sample with its stored types and locations, as used for positives; i = 0
		// includes the root's filter and type bias.
		double score = 0;
		//appearance score						
		for(int i = 0; i < objModel.getPartNum(); i++)
		{
			int t = sample.bestType[i];
			PartType type = objModel.getPartType(i,t);
			double[] filter = type.getPartFilter();
			double[] fea = sample.getPartFeature(objModel.getPart(i));
			double partScore = MathUtility.innerProd(filter, fea);
			score+=partScore;
			score+=type.bias;
		}
		
		//deform score		
		System.out.println();
		for(PartLink link : objModel.partLinks)
		{
			int fromPartID = link.fromPart.partID;
			int t1 = sample.bestType[fromPartID];
			int toPartID = link.toPart.partID;
			int t2 = sample.bestType[toPartID];
			int locX1 = sample.getPartLocX(fromPartID);
			int locY1 = sample.getPartLocY(fromPartID);
			int locX2 = sample.getPartLocX(toPartID);
			int locY2 = sample.getPartLocY(toPartID);
			// Offset from the parent to the child in cells, then scaled; a child 10 rows below
			// gives dy = 1.0.
			double dx = locX2-locX1;
			double dy = locY2-locY1;
			dx*=deformScale;
			dy*=deformScale;
			double wx = link.deformFilter[t1][t2][0];
			double mx = link.deformFilter[t1][t2][1];
			double wy = link.deformFilter[t1][t2][2];
			double my = link.deformFilter[t1][t2][3];
			double[] defFilter = objModel.getPairDeformFilter(fromPartID, t1, toPartID, t2);
			double deformScore = wx * (dx - mx) * (dx - mx) + wy * (dy-my)*(dy-my);
			score+=deformScore;
			System.out.printf("%d->%d:%.4f dx:%.4f,dy:%.4f,",fromPartID,toPartID,deformScore,dx,dy);
			//pairwise bias
			score+= objModel.getPairBias(fromPartID, t1, toPartID, t2);			
		}		
		// Global bias added once, matching placeParts.
		score+=objModel.bias;
		return score;
	}	
	
	public void printModel()
	{
		for(int i = 0; i < objModel.partLinks.size(); i++)
		{
			System.out.printf("\n edge :%d",i);
			PartLink link = objModel.partLinks.get(i);
			// Assumes two types on each side of a link and four deformation parameters.
			for(int p1 = 0 ; p1 < 2; p1++)
			for(int p2 = 0 ; p2 < 2; p2++)		
			for(int i2 = 0 ; i2 < 4; i2++)
			{
				System.out.printf(",%.4f",link.deformFilter[p1][p2][i2]);
			}						
		}
	}	
	
	//gradient descent
	//training positive samples is fixed, only negative samples are changed
	public boolean updateWeights(ArrayList<MTrainSample> samples, double rate, double th)
	{		
		//gradient
		//root part bias, root part type number is 1, so there is no need of an array
		double bias = objModel.bias; 		
		// Filter length is fixed at 900 and each part has at most two types, matching the array
		// shapes.
		int partFeaDim = 900;					
		//part appearance filter and bias gradient
		double pf[][][] = new double[objModel.partNum][2][partFeaDim];
		double[][][][] df = new double[objModel.partLinks.size()][2][2][4];
		double[][] pb = new double[objModel.partNum][2];
		double[][][][] pairBias = new double[objModel.partNum][2][objModel.partNum][2];		
		int parts = objModel.partLinks.size();
		double[][][] wxs = new double[parts][2][2];
		double[][][] mxs = new double[parts][2][2];
		double[][][] wys = new double[parts][2][2];
		double[][][] mys = new double[parts][2][2];	
		//initialize gradient value
		for(MPart part : objModel.parts)
		{
			for(PartType type : part.getTypes())
			{
				for(int i = 0 ; i < partFeaDim; i++)
				{
					// Gradients start from the current weights, the derivative of the
					// regularization term.
					pf[part.partID][type.typeIndex][i] = type.getPartFilter()[i];
				}				
				pb[part.partID][type.typeIndex] = type.getBias();				
			}
		}				
		for(int i = 0 ; i < objModel.partLinks.size(); i++)
		{
			PartLink link = objModel.partLinks.get(i);
			for(int t1 = 0 ; t1 < 2; t1++)
			{				
				for(int t2 = 0 ; t2 < 2; t2++)
				{					
					wxs[i][t1][t2] = link.deformFilter[t1][t2][0];
					mxs[i][t1][t2] = link.deformFilter[t1][t2][1];
					wys[i][t1][t2] = link.deformFilter[t1][t2][2];
					mys[i][t1][t2] = link.deformFilter[t1][t2][3];
					for(int j = 0; j < 4; j++)
					{
						//only the quadratic weights keep their current value
						if(j != 0 && j != 2)
						{
							// Offsets mx and my start at zero; quadratic weights start from their
							// current value.
							df[i][t1][t2][j] = 0;
						}
						else
						{
							df[i][t1][t2][j] = objModel.partLinks.get(i).deformFilter[t1][t2][j];
						}
					}					
					// Pair biases are indexed by both part ids and both types.
					pairBias[link.fromPart.partID][t1][link.toPart.partID][t2] = link.pairBias[t1][t2];
				}
			}						
		}		
		//calculate gradient
		for(MTrainSample sample : samples)
		{			
			int t;			
			double score = 0;
			// Latent scoring: a positive keeps its labelled placement, a negative takes its
			// best-scoring placement.
			if(sample.isPositive)
			{				
				score = partFixedScore(sample);				
			}
			else
			{				
				score = placeParts(sample);
			}
			double yi = sample.isPositive?1:-1;
			// lc is the hinge derivative scaled by C; for a positive it is -0.1, so subtracting
			// rate*pf later moves filters toward the positive's features.
			double lc = C*-1*yi;
			System.out.printf("\nscore:%.4f,pos:%b",score,sample.isPositive);
			// Only samples inside the margin contribute; a positive scoring 0.4 adds gradient, one
			// scoring 1.2 does not.
			if(yi*score < 1)
			{	
				//part appearance gradient
				for(MPart part : objModel.parts)
				{
					double[] fea = sample.getPartFeature(part);
					t = sample.bestType[part.partID];
					for(int i = 0; i < fea.length; i++)
					{
						pf[part.partID][t][i] += lc * fea[i];										
					}				
					pb[part.partID][t]+=lc*1;
				}		
				//deform gradient and pair bias gradient
				for(int i = 0 ; i < objModel.partLinks.size();i++)
				{
					PartLink link = objModel.getPartLink(i);
					int t1 = sample.bestType[link.fromPart.partID];
					int t2 = sample.bestType[link.toPart.partID];
					double dx = sample.bestPartLocXInWin[link.toPart.partID]-sample.bestPartLocXInWin[link.fromPart.partID];
					double dy = sample.bestPartLocYInWin[link.toPart.partID]-sample.bestPartLocYInWin[link.fromPart.partID];	
					//scale
					dx*=deformScale;
					dy*=deformScale;					
					double wx = wxs[i][t1][t2];
					double mx = mxs[i][t1][t2];
					double wy = wys[i][t1][t2];
					double my = mys[i][t1][t2];
					// Derivative of w(d-m)^2 with respect to w; only indices 0 and 2 receive hinge
					// gradient, so mx and my keep their values in the update.
					df[i][t1][t2][0] += lc*(dx-mx)*(dx-mx);
					df[i][t1][t2][2] += lc*(dy-my)*(dy-my);									
					for(int j = 0 ; j < 4;j++)
					{
						Math.abs(df[i][t1][t2][j]);
					}
					int fromPart = link.fromPart.partID;
					int toPart = link.toPart.partID;					
					pairBias[fromPart][t1][toPart][t2]+=lc*1;
				}
				bias += lc*1;
			}		
		}			
		// gLen is the L2 norm of the full gradient; below th, false is returned and
		// batchGradientDescent stops.
		double gLen = 0;		
		for(MPart part : objModel.parts)
		{
			for(PartType type : part.partTypes)
			{
				gLen+=MathUtility.innerProd(pf[part.partID][type.typeIndex], pf[part.partID][type.typeIndex]);								 
				gLen+=pb[part.partID][type.typeIndex]*pb[part.partID][type.typeIndex];
			}
		}		
		for(int i = 0 ;i < objModel.partLinks.size();i++)
		{
			PartLink link = objModel.partLinks.get(i);
			int fromPart = link.fromPart.partID;
			int toPart = link.toPart.partID;
			for(PartType t1 : link.fromPart.partTypes)
			{
				for(PartType t2 : link.toPart.partTypes)
				{					
					gLen+=MathUtility.innerProd(df[i][t1.typeIndex][t2.typeIndex], df[i][t1.typeIndex][t2.typeIndex]);
					gLen+=pairBias[fromPart][t1.typeIndex][toPart][t2.typeIndex]*pairBias[fromPart][t1.typeIndex][toPart][t2.typeIndex];
				}
			}
		}		
		gLen+=bias*bias;				
		gLen = Math.sqrt(gLen);
		if(gLen<th)
		{
			return false;
		}		
		System.out.printf("\ngradient magnitude is:%.4f",gLen);	
		//update weights		
		if(gLen<8)
		{
			rate = 1e-3;
		}
		else
		{
			rate = 1e-2;
		}
		gLen = 1;
		for(MPart part : objModel.parts)
		{
			for(PartType type : part.partTypes)
			{
				for(int i = 0 ; i < type.partFilter.length; i++)
				{
					type.partFilter[i] -= rate * pf[part.partID][type.typeIndex][i]/gLen;										
				}				
				type.bias -= rate*pb[part.partID][type.typeIndex]/gLen;				
			}
		}
		for(int i = 0 ;i < objModel.partLinks.size();i++)
		{
			PartLink link = objModel.partLinks.get(i);
			for(PartType t1 : link.fromPart.partTypes)
			{
				for(PartType t2 : link.toPart.partTypes)
				{					
					// Deformation parameters are rebuilt from the snapshot taken before the sample
					// loop minus the step.
					link.deformFilter[t1.typeIndex][t2.typeIndex][0] = wxs[i][t1.typeIndex][t2.typeIndex] - rate*df[i][t1.typeIndex][t2.typeIndex][0];
					link.deformFilter[t1.typeIndex][t2.typeIndex][1] = mxs[i][t1.typeIndex][t2.typeIndex] - rate*df[i][t1.typeIndex][t2.typeIndex][1];
					link.deformFilter[t1.typeIndex][t2.typeIndex][2] = wys[i][t1.typeIndex][t2.typeIndex] - rate*df[i][t1.typeIndex][t2.typeIndex][2];
					link.deformFilter[t1.typeIndex][t2.typeIndex][3] = mys[i][t1.typeIndex][t2.typeIndex] - rate*df[i][t1.typeIndex][t2.typeIndex][3];
					for(int j = 0 ; j < 4; j++)
					{
						double val = link.deformFilter[t1.typeIndex][t2.typeIndex][j];
						if(j==0||j==2)
						{
							// Quadratic weights are capped at -0.001 so the deformation term
							// always penalizes shifts; 0.02 becomes -0.001.
							link.deformFilter[t1.typeIndex][t2.typeIndex][j] = Math.min(-0.001, val);
						}
					}																	
					link.pairBias[t1.typeIndex][t2.typeIndex] -= rate*pairBias[link.fromPart.partID][t1.typeIndex][link.toPart.partID][t2.typeIndex]/gLen;					
				}
			}
		}				
		objModel.bias -= rate*bias/gLen;		
		printModel();
		return true;
	}
		
	//select positiveNum positives and negtiveNum negative samples randomly
	ArrayList<MTrainSample> selectSamples(int posNum,int negNum)
	{		
		ArrayList<MTrainSample> samples = new ArrayList<MTrainSample>();
		// Takes a contiguous run from a random start, wrapping around; more requested than
		// available repeats samples, and an empty pool throws ArithmeticException from the modulo.
		int start = (int) (Math.random()*positivesInUse.size());
		for(int i = 0; i < posNum; i++)
		{
			int idx = (i+start)%positivesInUse.size();
			samples.add(positivesInUse.get(idx));
		}
		
		start = (int) (Math.random()*negativesInUse.size());
		for(int i = 0; i < negNum; i++)
		{
			int idx = (i+start)%negativesInUse.size();
			samples.add(negativesInUse.get(idx));
		}		
		return samples;		
	}
	
	//remove easy negatives, those do not activate object model and are too negative
	public void removeEasyNegs(double delta)
	{
		Iterator<MTrainSample> iter = negativesInUse.iterator();
		int count = 0;
		while(iter.hasNext())
		{
			MTrainSample sample = iter.next();
			// Score buffers must exist before placeParts writes into them.
			sample.allocateRes(objModel);
			double s = placeParts(sample);
			// With delta -0.8, as train passes, negatives scoring below -0.2 are dropped.
			if(s < -1*(1+delta))
			{
				// Removal through the iterator keeps the traversal valid.
				iter.remove();
				count++;
			}
		}
		System.out.printf("\n%d easy samples removed!",count);
	}			
	
	//find the hard windows(detection windows) in a feature map [detectionThreshold,1+delta]
	//for a negative image
	public ArrayList<MTrainSample> findHardDetWindows(FeatureMapExt feaMap,double delta)
	{
		ArrayList<MTrainSample> windows = new ArrayList<MTrainSample>();
		
		// One sample spanning the whole map, so a single placeParts call scores every root
		// position.
		MTrainSample sample = new MTrainSample(objModel.partNum);			
		sample.feaMap = feaMap;
		sample.topInFeaMap = 0;
		sample.leftInFeaMap = 0;
		sample.bottobomInFeaMap = feaMap.getFeaMapRows()-1;
		sample.rightInFeaMap = feaMap.getFeaMapCols()-1;
		sample.allocateRes(objModel);
		placeParts(sample);					
		
		// For a negative map yi is -1 and the test becomes score > -(1+delta); with delta -0.8 any
		// root score above -0.2 yields a window.
		double yi = feaMap.isPositive?1:-1;
		
		//scan the root score map on a coarse grid
		for(int row = 6; row < sample.getFeaMapRows()-6; row+=6)
		{
			for(int col = 6; col < sample.getFeaMapCols()-6; col +=6)
			{				
				if(sample.scoreMap[0][0][row][col]*yi < (1+delta))
				{
					MTrainSample window = new MTrainSample(objModel.partNum);
					window.isPositive = false;
					// A 77-cell square window placed so the root lands at the same top-left offset
					// getMovingBound uses.
					window.topInFeaMap = row - objModel.rootPart.topCells-1;					
					window.bottobomInFeaMap = window.topInFeaMap+77-1;
					window.leftInFeaMap = col - objModel.rootPart.leftCells-1;
					window.rightInFeaMap = window.leftInFeaMap+77-1;
					// Windows extending past the map's bottom or right edge are skipped.
					if(window.bottobomInFeaMap > feaMap.getFeaMapRows() - 1 || window.rightInFeaMap > feaMap.getFeaMapCols() -1)
					{
						continue;
					}
					window.feaMap = feaMap;
					//set the root root part's location in window
					window.setRootLoc(col - window.leftInFeaMap, row - window.topInFeaMap);
					windows.add(window);
				}
			}
		}
		System.out.printf("\none fea map generates %d samples",windows.size());
		return windows;		
	}
	
	//update hard negatives
	public void updateHardNegs(double delta, int max)
	{
		//find the hard negatives in negative samples' feature maps [detectionThreshold,1+delta]
		int start = (int) (Math.random()*negFeaMaps.size());
		for(int i = 0; i < negFeaMaps.size(); i++)
		{
			int idx = (i+start)%negFeaMaps.size();
			FeatureMapExt feaMap = negFeaMaps.get(idx);
			ArrayList<MTrainSample> windows = findHardDetWindows(feaMap, delta);
			negativesInUse.addAll(windows);
			// The cap is checked after a whole map's windows are added, so the pool can exceed max
			// by one map's yield.
			if(negativesInUse.size()>max)
			{
				break;
			}
		}
		// Prints the total pool size after mining.
		System.out.printf("\n%d hard examples added",negativesInUse.size());
	}		
	
	public void train(int iterNum,int innerIterNum) throws IOException
	{						
		for(int i = 0; i < iterNum; i++)
		{														
			for(int j = 0; j < innerIterNum; j++)
			{	
				// Visualization and saving happen every inner iteration, before and after descent.
				objModel.visualizeModel(hogBasisPath,visModelPath,j);
				//SGD and gradient desecent
				batchGradientDescent();
				objModel.saveModel(toSaveFileName);
				
				//remove outer negatives
				removeEasyNegs(-0.8);
				updateHardNegs(-0.8, 300);
				
				// An empty negative pool ends the inner loop early.
				if(negativesInUse.size()==0)
				{
					break;
				}
			}
			System.out.println("-----------");
		}
	}
	
	void batchGradientDescent()
	{		
		// rounds runs from 1 to 999, so at most 999 updates per call.
		int roundsMax = 1000;
		int rounds = 1;
		double th = 1;
		boolean stop = false;
		double rate = 1e-1;
		do{
			System.out.printf("\nround:%d",rounds);			
			// Each round draws 4 positives and 8 negatives.
			ArrayList<MTrainSample> samples = selectSamples(4,8);
			for(MTrainSample sample : samples)
			{
				// Buffers are allocated per round and released after the update.
				sample.allocateRes(objModel);
			}
			stop = !updateWeights(samples,rate,th);
			for(MTrainSample sample : samples)
			{						
				sample.releaseRes();
			}
			if(stop)
			{
				break;
			}				
			rounds++;
		}while(rounds<roundsMax);						
	}				
	
	public static void main(String[] args) throws ParserConfigurationException, SAXException, IOException
	{	
		//config file				
		String modelConfigFile = "";						
		TrainHelper helper = new TrainHelper();				
		
		ModelTrainer trainer = new ModelTrainer();
		
		File file = new File("/Users/devuser/Documents/workspace/VisionProject/src/com/mitabex/cv/detection/mpartmodel/config-star.xml");
		MObjectConfig config = new MObjectConfig();
		config.parseConfig(file);
		// Parts, types and links are built from the parsed configuration.
		MObjectModel model = new MObjectModel(config);				
		
		//check model
		for(int i = 0; i < model.parts.size(); i++)
		{
			MPart part = model.getPart(i);
			System.out.printf("\n%d %d",i,part.partID);
			for(int j = 0; j < part.partTypes.size(); j++)
			{
				PartType type = part.partTypes.get(j);
				System.out.printf("\n---------%d %d",j,type.getTypeIndex());
			}
		}
						
		helper.objModel = model;			
		// The helper loads samples, clusters parts into types and initializes deformations before
		// the trainer takes over its lists.
		helper.loadPositiveSamples("/Users/devuser/4/","/Users/devuser/4/labels_info_2013-08-20_21-21-04.txt");
		helper.loadNegSamples("/Users/devuser/Documents/images/trainning/negs");
		helper.clusterPart();	
		helper.initDeform();
		
		// The trainer shares the helper's lists, so pruning and mining change them in place.
		trainer.positivesInUse = helper.positivesInUse;//fix the positive samples
		trainer.negativesInUse = helper.negativesInUse;
		
		trainer.posFeaMaps = helper.posFeaMaps;
		trainer.negFeaMaps = helper.negFeaMaps;
		trainer.objModel = model;
		
		long t1 = System.currentTimeMillis();
		
		long t2 = System.currentTimeMillis();
		System.out.printf("\ntime used:%d",t2-t1);
		
		// One outer iteration of 20 descent, prune and mine cycles.
		trainer.train(1,20);
	}
}
