/*
 * Filters every image in a directory at one scale and 16 orientations, then builds a density
 * histogram of the responses. For each of M values lambda=k/10, it tilts that histogram by
 * exp(lambda*r) and records the normaliser's log and the tilted mean response. learn runs histStat
 * before paramEstimate because paramEstimate reads hist. The three tables are saved as text: M on
 * the first line, then one comma-separated line each for lam, e and lz.
 */
package com.mitabex.cv.LST;

import com.mitabex.cv.filter.FilterOperator;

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
import java.util.StringTokenizer;

public class NaturalStatEstimator {
	private String imageDir = null;
	public int M = 0;
	int  binnum = 0;
	double binsize = 0;
	double hist[] = null;
	public double e[] = null;
	public double lam[] = null;
	public double lz[] = null;
	FilteredImages filteredImages = new FilteredImages();
	
	public NaturalStatEstimator( String imageDir, int M, int binnum ) {
		this.imageDir = imageDir;
		this.M = M;
		this.binnum = binnum;
		// The bins cover responses from 0 to 6; for example, 50 bins gives a bin size of 0.12.
		binsize = (double) 6 / binnum;
		hist = new double[binnum];
		e = new double[M];
		lam = new double[M];
		lz = new double[M];
	}
	
	public void learn() throws IOException {
		double[] scales = new double[1];
		scales[0] = 0.7;
		
		FilterOperator operator = new FilterOperator( scales, 16 );
		operator.filterDir(imageDir);
		filteredImages = operator.filteredImages;
		
		histStat();
		paramEstimate();
	}
	
	public void histStat() {
		int images = filteredImages.filteredEnergy.length;
		int scales = filteredImages.filteredEnergy[0].length;
		int oris = filteredImages.filteredEnergy[0][0].length;
		
		int tot = 0;
		for( int i = 0; i < images; i++ ) {
			for( int j = 0; j < scales; j++ ) {
				for( int k = 0; k < oris; k++ ){
					// Only pixels at least the filter half-size from every edge are counted.
					int h = filteredImages.halfSizes[j];
					int sy = filteredImages.filteredEnergy[i][j][k].length;
					int sx = filteredImages.filteredEnergy[i][j][k][0].length;
					for( int x = h; x < sx - h ; x++ ) {
						for( int y = h; y < sy - h; y++ ){
							// Responses of 6 or more fall into the last bin.
							int b = Math.min( (int) Math.floor(filteredImages.filteredEnergy[i][j][k][y][x] / binsize), binnum - 1);
							hist[b] += 1;
	 						tot++;
						}
					}
				}
			}
		}
		
		for( int b = 0; b < binnum; b++ ) {
			// Dividing by binsize*tot makes the histogram a density, so that the sum of
			// hist*binsize equals 1.
			hist[b] /= binsize * tot;
		}
	}
	
	public void paramEstimate() {
		double r[] = new double[binnum];
		double Z[] = new double[M];
		// r[i] is the lower edge of bin i.
		for( int i = 0; i < binnum; i++ ) r[i] = binsize * i;
		
		for( int k = 0; k < M; k++ ) {
			System.out.println("--------------");
			double lamda = (double) k / 10;
			double p[] = new double[binnum];
			double sum = 0;
			for( int l = 0; l < binnum; l++ ) {
				// At k=0 the weight is 1, so Z=1 and lz=0 because hist is a density. At k=5,
				// lambda=0.5 favours larger responses.
				p[l] = Math.exp(lamda * r[l]) * hist[l];
				sum += p[l] * binsize;
			}
			Z[k] = sum;
			lz[k] = Math.log(Z[k]);
			for( int l = 0; l < binnum; l++ ) {
				p[l] /= Z[k];
				System.out.printf("%.4f,", p[l]);
			}
			
			for( int l = 0; l < binnum; l++ ) {
				// This accumulates into e, which relies on e starting at zeros as allocated by the
				// constructor.
				e[k] += r[l] * p[l] * binsize;
			}
			
			lam[k] = (double) k / 10;
			System.out.printf("e:%.4f,lemda:%.4f", e[k], lam[k]);
		}	
	}
	
	public void saveToFile( String filePathName ) throws IOException {
		File file = new File( filePathName );
		
		OutputStream os = new FileOutputStream( file );
		OutputStreamWriter writer = new OutputStreamWriter( os );
		BufferedWriter bw = new BufferedWriter( writer );
		
		String line = String.format("%d\n", M);
		bw.write(line);
		
		for( int i = 0; i < M; i++ ) {
			bw.write( String.format("%.4f,", lam[i]) );
		}
		bw.write("\n");
		for( int i = 0; i < M; i++ ) {
			bw.write( String.format("%.4f,", e[i]) );
		}
		bw.write("\n");
		for( int i = 0; i < M; i++ ) {
			bw.write( String.format("%.4f,", lz[i]) );
		}
		bw.close();os.close();
	}
	
	/**
	 * The file's M replaces the field, but the arrays keep their constructor length, so the file's
	 * M must not exceed it. Returns false if the lam line is empty.
	 */
	public boolean loadFromFile( String filePathName ) throws IOException {
		File file = new File( filePathName );
		
		InputStream input = new FileInputStream( file );
		InputStreamReader reader = new InputStreamReader( input );
		BufferedReader br = new BufferedReader( reader );
		
		M = Integer.parseInt(br.readLine());
		
		String line = br.readLine();
		if( line.isEmpty() ) return false;
		
		StringTokenizer tokenizer = new StringTokenizer( line, "," );
		for( int i = 0; i < M; i++ ) {
			lam[i] = Double.parseDouble(tokenizer.nextToken());
		}
		
		line = br.readLine();
		tokenizer = new StringTokenizer( line, "," );
		for( int i = 0; i < M; i++ ) {
			e[i] = Double.parseDouble(tokenizer.nextToken());
		}
		
		line = br.readLine();
		tokenizer = new StringTokenizer( line, "," );
		for( int i = 0; i < M; i++ ) {
			lz[i] = Double.parseDouble(tokenizer.nextToken());
		}
		return true;
	}
	
	public static void main( String[] args ) throws IOException {
		NaturalStatEstimator stat = new NaturalStatEstimator("/Volumes/SSD/Papers/LSTLearning/Images/neg", 50, 50);
		
		stat.learn();
		
		stat.saveToFile( "/Users/someuser/temp/nat_stat.data" );
	}
}
