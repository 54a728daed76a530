/*
 * Prepares training data for a multi-part model. It reads part labels from a comma-separated file,
 * builds positive samples from labeled images and negative samples from unlabeled ones, and
 * extracts a feature map for each image. Each part with a parent is then split into subtypes by
 * clustering its offset from the parent across the positives; this sets each sample's bestType and
 * fills the subtype filters with mean features. initDeform then averages parent-child offsets per
 * type pair to seed the link deform weights. objModel must be set before any loading, and
 * clustering must run before initDeform because initDeform groups samples by the types that
 * clustering assigns.
 */
package com.mitabex.cv.detection.mpartmodel;

import com.mitabex.cv.cluster.Cluster;
import com.mitabex.cv.cluster.Point;
import com.mitabex.cv.detection.partmodel.FeaVisualizer;
import com.mitabex.cv.detection.partmodel.FeatureMapExt;
import com.mitabex.cv.utility.DirVistor;
import com.mitabex.cv.utility.FileUtility;
import com.mitabex.cv.utility.MyImage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.hadoop.conf.Configuration;
import org.xml.sax.SAXException;

/**
 * 训练辅助：加载样本、部件聚类、初始化变形参数
 */
public class TrainHelper {
	
	public TrainHelper()
	{
		
	}
	/**
	 * posFeaMaps also keeps the maps of positives that the bound check later drops.
	 */
	ArrayList<FeatureMapExt> posFeaMaps = new ArrayList<FeatureMapExt>();
	ArrayList<FeatureMapExt> negFeaMaps = new ArrayList<FeatureMapExt>();
	ArrayList<MTrainSample> positivesInUse = new ArrayList<MTrainSample>();
	ArrayList<MTrainSample> negativesInUse = new ArrayList<MTrainSample>();
	/**
	 * One labeled part: a name and a center point (col, row) in label coordinates; parse never
	 * sets type.
	 */
	class PartItem
	{
		/**
		 * 部件名
		 */
		String partName;
		/**
		 * 部件类型
		 */
		int  type;
		int col;
		int row;
	}
	/**
	 * One parsed label line. Parts are keyed by name, so a repeated name keeps only its last
	 * point, while partNum is the count read from the line.
	 */
	class LabelRecord
	{
		int partNum;
		String fileName;
		HashMap <String,PartItem> parts = new  HashMap <String,PartItem>();
		int getPartLabelType(String partName){
			
			return 0;
		}
	}
	ArrayList<LabelRecord> records = new ArrayList<LabelRecord>();
	
	
	
	
	/**
	 * Must be assigned before loading, because the loaders size each sample by its part count;
	 * main does this.
	 */
	MObjectModel objModel = null;
	
