/*
 * Ranks candidate tags for an image by scoring its bag-of-visual-words against per-tag gain
 * models, one model per feature type. Each model loader reads text lines through FileUtility and
 * parses each line into a tag plus a list of GainRecord entries, stored in that feature's map. The
 * dictionary loaders fill the SeqDict codebooks that turn descriptors into word IDs. Each test
 * method extracts features, maps them to word IDs, counts them with addFreq, sums lam*freq-lz over
 * a tag's records, sorts the TagGain results and prints the first few. A model and its dictionary
 * must be loaded before the matching test method runs, and the shared tags list is filled only by
 * the gist, color and SIFT parsers.
 */
package com.mitabex.cv.fpursuit.bow;

import com.mitabex.cv.dict.SeqDict;
import com.mitabex.cv.utility.DirVistor;
import com.mitabex.cv.utility.DistUtl;
import com.mitabex.cv.utility.FileUtility;
import com.mitabex.cv.utility.MyImage;
import com.midadex.isimilar.Image;
import com.midadex.isimilar.feature.GistFeaExtractor;
import com.midadex.isimilar.feature.ImFeature;
import com.midadex.isimilar.feature.ImGistFeature;
import com.midadex.isimilar.feature.ImSiftFeature;
import com.midadex.isimilar.feature.SiftFeaExtractor;
import com.midadex.isimilar.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.hadoop.conf.Configuration;

/********************************************************************************
 * 基于Bag of Word构建correspondence model,输入为词袋，输出为top N个候选标签
 * *****************************************************************************/
public class BoWProbModel {

	//标签集合
	ArrayList<String> tags = new ArrayList<>();
	//score模型，sift特征字典
	SeqDict seqDictSift = new SeqDict(4988,128);
	//score模型，颜色特征字典
	SeqDict seqDictColor = new SeqDict(2000, 216);
	//score模型，gabor特征字典
	SeqDict seqDictGabor=new SeqDict(3000,16);
	//score模型，HoG特征字典
	SeqDict seqDictHoG=new SeqDict(3000,144);

	//train gist features
	double gistFeas[][]= new double[4500][320];
	/**
	 * Records with gain at or below 0.2 are dropped when the color, Gabor, HoG and gist models are
	 * parsed; the SIFT parser uses its own 0.01 cutoff instead. testColor also reuses this value
	 * as its output threshold.
	 */
	double minGainForLoading=0.2; //the min entry gain to be loaded into memory

	//format: tag -> gain records
	HashMap<String, ArrayList<GainRecord>> tagModelsSift = new HashMap<String, ArrayList<GainRecord>>();
	/**
	 * Each map pairs a tag with its filtered records for one feature type, and the gain methods
	 * fetch them by tag. A tag missing from the map returns null, and iterating that null list
	 * throws NullPointerException.
	 */
	HashMap<String, ArrayList<GainRecord>> tagModelsColor = new HashMap<String, ArrayList<GainRecord>>();
	HashMap<String, ArrayList<GainRecord>> tagModelsGabor=new HashMap<>();
	HashMap<String, ArrayList<GainRecord>> tagModelsHoG=new HashMap<>();
	HashMap<String, ArrayList<GainRecord>> tagModelsGist=new HashMap<>();

	//old code, not used
	ArrayList<GainRecord> siftGainRecords=new ArrayList<GainRecord>();
	ArrayList<GainRecord> colorGainRecords = new ArrayList<GainRecord>();
	ArrayList<GainRecord> gaborGainRecords=new ArrayList<GainRecord>();

