/*
 * Keeps an ordered collection of templates and moves it to and from text, either on the local disk
 * or through a Hadoop FileSystem. There are two formats: a block format read by loadLST and
 * written by writeLST, and a lined format of one lstToString line per template, read through
 * stringToLST. The class also builds new templates by drawing bases from stored ones, at random or
 * in sort order, and merges collections. IDs come from a running counter in addLST, while the
 * lined loaders keep the IDs parsed from each line.
 */
package com.mitabex.cv.LST;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;
import java.util.StringTokenizer;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class LSTemplates {
	
	ArrayList<LSTemplate> lsts = new ArrayList<LSTemplate>();
	/**
	 * Next ID that addLST hands out; it only grows.
	 */
	int lastLSTID = 0;
	
	public void addLST(LSTemplate lst){
		lst.setLSTID(lastLSTID++);
		lsts.add(lst);
	}
	
	public int getLSTSize(){
		return lsts.size();
	}
	
	public LSTemplate getLST(int at){
		return lsts.get(at);
	}
	
	/**
	 * Returns the same base objects, not copies, so changes to them show in the templates.
	 */
	public ArrayList<ActiveBase> getAllBasis(){
		ArrayList<ActiveBase> abs = new ArrayList<ActiveBase>();
		
		Iterator<LSTemplate> it = this.lsts.iterator();
		while ( it.hasNext() ){
			LSTemplate temp = it.next();
			Iterator<ActiveBase> iterator = temp.activeBasis.iterator();
			while ( iterator.hasNext() ){
				ActiveBase ab = iterator.next();
				abs.add(ab);
			}
		}
		
		return abs;
	}
	
	/**
	 * Sorts a copy of all bases by ActiveBase's natural order and takes the first filterNum, which
	 * throws if there are fewer in total. The new hogs rows are zero arrays of length 9.
	 */
	public LSTemplate genDenseLST2(int filterNum){
		ArrayList<ActiveBase> abs = getAllBasis();
		Collections.sort(abs);
		
		LSTemplate lst = new LSTemplate();
		lst.hogs = new double[filterNum][];
		lst.cellHoGLength = 9;
		
		for(int i=0;i<filterNum;i++){
			lst.addBase(abs.get(i));
			lst.hogs[i] = new double[lst.getCellHoGLength()];
		}
		
		return lst;
	}
	
	/**
	 * Repeatedly picks a random template and takes its bases in order, with their hogs rows, until
	 * filterNum are collected. A template can be picked again, so bases may repeat. Each picked
	 * template needs one hogs row per base, and cellHoGLength ends up as that of the last template
	 * drawn.
	 */
	public LSTemplate genDenseLST(int filterNum){
		LSTemplate lstRet = new LSTemplate();
		lstRet.hogs = new double[filterNum][];
		lstRet.cellHoGLength = 9;
		
		int num = 0;
		while(num < filterNum){
			LSTemplate temp = lsts.get( (int)(Math.random()*this.lsts.size()) );
			int idx = 0;
			Iterator<ActiveBase> it = temp.activeBasis.iterator();
			while ( it.hasNext() ){
				ActiveBase ab = it.next();
				lstRet.addBase(ab);
				lstRet.hogs[num] = temp.hogs[idx++];
				lstRet.cellHoGLength = temp.getCellHoGLength();
				num++;
				if ( num == filterNum ){
					return lstRet;
				}
			}
		}
		return lstRet;
	}
	
	/**
	 * Reads one block: a header line "base count,histogram length", then one line per base with
	 * six fields followed by the histogram values. Every histogram value is then divided by one
	 * sum over all bases, so two bases with bin sums 3 and 1 end with sums 0.75 and 0.25. An empty
	 * line ends the block early, and that template is not added.
	 */
	public void loadLST(BufferedReader br) throws IOException{
		String str = br.readLine();
		StringTokenizer st = new StringTokenizer(str, ",");
		int num = Integer.parseInt(st.nextToken());
		int hogLength = Integer.parseInt(st.nextToken());
		
		LSTemplate lst = new LSTemplate();
		lst.activeBasis = new ArrayList<ActiveBase>();
		lst.setCellHoGLength(hogLength);
		lst.hogs = new double[num][hogLength];
		
		double sum = 0;
		for(int i=0;i<num;i++){
			str = br.readLine();
			if ( str.isEmpty() ){
				return;
			}
			
			st = new StringTokenizer(str, ",");
			
			int x = Integer.parseInt(st.nextToken());
			int y = Integer.parseInt(st.nextToken());
			int ori = Integer.parseInt(st.nextToken());
			double Mm = Double.parseDouble(st.nextToken());
			double Mm1 = Double.parseDouble(st.nextToken());
			double gain = Double.parseDouble(st.nextToken());
			
			ActiveBase ab = new ActiveBase();
			ab.xInBBox = x;
			ab.yInBBox = y;
			ab.ori = ori;
			ab.Mm = Mm;
			ab.Mm1 = Mm1;
			ab.gain = gain;
			
			lst.addBase(ab);
			
			for(int j=0;j<hogLength;j++){
				lst.hogs[i][j] = Double.parseDouble(st.nextToken());
				sum += lst.hogs[i][j];
			}			
		}
		
		// Putting the zero test in the loop condition skips normalization when all values sum to
		// 0.
		for(int i=0;i<num && sum != 0;i++){
			for(int j=0;j<hogLength;j++){
				lst.hogs[i][j] /= sum;				
			}
		}
		this.addLST(lst);		
	}
	
	/**
	 * Uses a default Configuration; the first line gives the number of blocks to read.
	 */
	public void loadLSTsFromHDFS(String path) throws IOException{
		Configuration conf = new Configuration();
		FileSystem hdfs = FileSystem.get(conf);
		Path file = new Path(path);
		
		FSDataInputStream in = hdfs.open(file);
		InputStreamReader isr = new InputStreamReader(in);
		BufferedReader br = new BufferedReader(isr);
		
		String str = br.readLine();
		int num = Integer.parseInt(str);
		
		for(int i=0;i<num;i++){
			loadLST(br);
		}
		
		br.close();
		in.close();
	}
	
	/**
	 * Each non-empty line becomes one template through stringToLST, keeping its parsed ID;
	 * lastLSTID is not advanced here.
	 */
	public void loadLinedLSTsFromHDFS(Configuration conf, 
									  String archiveFilePath) throws IOException{
		FileSystem hdfs = FileSystem.get(conf);
		Path file = new Path(archiveFilePath);
		
		FSDataInputStream in = hdfs.open(file);
		InputStreamReader isr = new InputStreamReader(in);
		BufferedReader br = new BufferedReader(isr);
		
		String str = null;
		while( ( str = br.readLine() ) != null ){
			if ( str.isEmpty() ){
				continue;
			}
			
			LSTemplate lst = new LSTemplate();
			lst.stringToLST(str);
			this.lsts.add(lst);
		}
		
		br.close();
		in.close();		
	}
	
	/**
	 * Local-file counterpart of loadLinedLSTsFromHDFS, reading with the platform default charset.
	 */
	public void loadLinedLSTs(String path) throws IOException{
		File in = new File(path);
		FileInputStream fis = new FileInputStream(in);
		InputStreamReader isr = new InputStreamReader(fis);
		BufferedReader br = new BufferedReader(isr);
		
		String str = null;
		while( ( str = br.readLine() ) != null ){
			if ( str.isEmpty() ){
				continue;
			}
			
			LSTemplate lst = new LSTemplate();
			lst.stringToLST(str);
			this.lsts.add(lst);
		}
		
		br.close();
		fis.close();
	}
	
	
	/**
	 * Local-file counterpart of loadLSTsFromHDFS: a count line, then that many blocks through
	 * loadLST.
	 */
	public void loadLSTs(String path) throws IOException{
		File in = new File(path);
		InputStream is = new FileInputStream(in);
		InputStreamReader isr = new InputStreamReader(is);
		BufferedReader br = new BufferedReader(isr);
		
		String str = br.readLine();
		int num = Integer.parseInt(str);
		
		for(int i=0;i<num;i++){
			loadLST(br);
		}
		
		br.close();
		is.close();
	}
	
	/**
	 * Writes one block in the format loadLST reads. When hogs is null, nine zeros are written per
	 * base whatever the header's histogram length says.
	 */
	public void writeLST(BufferedWriter bw, LSTemplate lst) throws IOException{
		String str = String.format("%d,%d\n", lst.activeBasis.size(),
				lst.getCellHoGLength());
		bw.write(str);
		Iterator<ActiveBase> it = lst.activeBasis.iterator();
		int idx = 0;
		while ( it.hasNext() ){
			ActiveBase ab = it.next();
			
			str = String.format(Locale.ROOT, "%d,%d,%d,%.4f,%.4f,%.4f", 
					ab.xInBBox, ab.yInBBox, ab.ori, ab.Mm, ab.Mm1, ab.gain);
			
			if ( lst.hogs == null ){
				for(int i=0;i<9;i++){
					str += String.format(Locale.ROOT, ",%.4f", 0.0f);
				}
			}else{
				for(int i=0;i<lst.hogs[idx].length;i++){
					str += String.format(Locale.ROOT, ",%.4f", lst.hogs[idx][i]);
				}
			}
			
			str+="\n";
			
			bw.write(str);			
			idx++;
		}
	}
	
	/**
	 * Writes a count line, then one block per template; IOExceptions are printed rather than
	 * thrown, so callers cannot see a failed write.
	 */
	public void saveLSTsHDFS(Configuration conf, String path){
		try {
			
			FileSystem hdfs = FileSystem.get(
								URI.create(path), conf );
			FSDataOutputStream os = hdfs.create( new Path(path) );
			OutputStreamWriter osw = new OutputStreamWriter(os);
			BufferedWriter bw = new BufferedWriter(osw);
			
			String str = String.format("%d\n", this.lsts.size());
			bw.write(str);
			
			Iterator<LSTemplate> it = this.lsts.iterator();
			while ( it.hasNext() ){
				LSTemplate lst = it.next();
				writeLST(bw, lst);
			}			
			
			bw.close();
			os.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Same layout as saveLSTsHDFS, written to a local file, with IOExceptions passed to the
	 * caller.
	 */
	public void saveLSTs(String path) throws IOException{
		File out = new File(path);
		OutputStream os = new FileOutputStream(out);
		OutputStreamWriter osw = new OutputStreamWriter(os);
		BufferedWriter bw = new BufferedWriter(osw);
		
		String str = String.format("%d\n", this.lsts.size());
		bw.write(str);
		
		Iterator<LSTemplate> it = this.lsts.iterator();
		
		while ( it.hasNext() ){
			LSTemplate lst = it.next();
			writeLST(bw, lst);
		}
		
		bw.close();
		os.close();
	}
	
	/**
	 * Writes one lstToString line per template, with no count line, in the format the lined
	 * loaders read.
	 */
	public void saveLinedLSTs(Configuration conf, String outputPath) throws IOException{
		FileSystem fs = FileSystem.get(conf);
		FSDataOutputStream os = fs.create(new Path(outputPath));
		BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(os));
		
		for(LSTemplate lst : this.lsts){
			String line = lst.lstToString();
			line+="\n";
			bw.write(line);
		}
		
		bw.close();
		os.close();
	}
	
	
	/**
	 * Builds baseNum templates. Each draws fusedPartNum bases at random, with replacement, from
	 * one randomly chosen template, and shares the base objects and hogs rows with it. The chosen
	 * template must have at least one base and matching hogs rows.
	 */
	public LSTemplates genExtendedLSTs(int baseNum, int fusedPartNum){
		LSTemplates lstsExt = new LSTemplates();
		
		for(int i=0;i<baseNum;i++){
			LSTemplate base = this.getLST(
					(int)(Math.random()*this.getLSTSize()) );
			LSTemplate baseExt = new LSTemplate();
			baseExt.hogs = new double[fusedPartNum][];
			for(int j=0;j<fusedPartNum;j++){
				int sampledBasis = base.getBasisNum();
				sampledBasis = (int)(Math.random()*sampledBasis);
				ActiveBase ab = base.getABase(sampledBasis);
				baseExt.addBase(ab);
				baseExt.hogs[j] = base.hogs[sampledBasis];	
				baseExt.cellHoGLength = base.cellHoGLength;
			}
			lstsExt.addLST(baseExt);
		}		
		
		return lstsExt;
	}
	
	/**
	 * addLST overwrites each template's ID in sequence across all inputs, and the template objects
	 * stay shared with the source collections.
	 */
	public static LSTemplates combineTemplates(ArrayList<LSTemplates> as){
		LSTemplates lstsRet = new LSTemplates();
		
		Iterator<LSTemplates> it = as.iterator();
		while( it.hasNext() ){
			LSTemplates temp = it.next();
			for(LSTemplate lst : temp.lsts){
				lstsRet.addLST(lst);
			}
		}
		
		return lstsRet;
	}
	
	
	/**
	 * Loads a lined file from a fixed local path and discards the result.
	 */
	public static void main(String[] args) throws IOException{
		LSTemplates lsts = new LSTemplates();
		
		lsts.loadLinedLSTs("/Users/someuser/sketch_person.data");
		
	}
	
	
}
