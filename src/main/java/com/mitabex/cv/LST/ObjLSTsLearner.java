/*
 * Learns templates from positive sample images. init builds the correlation map from the first
 * filter and loads the natural statistics, and it must run before learning because LSTLearner
 * reads stat's tables. Each learning call filters a batch, runs LSTLearner over every configured
 * window, and keeps a template only if prone accepts it with minGain and minFilters. Rounds take
 * either consecutive groups of images or random draws. Other methods attach average-pooled HoG
 * vectors to templates or to the sub-templates that LSTScanner derives from them.
 */
package com.mitabex.cv.LST;

import com.mitabex.cv.LST.HoG.HoGOperator;
import com.mitabex.cv.filter.FilterOperator;
import com.mitabex.cv.utility.DirVistor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.hadoop.conf.Configuration;

public class ObjLSTsLearner {
	int minFilters = 0;
	/**
	 * minGain starts at 65535 and minFilters at 0; learnRandSam overwrites both.
	 */
	double minGain = 65535;
	String posSampleDir = null;
	int lstLearned = 0;
	
	int cellSize = 8;
	int cellHoGLen = 9;
	int rowCells = 5;
	int colCells = 5;

	int subLSTStep = 5;
	int subLSTMinGain = 2;
	
	LSTemplates lsts = new LSTemplates();
	LSTemplates hoggedLSTs = new LSTemplates();
	/**
	 * The estimator only holds the tables loaded by loadNaturalStat. Its arrays have length 50, so
	 * the loaded file's M must be at most 50.
	 */
	NaturalStatEstimator stat = new NaturalStatEstimator("", 50, 50);
	ArrayList<Rectangle> lstWins = new ArrayList<Rectangle>();
	
	public void setPosSamplesDir( String dirName ) {
		posSampleDir = dirName;
	}
	
	public void loadNaturalStat( String statFile ) throws IOException {
		stat.loadFromFile(statFile);
	}
	
	public void init() throws IOException {
		double[] scales = new double[1];
		scales[0] = 0.7;
		
		FilterOperator operator = new FilterOperator( scales, 16 );
	
		CorrelationMap.construct(operator.filters[0]);
		
		loadNaturalStat("/Users/someuser/temp/nat_stat.data");
	}
	
	/**
	 * Adds nothing when the learner outputs no HoG. Otherwise it adds a template with the window
	 * bounds, the first HoG vector and an empty active basis.
	 */
	public void learnEBallHoG( ArrayList<String> fileNames, Rectangle lstWin, int cellSize, int hogLen, double epsi ) throws IOException {
		HoGDescriptorLearner learner = new HoGDescriptorLearner();
		ArrayList<double[]> hogsOutput = new ArrayList<double[]>();
		
		learner.learnHoG(fileNames, lstWin, cellSize, hogLen, epsi, hogsOutput);
		
		if( hogsOutput.size() == 0 ) return;
		LSTemplate lst = new LSTemplate();
		
		lst.topInBBox = lstWin.top;
		lst.leftInBBox = lstWin.left;
		lst.bottomInBBox = lstWin.bottom;
		lst.rightInBBox = lstWin.right;
		
		lst.globalHoG = hogsOutput.get(0);
		
		lst.activeBasis = new ArrayList<ActiveBase>();
		lsts.addLST(lst);
	}

	public void learn( ArrayList<String> fileNames, Rectangle lstWin ) throws IOException {
		double[] scales = new double[1]; 
		scales[0] = 0.7;
		
		FilterOperator operator = new FilterOperator( scales, 16 );
		
		operator.filterImages(fileNames);
		
		LSTLearner win = new LSTLearner(lstWin.top, lstWin.left, lstWin.bottom, lstWin.right, 
				50, operator.filteredImages, stat.M, stat.lam, stat.e, stat.lz, operator.getHalfSize(0, 0), minGain);

		// The pooling, chaining and learning steps run in this order on the same LSTLearner.
		win.maxPooling();
		win.binChain();
		win.lstLearn();
		LSTemplate lst = win.getLST();
		
		// A template is added only when one was learned and prone accepts it.
		if( lst != null )
			if( lst.prone( minGain, minFilters ) ){
				System.out.printf("\nlearned one new lst with filter:%d", lst.getBasisNum());
				lsts.addLST(win.getLST());
			}
	}
	
	public void learnGlobalHoG( ArrayList<String> fileNames, LSTemplate lst ) throws IOException {
		int top = Math.max( lst.topInBBox, cellSize );
		int left = Math.max( lst.leftInBBox, cellSize );
		int bottom = Math.min( lst.bottomInBBox, Configurations.getBBox().getBottom() - cellSize );
		int right = Math.min( lst.rightInBBox,  Configurations.getBBox().getRight() - cellSize );
		
		int colCells = (right - left) / cellSize;
		int rowCells = (bottom - top) / cellSize;
		
		// Pools HoG with cellHoGLen bins per cell over the template's own bounds, using a fresh
		// Hadoop Configuration.
		double[] hogPooled = HoGOperator.averagePoolBlockHoG( new Configuration(), fileNames,
				lst.topInBBox, 
				lst.leftInBBox, 
				lst.bottomInBBox,
				lst.rightInBBox, cellHoGLen);
	
		lst.globalHoG = hogPooled;
	}
	