	/**
	 * 从文本中加载训练图片的gist特征
	 * @param fileName
	 * @throws IOException
	 */
	public void loadGistTable(Configuration conf, String fileName) throws IOException{
		// Reads exactly the first 4500 lines and takes the first 320 comma-separated doubles of
		// each into row i; extra tokens are ignored. Fewer lines throws IndexOutOfBoundsException
		// and fewer tokens throws NoSuchElementException. Row i is what a gist record's feaID
		// points to in gainGist, so this table must be loaded before testGist.
		ArrayList<String> lines = FileUtility.loadLines(conf, fileName);
		for(int i=0;i<4500;i++){
			String line=lines.get(i);
			StringTokenizer tokenizer = new StringTokenizer(line, ",");
			for(int j=0;j<320;j++){
				gistFeas[i][j]= Double.parseDouble(tokenizer.nextToken());
			}
		}
	}
	/**
	 * 从文本加载模型
	 * @param fileName 模型文件名
	 * @throws IOException
	 */
	public void loadSiftModel(Configuration conf, String fileName) throws IOException{
		// Each line describes one tag; if a tag appears on two lines, the later line replaces the
		// earlier records in the map but the tag is appended to tags a second time.
		ArrayList<String> lines = FileUtility.loadLines(conf, fileName);
		for(String line: lines){
			parseModelLineSift(line);
		}
	}
	//load trained model
	public void loadHoGModel(Configuration conf, String fileName) throws IOException
	{
		// The HoG parser does not add to tags, so testHoG only scores tags that some other loader
		// has already registered.
		ArrayList<String> lines = FileUtility.loadLines(conf, fileName);
		for(String line: lines){
			parseModelLineHoG(line);
		}
	}
	//load trained model
	public void loadGistModel(Configuration conf, String fileName) throws IOException
	{
		ArrayList<String> lines = FileUtility.loadLines(conf, fileName);
		for(String line: lines){
			parseModelLineGist(line);
		}
	}

	/**
	 * Reads from a local file path with FileInputStream rather than through the Hadoop
	 * Configuration used by the model loaders.
	 */
	private void laodSiftDict(String dictName) throws FileNotFoundException{
		seqDictSift.loadDictFromStream(new FileInputStream(new File(dictName)));
	}

	public void loadColorModel(Configuration conf, String fileName) throws IOException {
		ArrayList<String> lines = FileUtility.loadLines(conf, fileName);
		for(String line: lines){
			parseModelLineColor(line);
		}
	}
	private void laodColorDict(String dictName) throws FileNotFoundException{
		// Unlike the SIFT, HoG and Gabor dictionaries, the color dictionary is loaded through the
		// two-argument overload, with 125 as the second argument.
		seqDictColor.loadDictFromStream(new FileInputStream(new File(dictName)),125);
	}

	private void laodHoGDict(String dictName) throws FileNotFoundException{
		seqDictHoG.loadDictFromStream(new FileInputStream(new File(dictName)));
	}

	/**
	 * Like the HoG loader, this fills only tagModelsGabor; the tags that testGabor scores must
	 * come from another loader.
	 */
	public void  loadGaborModel(Configuration conf, String fileName) throws IOException {
		ArrayList<String> lines = FileUtility.loadLines(conf, fileName);
		for(String line: lines){
			parseModelLineGabor(line);
		}
	}
	private void laodGaborDict(String dictName) throws FileNotFoundException{
		seqDictGabor.loadDictFromStream(new FileInputStream(new File(dictName)));
	}

	private void addFreq(HashMap<Integer, Integer> wordFreqs, int wordID){
		// Counts occurrences of each word ID in the image. For example, IDs 7, 7, 3 produce {7:2,
		// 3:1}, and an ID seen once maps to 1.
		int freq=0;
		if(wordFreqs.containsKey(wordID)){
			freq = wordFreqs.get(wordID);
			freq++;
			wordFreqs.put(wordID, freq);
		}else{
			wordFreqs.put(wordID,1);
		}
	}

