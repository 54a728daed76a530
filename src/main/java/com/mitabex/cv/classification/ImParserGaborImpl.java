package com.mitabex.cv.classification;

import com.mitabex.cv.dict.VisDict;
import com.mitabex.cv.dict.VisWord;
import com.mitabex.cv.dict.WordFreq;
import com.mitabex.cv.filter.Filter;
import com.mitabex.cv.filter.FilterGenerator;
import com.mitabex.cv.utility.MyImage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ImParserGaborImpl implements ImParser {
	
	public static final int STRUC_SCALES=1;
	public static final int STRUC_ORIENS=36;
	public static final double STRUC_SCALE_FACT=0.5;
	
	public static final int TEXT_SCALES=2;
	public static final int TEXT_ORIENS=8;
	public static final double TEXT_SCALE_FACT=0.5;
	public static final int PATCH_SIZE=40;
	
	Filter[][] strucFilters=new Filter[STRUC_SCALES][STRUC_ORIENS];
	Filter[][] textFilters=new Filter[TEXT_SCALES][TEXT_ORIENS];
	
	VisDict dict=new VisDict();
	
	public ImParserGaborImpl(String dictName)
	{
		generateFilters();
		dict.loadDict(dictName);
	}
	public ImParserGaborImpl()
	{
		generateFilters();
	}
	public void generateFilters()
	{
		//generate structure filters
		for(int i=0;i< STRUC_SCALES;i++)
		{
			for(int j=0;j< STRUC_ORIENS;j++)
			{
				strucFilters[i][j]=FilterGenerator.generateGaborFilter(
						(i+1)*STRUC_SCALE_FACT, j*360/STRUC_ORIENS);
				
			}
		}
		
		//generate texture filters
		for(int i=0;i< TEXT_SCALES;i++)
		{
			for(int j=0;j< TEXT_ORIENS;j++)
			{
				textFilters[i][j]=FilterGenerator.generateGaborFilter(
						(i+1)*TEXT_SCALE_FACT, j*360/TEXT_ORIENS);
			}
		}
	}
	/*
	 * sigmoid的值域是(-steepness, steepness)
	 */
	public double sigmoid(double value, double steepness)
	{
		double result;
		
		result= steepness*(2/(1+Math.exp(-2*value/steepness))-1);
		
		return result;
	}
	/*
	 * Compute response for structure filters: normalize the responses by their average,
	 * apply sigmoid, then count the strongest scale/orientation of each patch
	 */
	public ArrayList<WordFreq> structureResponse(
				double[][][][] strucFiltered, int rows, int cols)
	{
		double sum=0;
		double avg=0;
		ArrayList<WordFreq> words=new ArrayList<WordFreq>();
		
		for(int i=0;i<STRUC_SCALES;i++)
		{
			for(int j=0;j<STRUC_ORIENS; j++)
			{
				for(int k=0;k<rows;k++)
				{
					for(int l=0; l<cols;l++)
					{
						sum+=strucFiltered[i][j][k][l];
					}
				}
				avg+=sum/(rows*cols);
				sum=0;
			}
			avg=avg/STRUC_ORIENS;
			for(int j=0;j<STRUC_ORIENS; j++)
			{
				for(int k=0;k<rows;k++)
				{
					for(int l=0; l<cols;l++)
					{
						double temp=strucFiltered[i][j][k][l];
						temp=temp/avg;
						
						strucFiltered[i][j][k][l]=sigmoid(temp, 6);
					}
				}
			}
		}
		/*
		 * 如果一块patch区域中的最大响应大于阈值，
		 * 则该最大响应所在尺度，方向上的结构词频加1
		 */
		
		int[][] wordFreqs=new int[STRUC_SCALES][STRUC_ORIENS];
		
		double r=0;
		int scale_max=0;
		int orient_max=0;
		for(int row=0;row<rows-PATCH_SIZE; row+=PATCH_SIZE)
		{
			for(int col=0;col<cols-PATCH_SIZE; col+=PATCH_SIZE)
			{
				r=0;
				for(int scale=0;scale<STRUC_SCALES; scale++)
				{
					for(int ori=0;ori<STRUC_ORIENS; ori++)
					{
						for(int patchrow=0;patchrow<PATCH_SIZE; patchrow++)
						{
							for(int patchcol=0;patchcol<PATCH_SIZE; patchcol++)
							{
								if(strucFiltered[scale][ori][row+patchrow][col+patchcol]>r)
								{
									scale_max=scale;
									orient_max=ori;
									r=strucFiltered[scale][ori][row+patchrow][col+patchcol];
								}
							}
						}
					}
				}
				
				if(r>2.8) 
				{
					wordFreqs[scale_max][orient_max]++;

				}
			}
		}
		
		for(int i=0;i<STRUC_SCALES;i++)
		{
			for(int j=0;j<STRUC_ORIENS; j++)
			{
				VisWord word=dict.findStrucWord(i, j);
				if(word==null)
				{
					System.out.println("cannot find the structure word, what a suprise!");
					continue;
				}
				WordFreq freq=new WordFreq();
				freq.wordID=word.getWordID();
				freq.freq=wordFreqs[i][j];
				
				words.add(freq);
			}
		}
		
		return words;
	}
	/*
	 * 对每个patch计算归一化的纹理直方图，
	 * 在词典中找到对应的纹理词，并统计各词的词频
	 */
	public ArrayList<WordFreq> textureResponse(
			double[][][][] textFiltered, int rows, int cols)
	{
		HashMap<Integer, Integer> wordFreqs=new HashMap<Integer, Integer>();
		for(int i=0;i<rows-PATCH_SIZE; i+=PATCH_SIZE)
		{
			for(int j=0;j<cols-PATCH_SIZE; j+=PATCH_SIZE)
			{
				//initialize one patch
				double[] histPatch=new double[TEXT_SCALES*TEXT_ORIENS];
				for(int patchrow=0; patchrow<PATCH_SIZE;patchrow++)
				{
					for(int patchcol=0; patchcol<PATCH_SIZE;patchcol++)
					{
						for(int scale=0;scale<TEXT_SCALES;scale++)
						{
							for(int ori=0;ori<TEXT_ORIENS;ori++)
							{
								histPatch[scale*TEXT_ORIENS+ori]+=textFiltered[scale][ori][i+patchrow][j+patchcol];
							}
						}
					}
				}
				
				//normalize the histogram
				double sum=0;
				for(int l=0;l<histPatch.length;l++)
				{
					sum+=histPatch[l];
				}
				for(int l=0;l<histPatch.length;l++)
				{
					histPatch[l]/=sum;
				}

				
				//find the visWord
				VisWord visword=dict.findTextWord(histPatch);
				if(visword==null) {
					continue;
				}
				
				// update the word frequency table
				if(!wordFreqs.containsKey(visword.getWordID()))
				{
					wordFreqs.put(visword.getWordID(), 1);
				}
				else
				{
					int freqs=wordFreqs.get(visword.getWordID());
					wordFreqs.put(visword.getWordID(), freqs+1);
				}
				
			}
		}
		
		ArrayList<WordFreq> words=new ArrayList<WordFreq>();
		Iterator<Map.Entry<Integer, Integer>> it=wordFreqs.entrySet().iterator();
		while(it.hasNext())
		{
			Map.Entry<Integer, Integer> entry=(Map.Entry<Integer, Integer>)it.next();
			Integer key=entry.getKey();
			Integer value=entry.getValue();
			
			WordFreq wordFreq=new WordFreq();
			wordFreq.wordID=key;
			wordFreq.freq=value;
			
			words.add(wordFreq);
		}
		return words;
		
	}

	@Override
	public ImRepresentation parseImage(String fileName) {
		/*
		 *步骤：
			1， load image
			2， convert to gray
			3， filter with structure filter
			4， compute structure representation
			5， filter with texture filter
			6， compute texture representation
			7， 将结构和纹理wordFreq放在一起
		 */
		ImRepresentation repre=new ImRepresentation();
		MyImage image=new MyImage();
		try {
			image.loadFromFile(new File(fileName));
			
			short[][] grayMatrix=image.getGrayLattice();
			int rows=image.getRows();
			int cols=image.getCols();
			
			double[][][][] strucFiltered=new double[STRUC_SCALES][STRUC_ORIENS][rows][cols];  
			
			for(int i=0;i< STRUC_SCALES;i++)
			{
				for(int j=0;j< STRUC_ORIENS;j++)
				{
					strucFilters[i][j].filter(grayMatrix, strucFiltered[i][j]);
				}
			}
			
			//compute structure response
			ArrayList<WordFreq> strucResponses=structureResponse(strucFiltered, rows, cols);
			
			
			double[][][][] textFiltered=new double[TEXT_SCALES][TEXT_ORIENS][rows][cols];
			for(int i=0;i< TEXT_SCALES;i++)
			{
				for(int j=0;j< TEXT_ORIENS;j++)
				{
					textFilters[i][j].filter(grayMatrix, textFiltered[i][j]);
				}
			}
			
			ArrayList<WordFreq> textResponses=textureResponse(textFiltered, rows, cols);
			
			
			repre.addWords(strucResponses);
			repre.addWords(textResponses);
			
			return repre;
		} catch (IOException e) {
			System.out.println("Cannot load image"+fileName);
			
			e.printStackTrace();
		}
		
		return repre;
	}
	/*
	 * 计算图像中每个patch归一化后的纹理直方图。
	 */
	public ArrayList<double[]> getTextureHists(String fileName)
	{
				
			ArrayList<double[]> hists=new ArrayList<double[]>();
			
			ImRepresentation repre=new ImRepresentation();
			MyImage image=new MyImage();
			try {
				image.loadFromFile(new File(fileName));
				
				short[][] grayMatrix=image.getGrayLattice();
				int rows=image.getRows();
				int cols=image.getCols();
				
				double[][][][] textFiltered=new double[TEXT_SCALES][TEXT_ORIENS][rows][cols];  
				
				for(int i=0;i< TEXT_SCALES;i++)
				{
					for(int j=0;j< TEXT_ORIENS;j++)
					{
						textFilters[i][j].filter(grayMatrix, textFiltered[i][j]);
					}
				}
				
				for(int i=0;i<rows-PATCH_SIZE; i+=PATCH_SIZE)
				{
					for(int j=0;j<cols-PATCH_SIZE; j+=PATCH_SIZE)
					{
						//initialize one patch
						double[] histPatch=new double[TEXT_SCALES*TEXT_ORIENS];
						for(int patchrow=0; patchrow<PATCH_SIZE;patchrow++)
						{
							for(int patchcol=0; patchcol<PATCH_SIZE;patchcol++)
							{
								for(int scale=0;scale<TEXT_SCALES;scale++)
								{
									for(int ori=0;ori<TEXT_ORIENS;ori++)
									{
										histPatch[scale*TEXT_ORIENS+ori]+=textFiltered[scale][ori][i+patchrow][j+patchcol];
									}
								}
							}
						}
						
						//normalize the histogram
						double sum=0;
						for(int l=0;l<histPatch.length;l++)
						{
							sum+=histPatch[l];
						}
						for(int l=0;l<histPatch.length;l++)
						{
							histPatch[l]/=sum;
						}
						
						hists.add(histPatch);
					}
				}
				
				return hists;
			} catch (IOException e) {
				System.out.println("Cannot load image"+fileName);
				
				e.printStackTrace();
			}
			return hists;
		
	}
	public static void main(String[] args) {
		ImParserGaborImpl parser=new ImParserGaborImpl("/Users/someuser/temp/images/dict.data");
		ImRepresentation repre=parser.parseImage("/Users/someuser/temp/images/x12small.jpg");
		
		ArrayList<WordFreq> freqs=repre.getWordFreqs();
		for(WordFreq freq:freqs)
		{
			System.out.printf("\nword id:%d, freq:%d", freq.wordID, freq.freq);
		}
	}
}