	void loadNegSamples(String negImgDir) throws IOException
	{
		ArrayList<String> negFiles = new ArrayList<String>();
		DirVistor.listImgFiles(negImgDir, negFiles);
		for(String fn : negFiles)
		{
			FeatureMapExt fea = new FeatureMapExt();
			fea.fileName = (fn);
			MyImage myImg = new MyImage();
			myImg.loadFromFile(new File(fn));
			fea.extractFeaMap(myImg.getColorLattice());
			negFeaMaps.add(fea);
			
			MTrainSample trainSample = new MTrainSample(objModel.getPartNum());
			// Negatives use a fixed window with rows and columns 0 to 77, whatever the map's real
			// size.
			trainSample.topInFeaMap = 0;
			trainSample.bottobomInFeaMap = 77;
			trainSample.leftInFeaMap = 0;
			trainSample.rightInFeaMap = 77;
			

			trainSample.feaMap = fea;
			
			// for negative set,we do not care about the model Location in window
			// so the bestType is   0
			// and the location in window is random
			for(int i = 0;i < objModel.partNum;i++)
			{
				// Part cells fall in 20..29: Math.random()*10 lies in [0,10), 20 is added, and the
				// int cast truncates.
				trainSample.bestPartLocXInWin[i] = (int) (20+Math.random()*10);
				trainSample.bestPartLocYInWin[i] = (int) (20 + Math.random()*10);
				trainSample.bestType[i] = 0;
			}			
			trainSample.setRootLoc(20,20);//负样本的根部件放在固定位置
			
			negativesInUse.add(trainSample);
		}
	}
	public void loadPositiveSamples(String posImgDir,String labelFileName) throws IOException
	{
		ArrayList<String> posFiles = new ArrayList<String>();
		DirVistor.listImgFiles(posImgDir, posFiles);
		
		// Fills records before matching, so findRecord can only find lines loaded here.
		load(labelFileName);	
		
		
		
		for(String fn : posFiles)
		{
			LabelRecord rec = findRecord(fn);
			// Images with no matching label line, or with fewer than 12 labeled parts, are skipped
			// before any features are extracted.
			if (rec ==null ||rec.partNum<12 )
				continue;
			FeatureMapExt fea = new FeatureMapExt();
			fea.fileName = (fn);
			MyImage myImg = new MyImage();
			myImg.loadFromFile(new File(fn));
			fea.extractFeaMap(myImg.getColorLattice());
			posFeaMaps.add(fea);
			 

			
			MTrainSample trainSample = new MTrainSample(objModel.partNum);
			trainSample.isPositive =true;
			trainSample.feaMap = fea;
			trainSample.topInFeaMap = 0;
			trainSample.leftInFeaMap = 0;
			// Unlike negatives, the window spans the whole feature map, bounded by the last valid
			// row and column indices.
			trainSample.bottobomInFeaMap = fea.getFeaMapRows()-1;
			trainSample.rightInFeaMap = fea.getFeaMapCols()-1;
			
			/**
			 * 设置部件位置、检测是否部件在图像外
			 */
			boolean legalPos = true;
			for(MPart p: objModel.parts)
			{
				// Assumes the label has every model part name. Coordinates are divided by 4 with
				// truncation, so a label at col 37, row 50 maps to cell 9, 12.
				PartItem pi = rec.parts.get(p.partName);
				int col = pi.col/4;
				int row = pi.row/4;
				trainSample.bestPartLocXInWin[p.partID] = col;
				trainSample.bestPartLocYInWin[p.partID] = row;
				if (!trainSample.boundCheck(p, col, row))
				{
					// One part outside the bounds drops the whole sample.
					legalPos = false;
					break;
				}
			}
			
			if (legalPos)
				positivesInUse.add(trainSample);
			
		}
	}
	
	
	/**
	 * Returns the first record whose file name is a substring of the path, so when names overlap
	 * the earlier line wins; returns null when nothing matches.
	 */
	LabelRecord findRecord(String fn)
	{
		for(LabelRecord li : records)
		{
			if (fn.contains(li.fileName))
				return li;
		}
		return null;
	}
	/**
	 * 解析标注文件中的一行
	 * @param line
	 * @return
	 */
	LabelRecord parse(String line )
	{
		LabelRecord rec = new LabelRecord();
		// Expected layout: a count, then for each part a name, a kind and, for kind 中心, a col and
		// a row, then the file name. Missing tokens throw NoSuchElementException and bad numbers
		// throw NumberFormatException.
		StringTokenizer st = new StringTokenizer(line,",");
		rec.partNum = Integer.parseInt(st.nextToken());
		
		for(int i = 0;i < rec.partNum;i++)
		{
			PartItem pi = new PartItem();
			String p1 = st.nextToken();
			String p2 = st.nextToken();
			pi.partName = p1;
			if (p2.equals("中心"))
			{
				pi.col = Integer.parseInt(st.nextToken());
				pi.row = Integer.parseInt(st.nextToken());
			}
			else {
				System.out.println("Rectangle is not supported now!");
				// Any part that is not a center rejects the whole line, and load skips it.
				return null;
			}
			rec.parts.put(p1, pi);
		}
		rec.fileName = st.nextToken();
		return rec;
	}
	public void load(String file) throws IOException
	{
		ArrayList<String> lines = FileUtility.loadLines(new Configuration(), file);
		for(String l : lines)
		{
			LabelRecord rec = parse(l);
			if (rec!=null)
				records.add(rec);
		}
	}
	/**
	 * 初始化变形参数
	 * 
	 * 计算部件之间按type区分的偏移均值，用来设置参数[1]和[3]
	 * 其余参数保持固定值-0.1
	 */
	void initDeform()
	{
		// Counts samples per link and type pair. Offsets are summed into the link arrays, which
		// must start at zero, as they do in a new PartLink.
		int n[][][] = new int[objModel.partLinks.size()][2][2];
			// 所有正例
			for (MTrainSample posSample:this.positivesInUse) {
				// 所有根子边
				for (int i = 0; i <objModel.partLinks.size(); ++i) {
					PartLink link = objModel.partLinks.get(i);
					int parentId = link.fromPart.partID;
					int childId = link.toPart.partID;
					// bestType values must be 0 or 1 to fit the 2x2 arrays; clusterPart sets them
					// for child parts.
					int parentType = posSample.bestType[parentId];
					int childType =  posSample.bestType[childId];

					double dx = posSample.bestPartLocXInWin[childId] - posSample.bestPartLocXInWin[parentId] ;
					double dy = posSample.bestPartLocYInWin[childId] - posSample.bestPartLocYInWin[parentId] ;
					link.expectedDx[parentType][childType] += dx;
					link.expectedDy[parentType][childType] += dy;
					
					n[i][parentType][childType]++;
				}
				
			}
		
			
			for(int i = 0;i<objModel.partLinks.size();i++)
			{
				PartLink link = objModel.partLinks.get(i);
				for(int j = 0;j < 2;j++)
				{
					for(int k = 0;k < 2;k++)
					{
						// Type pairs never seen keep zero means and their -0.1 constructor
						// weights.
						if(n[i][j][k]==0)
							continue;
						link.expectedDx[j][k] /= n[i][j][k];
						link.expectedDy[j][k] /= n[i][j][k];
						// Only entries 1 and 3 get the scaled mean: dx values 4, 6 and 8 average
						// to 6, which gives a weight of 0.6.
						link.deformFilter[j][k][1] = link.expectedDx[j][k]*0.1;
						link.deformFilter[j][k][3] = link.expectedDy[j][k]*0.1;
						System.out.printf("\nlink:%d,%d->%d,dx:%.4f,dy:%.4f",i,j,k,link.expectedDx[j][k],link.expectedDy[j][k]);
					}
				}
				
			}
	}
	/**
	 * 初始化part的某个type的filter
	 * 计算所有在此type的部件特征的平均值
	 */
	double[] initPartFilter(int partID,int typeID,ArrayList<MTrainSample> samples)
	{
		MPart part = objModel.parts.get(partID);
		// The length is the part's cell width times its height times 9 values per cell; for
		// example, 5+5 by 5+5 cells gives 900.
		int dim = (part.leftCells+part.rightCells)*(part.topCells+part.bottomCells)*9;
		double feaSum[] = new double[dim];
		
		// With no samples the filter is all zeros, which avoids dividing by zero.
		if (samples.size()==0)
			return feaSum;
		for(MTrainSample p : samples)
		{
			int j = p.bestPartLocXInWin[partID];
			int i = p.bestPartLocYInWin[partID];
			
			// Each feature must have at least dim values; the sums are then averaged over the
			// sample count.
			double[] fea = p.getPartFeature(part);
			for(int m = 0;m < feaSum.length;m++)
				feaSum[m] += fea[m];
		}
		for(int i = 0;i < feaSum.length;i++)
			feaSum[i] /= samples.size();
		return feaSum;		
	}
	void visualizeSubType(int partID,int clusterID,ArrayList<MTrainSample> clusterSamples)
	{
		double feaSum[] = initPartFilter(partID,clusterID,clusterSamples);
		for(int i = 0;i < feaSum.length;i++)
		{
			// clusterID is 1-based here, so cluster 1 writes subtype 0.
			objModel.getPartType(partID, clusterID-1).partFilter[i] = feaSum[i]; 
		}
		// Reshapes the first 900 values row by row into a 10x10 grid of 9 bins, so the filter must
		// hold at least 900 values.
		double hogMap[][][] = new double[10][10][9];
		int index = 0;
		for(int i = 0;i < 10;i++)
			for(int j = 0;j < 10;j++)
				for(int k = 0;k < 9;k++)
					hogMap[i][j][k] = feaSum[index++];			
		
		FeaVisualizer feaVisulizer = new FeaVisualizer();
		try {
			feaVisulizer.loadBasis("/Users/user/temp/hogMap2");
		} catch (IOException e) {
			e.printStackTrace();
		}
		short[][][] out = feaVisulizer.visualizePart(hogMap);
		String outFile = String.format("/Users/user/Documents/temp/part-type-%d-%d.jpg",partID,clusterID);
		MyImage.writeImage(out, outFile);
	}
	