	//parse one line of the gist model
	//pattern: {tag,{feaID,gain,lam,lz}*}
	public void parseModelLineGist(String line){
		// Expects the tag followed by whole groups of four tokens. A trailing partial group throws
		// NoSuchElementException, and an empty line fails on the first nextToken. Gist is the only
		// parser that also caps gain, so only records with 0.2 < gain < 2.0 are kept. Here feaID
		// indexes a row of gistFeas rather than a visual word.
		ArrayList<GainRecord> records= new ArrayList<GainRecord>();
		StringTokenizer tokenizer = new StringTokenizer(line, ",");
		String tag=tokenizer.nextToken();
		while(tokenizer.hasMoreTokens()){
			int feaID = Integer.parseInt(tokenizer.nextToken());
			double gain = Double.parseDouble(tokenizer.nextToken());
			double lam=Double.parseDouble(tokenizer.nextToken());
			double lz=Double.parseDouble(tokenizer.nextToken());
			GainRecord record = new GainRecord();
			record.feaID=feaID;record.gain=gain; record.lam=lam; record.lz=lz;
			if(gain>minGainForLoading && gain<2.0){
				records.add(record);
			}
		}
		// The tag is registered even when every record was filtered out, so it is still scored,
		// and its gist gain is then 0.
		this.tagModelsGist.put(tag, records);
		tags.add(tag);
	}

	//parse one line of the color model
	//pattern: {tag,{feaID,gain,lam,lz}*}
	public void parseModelLineColor(String line){
		ArrayList<GainRecord> records= new ArrayList<GainRecord>();
		StringTokenizer tokenizer = new StringTokenizer(line, ",");
		String tag=tokenizer.nextToken();
		while(tokenizer.hasMoreTokens()){
			int feaID = Integer.parseInt(tokenizer.nextToken());
			double gain = Double.parseDouble(tokenizer.nextToken());
			double lam=Double.parseDouble(tokenizer.nextToken());
			double lz=Double.parseDouble(tokenizer.nextToken());
			GainRecord record = new GainRecord();
			// Only the color and SIFT parsers set feaType. testColorAndSift relies on it to send
			// each record to the right frequency map.
			record.feaType=GainRecord.COLOR_FEA;
			record.feaID=feaID;record.gain=gain; record.lam=lam; record.lz=lz;
			if(gain>minGainForLoading){
				records.add(record);
			}
		}
		this.tagModelsColor.put(tag, records);
		tags.add(tag);
	}

	//parse one line of the gabor model
	//pattern: {tag,{feaID,gain,lam,lz}*}
	public void parseModelLineGabor(String line){
		ArrayList<GainRecord> records= new ArrayList<GainRecord>();
		StringTokenizer tokenizer = new StringTokenizer(line, ",");
		String tag=tokenizer.nextToken();
		while(tokenizer.hasMoreTokens()){
			int feaID = Integer.parseInt(tokenizer.nextToken());
			double gain = Double.parseDouble(tokenizer.nextToken());
			double lam=Double.parseDouble(tokenizer.nextToken());
			double lz=Double.parseDouble(tokenizer.nextToken());
			GainRecord record = new GainRecord();
			record.feaID=feaID;record.gain=gain; record.lam=lam; record.lz=lz;
			if(gain>minGainForLoading){
				records.add(record);
			}
		}
		// This parser does not append to tags, unlike the color, SIFT and gist parsers.
		this.tagModelsGabor.put(tag, records);
	}
	//parse one line of the HoG model
	//pattern: {tag,{feaID,gain,lam,lz}*}
	public void parseModelLineHoG(String line){
		ArrayList<GainRecord> records= new ArrayList<GainRecord>();
		StringTokenizer tokenizer = new StringTokenizer(line, ",");
		String tag=tokenizer.nextToken();
		while(tokenizer.hasMoreTokens()){
			int feaID = Integer.parseInt(tokenizer.nextToken());
			double gain = Double.parseDouble(tokenizer.nextToken());
			double lam=Double.parseDouble(tokenizer.nextToken());
			double lz=Double.parseDouble(tokenizer.nextToken());
			GainRecord record = new GainRecord();
			record.feaID=feaID;record.gain=gain; record.lam=lam; record.lz=lz;
			if(gain>minGainForLoading){
				records.add(record);
			}
		}
		// As with Gabor, the tag goes only into tagModelsHoG and not into tags.
		this.tagModelsHoG.put(tag, records);
	}