	public void learnFromGlobalLST( Configuration conf, ArrayList<String> fileNames, LSTemplate lst ) throws IOException {
		LSTScanner scanner = new LSTScanner(lst);
		// Sub-templates use 5x5 cells of 8 pixels, minimum gain 2 and step 5. This local list
		// shadows the field, and sub-templates go into hoggedLSTs.
		ArrayList<LSTemplate> lsts = scanner.getSubLSTs(rowCells, colCells, cellSize, subLSTMinGain, subLSTStep);
		
		for( LSTemplate subLST : lsts ) {
			hoggedLSTs.addLST(subLST);
			System.out.printf("\ntop:%d,left:%d,bottom:%d,right:%d basis:%d", 
					subLST.topInBBox, subLST.leftInBBox, subLST.bottomInBBox,
					subLST.rightInBBox, subLST.getBasisNum() );
			for( ActiveBase base : subLST.activeBasis ) {
				System.out.printf(",<x:%d y:%d>", base.xInBBox, base.yInBBox);
			}
			
			double[] hogPooled = HoGOperator.averagePoolBlockHoG( conf, fileNames,
					subLST.topInBBox,
					subLST.leftInBBox,
					subLST.bottomInBBox,
					subLST.rightInBBox, cellHoGLen);
			
			subLST.globalHoG = hogPooled;
			System.out.println();
			double sum = 0;
			for( int i = 0; i < hogPooled.length; i++ ) {
				sum += hogPooled[i];
				System.out.printf("%.4f,", hogPooled[i]);
			}
			System.out.printf("sum:%.4f", sum);
		}
	}
	
	public void learn( ArrayList<String> fileNames ) throws IOException {
		ArrayList<Rectangle> lstWins = Configurations.getLSTWins();
		for( Rectangle lstWin : lstWins ) {
			learn( fileNames, lstWin );
		}
	}
	
	/**
	 * The group count is the number of files divided by imagesPerRound, capped at lstNum. Example:
	 * 105 files at 20 per round with lstNum 3 gives 5, capped to 3. Images are taken
	 * consecutively, and leftovers are never used.
	 */
	public void learn( int imagesPerRound, int lstNum ) throws IOException {
		ArrayList<String> fileNames = new ArrayList<String>();
		DirVistor.listImgFiles(posSampleDir, fileNames);
		
		int groups = fileNames.size() / imagesPerRound;
		if( groups > lstNum ) groups = lstNum;
		int imageIndex = 0;
		
		for( int i = 0; i < groups; i++ ) {
			System.out.printf("begin round:%d\n", i);
			ArrayList<String> imageSet = new ArrayList<String>();
			for( int j = 0; j < imagesPerRound; j++ ) {
				imageSet.add(fileNames.get(imageIndex++));
			}
			
			learn( imageSet );
		}
	}
	
	/**
	 * Draws images uniformly with replacement each round. The loop ends only once lsts holds
	 * lstNum accepted templates.
	 */
	public void learnRandSam( int imagesPerRound, int lstNum, double gain, int minFilters ) throws IOException {
		this.minFilters = minFilters;
		this.minGain = gain;
		
		ArrayList<String> fileNames = new ArrayList<String>();
		DirVistor.listImgFiles( posSampleDir, fileNames );
		int imageIndex = 0; 
		int round = 0;
		
		while( lsts.getLSTSize() < lstNum ){
			System.out.printf("begin round:%d\n", round++);
			ArrayList<String> imageSet = new ArrayList<String>();
			for( int j = 0; j < imagesPerRound; j++ ) {
				imageIndex = (int) (Math.random() * fileNames.size());
				imageSet.add(fileNames.get(imageIndex));
			}
			
			learn( imageSet );
		}
	}
	
	public void exportLSTs( String fileName ) throws IOException{
		lsts.saveLSTs(fileName);
	}
	
	/**
	 * Recursively appends dir + "/" + name for every file whose name contains ".jpg" or ".png"
	 * anywhere.
	 */
	public void listFiles( String dir, ArrayList<String> pathNames ) {
		File root = new File(dir);
		File[] filesOrDirs = root.listFiles();
		
		ArrayList<String> results = new ArrayList<String>();
		for ( int i = 0; i < filesOrDirs.length; i++ ) {  
			if (filesOrDirs[i].isDirectory()) {  
				listFiles( filesOrDirs[i].getAbsolutePath(), pathNames );
			} else {
                String name = filesOrDirs[i].getName(); 
                if (name.contains(".jpg") || name.contains(".png")) {
                    results.add(filesOrDirs[i].getName());
                    String pathName = dir + "/" + filesOrDirs[i].getName();
                    pathNames.add(pathName);
                }
            }
		}
	}
	
	public static void main( String[] args ) throws IOException {
		Configurations.loadConfigs("/Users/someuser/temp/lstConfig.cfg");
		
		ObjLSTsLearner learner = new ObjLSTsLearner();
		learner.setPosSamplesDir("/Users/someuser/Documents/PhD/Dataset/Clothing/train_alligned");
		learner.minGain = 1;
		learner.minFilters = 2;
		
		learner.init();
		
		learner.learnRandSam(20,2,1,2);
		learner.lsts.saveLSTs("/Users/someuser/temp/sketch_clothing.data");
	}
}