	void clusterPart()
	{
		for(int i = 0;i < objModel.partNum;i++)
		{
			clusterPart(i,this.positivesInUse);
		}
	}
	void clusterPart(int partID,ArrayList<MTrainSample> samples)
	{
		MPart part = objModel.getPart(partID);
		MPart parent = part.parent;
		// A part without a parent has no offset to cluster, and its types are left unchanged.
		if (parent ==null)
			return;
		Cluster cluster = new Cluster(2);
		for(MTrainSample s : samples)
		{
			/**
			 * 以部件相对父部件的偏移作为聚类点
			 */
			int pPX = s.getPartLocX(parent.partID);
			int pPY = s.getPartLocY(parent.partID);
			int pX = s.getPartLocX(part.partID);
			int pY = s.getPartLocY(part.partID);
			
			int dx = pX - pPX;
			int dy = pY - pPY;
			
			double pos[] = new double[2];
			pos[0]=dx;pos[1]=dy;
			Point p = new Point(2,pos);
			// Each point carries its sample so that cluster members can be mapped back.
			p.setAttr(s);
			cluster.addPoint(p);			
		}
		// No more than 2 subclusters may come out, to fit the 2x2 type arrays used by initDeform.
		cluster.splitCluster(2,0.2);
		ArrayList<Cluster> subClusters = cluster.getSubClusters();
		int i = 0;
		for(Cluster c : subClusters)
		{
			ArrayList<MTrainSample> clusterSamples = new ArrayList<MTrainSample>();
			System.out.printf("\ncluster size:%d",c.getPoints().size());
			for(Point p : c.getPoints())
			{
				MTrainSample s = (MTrainSample)p.getAttr();
				// The subcluster's 0-based index becomes this part's type in every member sample.
				s.bestType[partID] = i;
				System.out.printf("\n\t%.4f,%.4f %s",p.getVector()[0],p.getVector()[1],((MTrainSample)p.getAttr()).feaMap.fileName);
				clusterSamples.add((MTrainSample)p.getAttr());
			}
			// Incremented before visualizing, so visualizeSubType receives 1-based IDs.
			i++;
			visualizeSubType(partID,i,clusterSamples);
		}
	}

	
	public static void main(String args[]) throws IOException, ParserConfigurationException, SAXException
	{
		// Loads the config and builds the model, then loads positives and negatives, clusters the
		// parts and seeds the deform weights, in that order.
		TrainHelper th = new TrainHelper();
		File config = new File("/Users/user/Documents/workspace/DingCV/src/com/mitabex/cv/detection/mpartmodel/config-star.xml");
		MObjectConfig moc = new MObjectConfig();
		moc.parseConfig(config);
		
		MObjectModel objModel = new MObjectModel(moc);
		th.objModel = objModel;
		
		ArrayList<FeatureMapExt> posFeaMaps = new ArrayList<>();
		ArrayList<FeatureMapExt> negFeaMaps = new ArrayList<>();
		th.loadPositiveSamples("/Users/user/4/","/Users/user/4/labels_info_2013-08-20_21-21-04.txt");
		th.loadNegSamples("/Users/user/Documents/images/trainning/negs");
		th.clusterPart();
		th.initDeform();
		
	}


}