	/**
	 * parse one line of the SIFT model
	 * @param line pattern: {tag,{feaID,gain,lam,lz}*}
	 */
	public void parseModelLineSift(String line){
		ArrayList<GainRecord> records= new ArrayList<GainRecord>();
		StringTokenizer tokenizer = new StringTokenizer(line, ",");
		String tag=tokenizer.nextToken();
		while(tokenizer.hasMoreTokens()){
			int feaID = Integer.parseInt(tokenizer.nextToken());
			double gain = Double.parseDouble(tokenizer.nextToken());
			double lam=Double.parseDouble(tokenizer.nextToken());
			double lz=Double.parseDouble(tokenizer.nextToken());
			GainRecord record = new GainRecord();
			record.feaType=GainRecord.SIFT_FEA;
			record.feaID=feaID;record.gain=gain; record.lam=lam; record.lz=lz;
			// SIFT records use a much lower cutoff (0.01) than minGainForLoading, so more SIFT
			// records survive parsing.
			if(gain>0.01){
				records.add(record);
			}
		}
		this.tagModelsSift.put(tag, records);
		tags.add(tag);
	}

	/**
	 * test the performace of Sift model
	 * @param imageName
	 */
	void testSift(String imageName){
		ArrayList<TagGain> tagGains = new ArrayList<TagGain>();

		//read input, using SIFT fea only
		SiftFeaExtractor extractor = new SiftFeaExtractor();
		// SIFT descriptors are extracted from the raw file bytes. Each descriptor is then turned
		// into one word ID by seqDictSift, which therefore has to be filled first.
		List<ImFeature> feas = extractor.extract(new Image(FileUtil.fileToBytes(new File(imageName))));

		//convert to seq
		HashMap<Integer, Integer> wordFreqs = new HashMap<Integer, Integer>();
		for(ImFeature fea: feas){
			ImSiftFeature siftFea = (ImSiftFeature)fea;
			double[] feaVector=siftFea.getFeaDesc();
			int wordID = seqDictSift.getWordID(feaVector);
			addFreq(wordFreqs, wordID);
		}

		//select top N
		for(String tag : this.tags){
			double gain = gainSift(tag,wordFreqs);
			TagGain tagGain = new TagGain();
			tagGain.tag=tag;
			tagGain.gain=gain;
			// Only tags scoring above 0.02 are kept. A tag whose records match none of the image's
			// words scores 0 and is dropped.
			if(gain > 0.02){
				tagGains.add(tagGain);
			}
		}

		Collections.sort(tagGains);
		// Prints at most the first five entries in the order set by TagGain's compareTo; fewer
		// survivors means fewer lines.
		int size = Math.min(5, tagGains.size());
		for(int i=0; i<size;i++){
			TagGain tagGain = tagGains.get(i);
			System.out.printf("\ntag:%s,gain:%.4f",tagGain.tag,tagGain.gain);
		}
	}

