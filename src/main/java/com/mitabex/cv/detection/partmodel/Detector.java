/*
 * Finds one object in an image by scoring a root filter plus deformable parts from an ObjectModel.
 * detect loads the image, shrinks it to 310x310 with MeanCompressor, extracts a FeatureMapExt and
 * calls score(map), which fills partRespMap, maxPartScore and mapScore on that map. It then turns
 * the best positive cell into one BoundBox scaled back to the image. score(map) has to run before
 * mapScore is read, as detect and main both do. The per-location score overloads search part
 * positions by brute force, and verifyHashing prints how RankingHash codes of part features
 * compare with those of the part filter.
 */
package com.mitabex.cv.detection.partmodel;

import com.mitabex.compression.MeanCompressor;
import com.mitabex.cv.common.RankingHash;
import com.mitabex.cv.utility.MyImage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class Detector {
	/**
	 * objModel supplies parts, rootFilter and bias to every scoring method; imContent is written
	 * by loadImage and main, and main paints boxes into it.
	 */
	ObjectModel objModel=null;
	short imContent[][][]=null;
	public void loadImage(String fileName) throws IOException{
		MyImage mi=new MyImage();
		mi.loadFromFile(new File(fileName));
		this.imContent=mi.getColorLattice();
	}
	public Detector(ObjectModel model){
		this.objModel=model;
	}
	
	/**
	 * The part config is loaded first because ObjectModel is built from that metadata and only
	 * then reads its weights from the model file.
	 */
	public Detector(String modelFileName,String modelConfigFileName) throws IOException{
		ModelMetaData metaData=new ModelMetaData();
		metaData.loadPartConfig(modelConfigFileName);
		objModel=new ObjectModel(metaData);
		objModel.loadModel(new FileInputStream(new File(modelFileName)));
	}
	
	public ArrayList<BoundBox> detect(String imgFileName) throws IOException{
		double ratioY=0;
		ArrayList<BoundBox> targets=new ArrayList<BoundBox>(); 
		MyImage mi=new MyImage();
		mi.loadFromFile(new File(imgFileName));
		short imArr[][][]=mi.getColorLattice();
		MeanCompressor comp=new MeanCompressor();
		// The row ratio also scales x coordinates; a 620-row image gives 2.0, so a box edge at 40
		// becomes 80.
		ratioY=mi.getRows()/310.0; 
		short compressedIm[][][]=comp.compress(imArr, 310,310,true,true);
		FeatureMapExt map=new FeatureMapExt();
		map.extractFeaMap(compressedIm);
		this.score(map);
		// maxScore starts at 0, so only strictly positive scores count; if none exist, or the best
		// is in row 0, no box is added and the list is empty.
		double maxScore=0;
		int bestRow=0;int bestCol=0;
		int anchorX=0,anchorY=0;
		for(int i=0;i<map.getFeaMapRows();i++){
			for(int j=0;j<map.getFeaMapCols();j++){
				double curScore=map.mapScore[i][j];
				if(curScore>maxScore){
					bestRow=i;bestCol=j;
					maxScore=curScore;	
				}
			}
		}
		if(bestRow!=0){
			// Each map cell spans 4 pixels of the 310x310 image; cell row 20, column 30 gives
			// anchor (120,80) and a box left 40, right 200, top 40, bottom 260 before scaling.
			anchorY=bestRow*4;
			anchorX=bestCol*4;
			BoundBox bb=new BoundBox();
			bb.left=anchorX-80;
			bb.right=anchorX+80;
			bb.top=anchorY-40;
			bb.bottom=anchorY+180;
			bb.left*=ratioY;
			bb.right*=ratioY;
			bb.top*=ratioY;
			bb.bottom*=ratioY;
			targets.add(bb);
		}
		return targets;
	}
	/**
	 * A part may be placed from one cell in plus its extent on each side; a 50-row map with
	 * topCells 2 and bottomCells 3 allows rows 3 to 46.
	 */
	PartMovingBoundary getMovingBoundary(Part part,FeatureMapExt feaMap){
		PartMovingBoundary bound=new PartMovingBoundary();
		bound.topInMap=1+part.topCells;
		bound.leftInMap=1+part.leftCells;
		bound.bottomInMap=feaMap.getFeaMapRows()-1-part.bottomCells;
		bound.rightInMap=feaMap.getFeaMapCols()-1-part.rightCells;
		return bound;
	}
	/**
	 * Every allowed position is scored as filter response plus deformation, where the deformation
	 * features are the pixel offsets from the part's expected spot divided by -10 and their
	 * negated squares; an offset of 20 gives -2 and -4. Returns -1048575 if the range is empty.
	 */
	public double score(FeatureMapExt map,Part part,int anchorXIn4Cells,int anchorYIn4Cells){
		PartMovingBoundary bound=this.getMovingBoundary(part, map);
		double feaScore=0; double deformScore=0; double score=0;
		double maxScore=-1048575;
		int row,col;
		for( row=bound.topInMap;row<=bound.bottomInMap;row++){
			for( col=bound.leftInMap;col<=bound.rightInMap;col++){
				double[] deform=new double[4];
				double deltaX=col*4-(anchorXIn4Cells*4+part.toAnchorXInImg);
				double deltaY=row*4-(anchorYIn4Cells*4+part.toAnchorYInImg);
				deform[0]=deltaX*-1/10;
				deform[1]=deltaY*-1/10;
				deform[2]=deform[0]*deform[0]*-1;
				deform[3]=deform[1]*deform[1]*-1;
				double[] partFea=map.getPartFeature(part, col, row);
				feaScore=MathUtility.innerProd(partFea, part.getFeaFilter());
				deformScore=MathUtility.innerProd(deform, part.getDeformFilter());
				score=feaScore+deformScore;
				if(maxScore<score){
					maxScore=score;
					double tempX=deltaX,tempY=deltaY;
				}
			}
		}
		return maxScore;
	}
	
	public double convScore(FeatureMapExt model,int atRow,int atCol){
		double score=0;
		for(int i=0;i<model.getFeaMapRows();i++){
			for(int j=0;j<model.getFeaMapCols();j++){
				
			}
		}
		return score;
	}
	/**
	 * Part terms are always added, but the root term only when the location is far enough from the
	 * edges; nearer locations are scored without it rather than rejected.
	 */
	public double score(FeatureMapExt map,int lookAtX,int lookAtY){
		double score=0;
		//part score
		for(Part part:objModel.parts){
			score+=score(map, part, lookAtX, lookAtY);
		}
		
		if(lookAtX>18 && lookAtX<map.getFeaMapCols()-18){
			if(lookAtY>18 && lookAtY<map.getFeaMapRows()-20){
				double[] rootFea=map.getRootFeature(lookAtX, lookAtY);
				score+=MathUtility.innerProd(rootFea, this.objModel.rootFilter);
			}
		}
		score+=this.objModel.bias;		
		return score;
	}
	/**
	 * Prints one line of scores per map row; each cell reruns the full part search for every part.
	 */
	public void scoreNonConv(FeatureMapExt map){
		for(int i=0;i<map.getFeaMapRows();i++){
			System.out.println();
			for(int j=0;j<map.getFeaMapCols();j++){
				System.out.printf("%.4f,",this.score(map, j,i));
			}
		}
	}
	/**
	 * For each part, the filter and the feature at each allowed position are hashed with the same
	 * RankingHash and their first four codes compared; matches and the filter response are
	 * printed.
	 */
	public void verifyHashing(FeatureMapExt map){
		int height=map.getFeaMapRows();
		int width=map.getFeaMapCols();
		for(int part=0;part<this.objModel.partNum;part++){
			Part prt=this.objModel.getPart(part);
			double[] filter=prt.getFeaFilter();
			PartMovingBoundary bound=this.getMovingBoundary(prt, map);
			RankingHash hash=new RankingHash(filter.length, 4, 100);
			int[] filterHash=hash.hash(filter);
			int[] feaHash=null;
			int row,col;
			for( row=bound.topInMap;row<=bound.bottomInMap;row++){
				for( col=bound.leftInMap;col<=bound.rightInMap;col++){				
					double[] partFea=map.getPartFeature(prt, col, row);
					double resp=MathUtility.innerProd(partFea, filter);
					feaHash=hash.hash(partFea);
					boolean equalResult=true; int equalNum=0;
					for(int i=0;i<4;i++){
						if(feaHash[i]!=filterHash[i])
							equalResult=false;
						else
							equalNum++;
					}
					if(equalNum>0)
						System.out.printf("\npart:%d,equals %d resp:%.4f",part,equalNum,resp);
					if(equalResult==true)
						System.out.printf("\nhash equal,resp:%.4f",resp);
				}
			}
		}
	}
	
	/**
	 * Fills mapScore with the score of every root position, combining the root response
	 * with the distance-transformed best response of each part.
	 * 
	 * @param map
	 */
	public void score(FeatureMapExt map){
		// Part responses are stored negated and negated back after the transform, so this map
		// holds costs and 65535 marks cells the response loop does not reach.
		map.partRespMap=new double[objModel.partNum][map.getFeaMapRows()][map.getFeaMapCols()];
		for(int i=0;i<objModel.partNum;i++){
			for(int y=0;y<map.getFeaMapRows();y++){
				for(int x=0;x<map.getFeaMapCols();x++){
					map.partRespMap[i][y][x]=65535;
				}
			}
		}
		for(int y=0;y<map.getFeaMapRows();y++){
			for(int x=0;x<map.getFeaMapCols();x++){
				map.mapScore[y][x]=-65535;
			}
		}
		// These arrays are allocated fresh, so mapScore cells outside the limits below hold 0.0,
		// which the maximum searches never pick because they need a score above 0.
		map.maxPartScore=new double[objModel.partNum][map.getFeaMapRows()][map.getFeaMapCols()];
		map.mapScore=new double[map.getFeaMapRows()][map.getFeaMapCols()];
		
		for(Part part : objModel.parts){
			//1 cal part response
			PartMovingBoundary bound=this.getMovingBoundary(part, map);
			int row,col;
			for( row=bound.topInMap;row<bound.bottomInMap;row++){
				for( col=bound.leftInMap;col<bound.rightInMap;col++){
					double[] partFea=map.getPartFeature(part, col, row);
					map.partRespMap[part.partID][row][col]=-1*MathUtility.innerProd(partFea, part.getFeaFilter());
				}
			}
			
			//2 distance transform
			double dw=1;
			// Indices follow the deformation vector of the per-part score: 0 and 1 weight the
			// linear offsets, 2 and 3 the squared ones.
			double distWeightX=part.getDeformFilter()[2]; 
			double distWeightY=part.getDeformFilter()[3];
			double shiftX=part.getDeformFilter()[0];
			double shiftY=part.getDeformFilter()[1];
			TwoDimDT dt=new TwoDimDT(map.getFeaMapRows(),map.getFeaMapCols(),distWeightX,distWeightY,shiftX,shiftY,(double[][])map.partRespMap[part.partID],dw);
			dt.dt();
			for(int i=0;i<map.getFeaMapRows();i++){
				for(int j=0;j<map.getFeaMapCols();j++){
					// Negating the transformed costs gives, per anchor cell, the best part score
					// reachable under the deformation weights.
					map.maxPartScore[part.partID][i][j]=-1*dt.dt[i][j];
				}
			}
		}
		
		//3 all put together
		int topLimit=19; 
		int bottomLimit=map.getFeaMapRows()-20-1;
		int leftLimit=19; 
		int rightLimit=map.getFeaMapCols()-18-1;
		for(int y=topLimit;y<=bottomLimit;y++){
			for(int x=leftLimit;x<=rightLimit;x++){
				double tempScore=0;
				/// root score
				double[] rootFea=map.getRootFeature(x, y);
				double rootScore=MathUtility.innerProd(rootFea, this.objModel.rootFilter);
				tempScore+=rootScore;
				/// part score
				boolean legal=true;
				for(Part part:this.objModel.parts){
					// Pixel offsets become cells by integer division, which truncates toward zero:
					// -10 gives -2.
					int anchorXInCells=x+(part.toAnchorXInImg/4);
					int anchorYInCells=y+(part.toAnchorYInImg/4);
					// If any part's anchor cell lies outside its allowed region, the position gets
					// -1048575, still plus bias, far below any real score.
					if(! (anchorXInCells>=part.leftCells && anchorXInCells<map.getFeaMapCols()-part.rightCells 
						&& anchorYInCells>=part.topCells && anchorYInCells<map.getFeaMapRows()-part.bottomCells) ){
						legal=false;
						break;
					}

					double partScore=map.maxPartScore[part.partID][anchorYInCells][anchorXInCells];
					tempScore+=partScore;
				}
				if(legal==false)
					map.mapScore[y][x]=-1048575;
				else
					map.mapScore[y][x]=tempScore;
				map.mapScore[y][x]+=this.objModel.bias;
			}
		}
	}

	/**
	 * Runs the detector over images 1 to 49 at full resolution without compression, reusing one
	 * FeatureMapExt. It fills box pixels in channel 1 when the box fits, writes that image, and
	 * prints scores next to LatentSVM.placeObjParts for comparison.
	 */
	public static void main(String[] args) throws IOException {
		ModelMetaData metaData=new ModelMetaData();
		metaData.loadPartConfig("/Users/demo/Documents/images/trainning/partcfg.txt");
		ObjectModel modelTemp=new ObjectModel(metaData);
		modelTemp.loadModel(new FileInputStream(new File("/Users/demo/Documents/temp/model-new-nonit.txt")));
		Detector det=new Detector(modelTemp);
		
		LatentSVM tester=new LatentSVM();
		tester.objModel=det.objModel;
		double scorePlace=0;
		FeatureMapExt fmExt=new FeatureMapExt();
		MyImage temp=new MyImage();
		for(int i=1;i<50;i++){
			String fileName=String.format("/Users/demo/Documents/images/trainning/images100/%d.jpg",i);
			System.out.printf(fileName);
			temp.loadFromFile(new File(fileName));
			det.imContent=temp.getColorLattice();
			fmExt.extractFeaMap(temp.getColorLattice());

			det.score(fmExt);
			
			double maxScore=0;
			int bestRow=0;int bestCol=0;
			for(int y=0;y<fmExt.getFeaMapRows();y++){
				for(int x=0;x<fmExt.getFeaMapCols();x++){
					double curScore=fmExt.mapScore[y][x];
					if(curScore>maxScore){
						bestRow=y;bestCol=x;
						maxScore=curScore;	
					}
				}
			}
			if(bestRow!=0){
				det.verifyHashing(fmExt);
				int top=bestRow*4-40; int bottom=bestRow*4+180;
				int left=bestCol*4-80; int right=bestCol*4+80;
				// Index 0 length of the channel gives rows and index 0,0 length gives columns;
				// bestRow 5 gives top -20, so nothing is drawn.
				if(!(top<0||bottom>=det.imContent[0].length)&& !(left<0||right>=det.imContent[0][0].length)){
					for(int m=top;m<=bottom;m++){
						for(int n=left;n<=right;n++){
							det.imContent[1][m][n]=255;
						}
					}
					String bbFileName=String.format("/Users/demo/Documents/images/testing/box-%d.jpg", i);
					MyImage.writeImage(det.imContent, bbFileName);
				}
			}
			System.out.printf("\nThe best loc:%d,%d best score:%.4f",bestRow*4,bestCol*4,maxScore);
			// placeObjParts is given a fixed anchor of 150,150 on the map instead of the best
			// location found above.
			fmExt.anchorXInImg=150;fmExt.anchorYInImg=150; 
			scorePlace=tester.placeObjParts(fmExt);
			System.out.printf("\nsc:%.4f",scorePlace);
			System.out.printf("\nsc2:%.4f", fmExt.mapScore[37][37]);
		}
		
	}

}