	void testHoG(String imageName) throws IOException{
		ArrayList<TagGain> tagGains = new ArrayList<TagGain>();

		//read input, using HoG fea only
		HybridFeaExtractor extractor = new HybridFeaExtractor();
		MyImage image=  new MyImage();
		image.loadFromFile(new File(imageName));
		// HoG histograms are taken from the MyImage color lattice, with the parameters 8, 2, 2 and
		// 9 passed to extractHoGFeas. Each histogram is then mapped to a word by seqDictHoG.
		ArrayList<PatchBasedFeature> feas = extractor.extractHoGFeas(image.getColorLattice(), 8, 2, 2, 9);

		//convert to seq
		HashMap<Integer, Integer> wordFreqs = new HashMap<Integer, Integer>();
		for(PatchBasedFeature fea: feas){
			double[] feaVector=fea.getHist();
			int wordID = seqDictHoG.getWordID(feaVector);
			addFreq(wordFreqs, wordID);
		}

		//select top N
		for(String tag : this.tags){
			double gain = gainHoG(tag,wordFreqs);
			TagGain tagGain = new TagGain();
			tagGain.tag=tag;
			tagGain.gain=gain;
			// There is no gain threshold here, so every registered tag is kept, including those
			// scoring 0 or below.
			tagGains.add(tagGain);
		}

		Collections.sort(tagGains);
		int size = Math.min(5, tagGains.size());
		for(int i=0; i<size;i++){
			TagGain tagGain = tagGains.get(i);
			System.out.printf("\ntag:%s,gain:%.4f",tagGain.tag,tagGain.gain);
		}
	}

	void testGist(String imageName) throws IOException{
		ArrayList<TagGain> tagGains = new ArrayList<TagGain>();

		//read input
		GistFeaExtractor extractor = new GistFeaExtractor();
		List<ImFeature> feas = extractor.extract(new Image(FileUtil.fileToBytes(new File(imageName))));
		// Only the first returned feature is used as the image's gist descriptor. Its short values
		// are widened to double so that gainGist can measure the L2 distance to rows of gistFeas.
		ImGistFeature fea=(ImGistFeature) feas.get(0);
		short[] gistFea = fea.getGistFea();
		double[] gistFeaD= new double[gistFea.length];
		for(int i=0;i<gistFea.length;i++){
			gistFeaD[i]=gistFea[i];
		}

		//select top N
		HashMap<String, TagGain> bestModels= new HashMap<String, TagGain>();
		for(String tag : this.tags){
			double gain = gainGist(tag,gistFeaD);
			TagGain tagGain = new TagGain();
			tagGain.tag=tag;
			tagGain.gain=gain;
			tagGains.add(tagGain);
		}

		Collections.sort(tagGains);
		// This method prints up to 50 tags, not five.
		int size = Math.min(50, tagGains.size());
		for(int i=0; i<size;i++){
			TagGain tagGain = tagGains.get(i);
			System.out.printf("\ntag:%s,gain:%.4f",tagGain.tag,tagGain.gain);
		}
	}

	void testColor(String imageName) throws IOException{
		//test color model
		ArrayList<TagGain> tagGains = new ArrayList<TagGain>();

		//read input, using color fea only
		HybridFeaExtractor extractor = new HybridFeaExtractor();
		MyImage image=  new MyImage();
		image.loadFromFile(new File(imageName));
		// Color features here come from extractColorFea with 5, 5, 5, while testColorAndSift and
		// testHybrid call extractColorFeas with 20, 4, 4, 4.
		ArrayList<PatchBasedFeature> feas = extractor.extractColorFea(image.getColorLattice(), 5, 5, 5);

		//convert to seq
		HashMap<Integer, Integer> wordFreqs = new HashMap<Integer, Integer>();
		for(PatchBasedFeature fea: feas){
			double[] feaVector=fea.getHist();
			int wordID = seqDictColor.getWordID(feaVector);
			addFreq(wordFreqs, wordID);
		}

		//select top N
		for(String tag : this.tags){
			double gain = gainColor(tag,wordFreqs);
			TagGain tagGain = new TagGain();
			tagGain.tag=tag;
			tagGain.gain=gain;
			// The load-time threshold minGainForLoading (0.2) also serves here as the minimum tag
			// score for output.
			if(gain > this.minGainForLoading){
				tagGains.add(tagGain);
			}
		}

		Collections.sort(tagGains);
		int size = Math.min(5, tagGains.size());
		for(int i=0; i<size;i++){
			TagGain tagGain = tagGains.get(i);
			System.out.printf("\ntag:%s,gain:%.4f",tagGain.tag,tagGain.gain);
		}
	}
	//use color & SIFT model
	void testColorAndSift(String imageName) throws IOException{
		ArrayList<TagGain> tagGains = new ArrayList<TagGain>();

		//step1: extract SIFT fea
		SiftFeaExtractor extractor = new SiftFeaExtractor();
		List<ImFeature> feas = extractor.extract(new Image(FileUtil.fileToBytes(new File(imageName))));

		//step2: extract color fea
		HybridFeaExtractor extractorHybrid = new HybridFeaExtractor();
		MyImage image=  new MyImage();
		image.loadFromFile(new File(imageName));
		// SIFT and color features are taken from the same file, through two separate loaders and
		// extractors.
		ArrayList<PatchBasedFeature> colorFeas = extractorHybrid.extractColorFeas(image.getColorLattice(), 20, 4, 4, 4);
				
		
		//step3: convert to seq
		HashMap<Integer, Integer> wordFreqsSift = new HashMap<Integer, Integer>();
		HashMap<Integer, Integer> wordFreqsColor = new HashMap<Integer, Integer>();
		for(ImFeature fea: feas){
			ImSiftFeature siftFea = (ImSiftFeature)fea;
			double[] feaVector=siftFea.getFeaDesc();
			int wordID = seqDictSift.getWordID(feaVector);
			addFreq(wordFreqsSift, wordID);
		}
		for(PatchBasedFeature fea: colorFeas){
			double[] feaVector=fea.getHist();
			int wordID = seqDictColor.getWordID(feaVector);
			addFreq(wordFreqsColor, wordID);
		}

		//select top N
		for(String tag : this.tags){
			if(tag.equals("lion")){
				int a = 0;
				a++;
			}
			//calculate
			ArrayList<GainRecord> siftRecords=this.tagModelsSift.get(tag);
			ArrayList<GainRecord> colorRecords=this.tagModelsColor.get(tag);
			ArrayList<GainRecord> hybridRecords = new ArrayList<GainRecord>();
			// The tag must be present in both tagModelsSift and tagModelsColor; a missing entry
			// passes null to addAll, which throws NullPointerException.
			hybridRecords.addAll(siftRecords);
			hybridRecords.addAll(colorRecords);

			// Sorting changes only the order in which records are added. Which records contribute,
			// and so the total, depends only on feaType and on whether the word appears.
			Collections.sort(hybridRecords);
			double sum=0;
			for(GainRecord record: hybridRecords){
				int feaID=record.feaID;
				
				int feaType = record.feaType;
				// feaType keeps the two vocabularies apart, so a SIFT record and a color record
				// that share a feaID are matched against different frequency maps. For example, a
				// SIFT record with lam=0.5 and lz=0.1, whose word occurs 3 times, adds
				// 0.5*3-0.1=1.4.
				if(feaType==GainRecord.SIFT_FEA && wordFreqsSift.containsKey(feaID)){
					int freq=wordFreqsSift.get(feaID);
					double gain = record.lam*(double)freq-record.lz;
					sum+=gain;
				}

				if(feaType==GainRecord.COLOR_FEA && wordFreqsColor.containsKey(feaID)){
					int freq=wordFreqsColor.get(feaID);
					double gain = record.lam*(double)freq-record.lz;
					sum+=gain;
				}
			}

			
			TagGain tagGain = new TagGain();
			tagGain.tag=tag;
			tagGain.gain=sum;
			tagGains.add(tagGain);
		}

		Collections.sort(tagGains);
		int size = Math.min(5, tagGains.size());
		for(int i=0; i<size;i++){
			TagGain tagGain = tagGains.get(i);
			System.out.printf("\ntag:%s,gain:%.4f",tagGain.tag,tagGain.gain);
		}
	}
	//use color & HoG model
	void testHybrid(String imageName) throws IOException{
		ArrayList<TagGain> tagGains = new ArrayList<TagGain>();

		//step1: extract HoG fea
		HybridFeaExtractor extractor = new HybridFeaExtractor();
		MyImage image=  new MyImage();
		image.loadFromFile(new File(imageName));
		ArrayList<PatchBasedFeature> hogFeas = extractor.extractHoGFeas(image.getColorLattice(), 8, 2, 2, 9);

		//step2: extract color fea
		ArrayList<PatchBasedFeature> colorFeas = extractor.extractColorFeas(image.getColorLattice(), 20, 4, 4, 4);
				
		
		//step3: convert to seq
		HashMap<Integer, Integer> wordFreqsHoG = new HashMap<Integer, Integer>();
		HashMap<Integer, Integer> wordFreqsColor = new HashMap<Integer, Integer>();
		for(PatchBasedFeature fea: hogFeas){
			double[] feaVector=fea.getHist();
			int wordID = seqDictHoG.getWordID(feaVector);
			addFreq(wordFreqsHoG, wordID);
		}
		for(PatchBasedFeature fea: colorFeas){
			double[] feaVector=fea.getHist();
			int wordID = seqDictColor.getWordID(feaVector);
			addFreq(wordFreqsColor, wordID);
		}

		//select top N
		for(String tag : this.tags){
			if(tag.equals("lion")){
				int a = 0;
				a++;
			}
			//calculate
			double gainHoG=gainHoG(tag, wordFreqsHoG);
			double gainColor=gainColor(tag, wordFreqsColor);
			
			TagGain tagGain = new TagGain();
			tagGain.tag=tag;
			tagGain.gain=gainHoG+gainColor;
			tagGains.add(tagGain);
		}

		Collections.sort(tagGains);
		int size = Math.min(5, tagGains.size());
		for(int i=0; i<size;i++){
			TagGain tagGain = tagGains.get(i);
			System.out.printf("\ntag:%s,gain:%.4f",tagGain.tag,tagGain.gain);
		}
	}
	/**
	 * test the performace of Gabor model
	 * @param imageName
	 * @throws IOException
	 */
	void testGabor(String imageName)throws IOException
	{
		ArrayList<TagGain> tagGains = new ArrayList<TagGain>();

		//read input, using Gabor fea only
		HybridFeaExtractor extractor = new HybridFeaExtractor();
		MyImage image=  new MyImage();
		image.loadFromFile(new File(imageName));
		// Gabor features are taken from the color lattice with parameter 24, and each histogram is
		// quantized through seqDictGabor.
		ArrayList<PatchBasedFeature> feas = extractor.extractGaborFeas(image.getColorLattice(), 24);

		//convert to seq
		HashMap<Integer, Integer> wordFreqs = new HashMap<Integer, Integer>();
		for(PatchBasedFeature fea: feas){
			double[] feaVector=fea.getHist();
			int wordID = seqDictGabor.getWordID(feaVector);
			addFreq(wordFreqs, wordID);
		}

		//select top N
		for(String tag : this.tags){
			double gain = gainGabor(tag,wordFreqs);
			TagGain tagGain = new TagGain();
			tagGain.tag=tag;
			tagGain.gain=gain;
			if(gain > 0.02){
				tagGains.add(tagGain);
			}
		}

		Collections.sort(tagGains);
		// Unlike the other tests, this prints every tag above 0.02 rather than only the first
		// five.
		int size = tagGains.size();
		for(int i=0; i<size;i++){
			TagGain tagGain = tagGains.get(i);
			System.out.printf("\ntag:%s,gain:%.4f",tagGain.tag,tagGain.gain);
		}
	}

	/**
	 * Adds lam*freq-lz only for records whose word occurs in the image; absent words add nothing
	 * and do not subtract lz. For example, records (word 4, lam=0.3, lz=0.2) and (word 9, lam=1,
	 * lz=0.5) with frequencies {4:2} give 0.3*2-0.2=0.4.
	 */
	private double gainSift(String tag,HashMap<Integer, Integer> wordFreqs){
		ArrayList<GainRecord> records= this.tagModelsSift.get(tag);
		double sum=0;
		for(GainRecord record: records){
			int feaID=record.feaID;
			if(!(wordFreqs.containsKey(feaID))){
				continue;
			}

			int freq=wordFreqs.get(feaID);
			double gain = record.lam*(double)freq-record.lz;
			sum+=gain;
		}

		return sum;
	}
	/**
	 * Same scoring as gainSift, applied to the color records and color word counts.
	 */
	private double gainColor(String tag,HashMap<Integer, Integer> wordFreqs){
		ArrayList<GainRecord> records= this.tagModelsColor.get(tag);
		double sum=0;
		for(GainRecord record: records){
			int feaID=record.feaID;
			if(!(wordFreqs.containsKey(feaID))){
				continue;
			}

			int freq=wordFreqs.get(feaID);
			double gain = record.lam*(double)freq-record.lz;
			sum+=gain;
		}

		return sum;
	}
	
	/**
	 * Same scoring as gainSift, applied to the HoG records; a tag with no HoG entry makes records
	 * null.
	 */
	private double gainHoG(String tag,HashMap<Integer, Integer> wordFreqs){
		ArrayList<GainRecord> records= this.tagModelsHoG.get(tag);
		double sum=0;
		for(GainRecord record: records){
			int feaID=record.feaID;
			if(!(wordFreqs.containsKey(feaID))){
				continue;
			}

			int freq=wordFreqs.get(feaID);
			double gain = record.lam*(double)freq-record.lz;
			sum+=gain;
		}

		return sum;
	}
	/**
	 * Unlike the bag-of-words gains, every record contributes here. The response is the L2
	 * distance between the image's gist and training row feaID, divided by 10, then passed through
	 * lam*resp-lz. For example, a distance of 25 with lam=0.4 and lz=0.3 adds 0.4*2.5-0.3=0.7.
	 * feaID must lie in 0..4499.
	 */
	private double gainGist(String tag,double[] fea){
		ArrayList<GainRecord> records= this.tagModelsGist.get(tag);
		double sum=0;
		for(GainRecord record: records){
			int feaID=record.feaID;
			double resp= DistUtl.L2Dist(fea, this.gistFeas[feaID])/10.0;
			double gain = record.lam*resp-record.lz;
			sum+=gain;
		}

		return sum;
	}
	/**
	 * Same scoring as gainSift, applied to the Gabor records and Gabor word counts.
	 */
	private double gainGabor(String tag,HashMap<Integer, Integer> wordFreqs){
		ArrayList<GainRecord> records= this.tagModelsGabor.get(tag);
		double sum=0;
		for(GainRecord record: records){
			int feaID=record.feaID;
			if(!(wordFreqs.containsKey(feaID))){
				continue;
			}

			int freq=wordFreqs.get(feaID);
			double gain = record.lam*(double)freq-record.lz;
			sum+=gain;
		}

		return sum;
	}
	
	public static void main(String[] args) throws IOException {
		/* create model and testing images list */
		BoWProbModel model = new BoWProbModel();
		// Only the color model and color dictionary are loaded, so tags holds exactly the color
		// model's tags, which is what testColor needs.
		model.loadColorModel(new Configuration(),"/Users/sampleuser/Corel5K/color_selected30X30_1K/part-r-00000");
		model.laodColorDict("/Users/sampleuser/Corel5K/colorDict30X30_1K.data");

		ArrayList<String> testIms = new ArrayList<String>();
		// Collects the image files under the test directory into testIms, which are then scored
		// one by one.
		DirVistor.listImgFiles("/Users/sampleuser/Corel5K/test-ims/",testIms);

		for(String testIm : testIms){
			// Prints a header for each image before testColor prints that image's top tags.
			System.out.printf("\n\n%s tags:",testIm);
			model.testColor(testIm);
		}

	}

}
