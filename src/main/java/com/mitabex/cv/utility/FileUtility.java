/*
 * Static file helpers in three groups. Numbers and text lines go to and from files on the Hadoop
 * FileSystem that the given Configuration selects: one delimited line per numeric file,
 * newline-separated lines for text. Local bytes are copied between Files and streams. Folders are
 * zipped with their own name as the top entry, and unzipping strips that first segment again, so a
 * zipFolder then unzip round trip puts the folder's contents directly in the target. All the copy
 * loops share BYTE_BUFFERS, so each thread reuses one buffer instead of allocating one per call.
 */
package com.mitabex.cv.utility;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class FileUtility {
	/**
	 * Reads only the first line; any later lines are ignored. Each character of split is a
	 * separate delimiter, so "," and ";" can both be used with split ",;". For example "3,7,12"
	 * gives [3, 7, 12], and an empty file gives an empty list.
	 */
	public static ArrayList<Integer> loadIntegers(Configuration conf, String fileName,
			String split) throws IOException {
		ArrayList<Integer> numbers = new ArrayList<Integer>();
		FileSystem fs = FileSystem.get(conf);
		FSDataInputStream input =
				fs.open(new Path(fileName));
		BufferedReader br =
				new BufferedReader(new InputStreamReader(input));
		String line = br.readLine();
		if(line!=null){
			StringTokenizer tokenizer = new StringTokenizer(line,split);
			ArrayList strNums = new ArrayList();
			while(tokenizer.hasMoreTokens()){
				numbers.add(Integer.parseInt(tokenizer.nextToken()));
			}
		}
		br.close();
		input.close();
		return numbers;
	}
	
	/**
	 * Writes a single comma-joined line with no trailing newline, e.g. [3, 7, 12] becomes
	 * "3,7,12", which loadIntegers reads back with split ",".
	 */
	public static void saveIntegers(Configuration conf, String fileName,
			ArrayList<Integer> numbers) throws IOException {
		FileSystem fs = FileSystem.get(conf);
		FSDataOutputStream output =
				fs.create(new Path(fileName));
		BufferedWriter writer =
				new BufferedWriter(new OutputStreamWriter(output));
		
		for(int i=0;i<numbers.size();i++){
			writer.write(String.format("%d", numbers.get(i)));
			if(i!=numbers.size()-1)
				writer.write(",");
		}
		
		writer.close();
		output.close();
	}
	
	/**
	 * Puts "\n" only between elements, so the file has no trailing newline. Empty strings are
	 * written, but loadLines drops them on the way back.
	 */
	public static void saveLinesToFile(Configuration conf, String fileName,
			ArrayList<String> contents) throws IOException {
		FileSystem fs = FileSystem.get(conf);	
		FSDataOutputStream output =
				fs.create(new Path(fileName));
		BufferedWriter writer =
				new BufferedWriter(new OutputStreamWriter(output));
		
		for(int i=0;i<contents.size();i++){
			writer.write(contents.get(i));
			if(i!=contents.size()-1)
				writer.write("\n");
		}
		
		writer.close();
		output.close();
	}

	/**
	 * Decodes as UTF-8 and drops zero-length lines; a line holding only spaces is still kept.
	 */
	public static ArrayList<String> loadLines(Configuration conf,String fileName) throws IOException{
		ArrayList<String> results = new ArrayList<String>();
		FileSystem fs =  FileSystem.get(conf);
		FSDataInputStream input = fs.open(new Path(fileName));
		BufferedReader br =
				new BufferedReader(new InputStreamReader(input,"utf-8"));
		String line = null;
		while( (line =br.readLine())!=null){
			if(line.isEmpty())
				continue;
			results.add(line);
		}
		br.close();
		
		input.close();		
		return results;
	}
	
	/**
	 * Like loadIntegers, reads only the first line. Tokens are collected first and parsed after
	 * the streams are closed, e.g. "1.5,2" gives {1.5, 2.0}.
	 */
	public static double[] loadDoubles(Configuration conf, String fileName,
			String split) throws IOException {
		FileSystem fs = FileSystem.get(conf);
		FSDataInputStream input =
				fs.open(new Path(fileName));
		BufferedReader br =
				new BufferedReader(new InputStreamReader(input));
		String line = br.readLine();
		
		ArrayList<String> strNums = new ArrayList<String>();
		if(line!=null){
			StringTokenizer tokenizer = new StringTokenizer(line,split);
			while(tokenizer.hasMoreTokens()){
				strNums.add(tokenizer.nextToken());
			}
		}
		br.close();
		input.close();
		
		double[] numbers = new double[strNums.size()];
		
		for(int i=0;i<numbers.length;i++){
			numbers[i] = Double.parseDouble(strNums.get(i));
		}
		return numbers;
	}
	
	public static void saveDoubles(Configuration conf, String fileName,
			double[] numbers) throws IOException {
		FileSystem fs = FileSystem.get(conf);
		FSDataOutputStream output =
				fs.create(new Path(fileName));
		BufferedWriter writer =
				new BufferedWriter(new OutputStreamWriter(output));
		
		for(int i=0;i<numbers.length;i++){
			// Locale.ROOT forces '.' as the decimal mark, so Double.parseDouble in loadDoubles can
			// read it whatever the default locale is. Every value is rounded to four places, e.g.
			// 1.0/3 is written as "0.3333".
			writer.write(String.format(Locale.ROOT, "%.4f", numbers[i]));
			if(i!=numbers.length-1)
				writer.write(",");
		}
		
		writer.close();
		output.close();
	}
	
	/**
	 * One 16384-byte array per thread, created on that thread's first get() and kept for the
	 * thread's life. A method must finish its read/write loop before another copy on the same
	 * thread reuses the array.
	 */
	private static final ThreadLocal<byte[]> BYTE_BUFFERS = new java.lang.ThreadLocal<byte[]>() {
        @Override
        protected byte[] initialValue() {
            return new byte[1024 * 16];
        }
    };
	
	/**
	 * Ensures exactly one '/' joins the two parts: "a/" + "/b", "a" + "b" and "a/" + "b" all give
	 * "a/b". Only one leading slash is removed from child.
	 */
	public static String joinPath(String parent, String child){
		boolean parentEndOfSplit = parent.endsWith("/");
		boolean childStartOfSplit = child.startsWith("/");
		
		if(childStartOfSplit && parentEndOfSplit){
			return parent + child.substring(1);
		}else if(childStartOfSplit || parentEndOfSplit){
			return parent + child;
		}else{
			return parent + '/' + child;
		}
	}
	
	/**
	 * Throws NullPointerException for null and IllegalArgumentException for a missing file or a
	 * directory. An IOException while reading is printed and the method returns null instead of
	 * throwing.
	 */
	public static byte[] fileToBytes(File file){
        if(file == null){
            throw new NullPointerException();
        }
        
        if(!file.exists() || file.isDirectory()){
            throw new IllegalArgumentException("file not exist or is a directory" + file.getAbsolutePath());
        }
        
        byte[] ret = null;
        
        try {
            FileInputStream in = new FileInputStream(file);
            
            // Presizing to the file length lets the buffer usually hold the file without growing;
            // it still grows if the file is larger than reported.
            ByteArrayOutputStream out = new ByteArrayOutputStream((int)file.length());
            
            byte[] b = BYTE_BUFFERS.get();
            
            int n;
            while ((n = in.read(b)) != -1)
            {
                out.write(b, 0, n);
            }
            
            in.close();
            
            ret = out.toByteArray();
            
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        return ret;
    }
	
	/**
	 * Copies the file into out and closes only the file stream; out stays open for the caller.
	 */
	public static void fileToOutputStream(File file, OutputStream out) throws IOException{
	    if(file == null || !file.exists() || file.isDirectory()){
	        throw new IllegalArgumentException();
	    }
	    
	    byte[] buffer = BYTE_BUFFERS.get();
	    
	    FileInputStream in = null;
	    
	    try{
    	    in =  new FileInputStream(file);
    	    
    	    int n = -1;
    	    while ((n = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, n);
            }
	    }finally{
	        in.close();
	    }
	}
	
	/**
	 * Read all data from given input stream into given output stream.
	 * Neither stream is closed by this method.
	 * 
	 * @param in
	 * @param out
	 * @throws IOException
	 */
	public static void inputStreamToOutputStream(InputStream in, OutputStream out) throws IOException{
		byte[] buffer = BYTE_BUFFERS.get();
		int n=-1;
		// read returns -1 only at end of stream; a zero-byte read writes nothing and the loop
		// continues.
		while((n=in.read(buffer))>-1){
			out.write(buffer, 0, n);
		}
	}
	
	/**
	 * Transfer all data from given input stream into one specified file.
	 * The input stream is not closed by this method.
	 * 
	 * @param in
	 * @param outFile
	 * @throws IOException
	 */
	public static void inputStreamToFile(InputStream in, File outFile) throws IOException{
		// Creates outFile or truncates it if it exists.
		OutputStream out = new FileOutputStream(outFile);
		inputStreamToOutputStream(in, out);
		out.close();
	}
	
	public static void bytesToFile(byte[] bytes, int off, int len, String fileName){
	    // Only the upper bound off+len is checked here; other invalid ranges are left to
	    // OutputStream.write.
	    if(bytes == null || off+len>bytes.length){
	        throw new IllegalArgumentException("Array is null or out of bound");
	    }
	    
	    try {
            OutputStream out =
                    new BufferedOutputStream(new FileOutputStream(fileName));
            
            try {
                out.write(bytes, off, len);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
	}
	
	/**
	 * Get file extension
	 * 
	 * @param f File
	 * @return file extension
	 */
	public static String getFileExtension(File f) {
		if (f.isDirectory())
			return null;
		String ext = null;
		String s = f.getName();

		// Requiring i > 0 returns null for names that start with a dot, such as ".bashrc".
		// Requiring i < length-1 returns null for a trailing dot, as in "a.". "Photo.JPG" gives
		// "jpg" and "a.tar.gz" gives "gz". Locale.ENGLISH keeps lowercasing independent of the
		// default locale.
		int i = s.lastIndexOf('.');
		if (i > 0 && i < s.length() - 1) {
			ext = s.substring(i + 1).toLowerCase(Locale.ENGLISH);
		}
		
		return ext;
	}
	
	/**
	 * Get file extension
	 * 
	 * @param s file name
	 * @return file extension
	 */
	public static String getFileExtension(String s) {
		String ext = null;
		// Same rules as the File overload, but with no directory check; the whole string is
		// searched, including any path part.
		int i = s.lastIndexOf('.');
		if (i > 0 && i < s.length() - 1) {
			ext = s.substring(i + 1).toLowerCase(Locale.ENGLISH);
		}
		return ext;
	}
	
	public static void bytesToFile(byte[] bytes, int off, int len, File file){
		if(bytes == null || off+len>bytes.length){
			throw new IllegalArgumentException("Array is null or out of bound");
		}
		
		try {
			OutputStream out =
					new BufferedOutputStream(new FileOutputStream(file));
			
			try {
				out.write(bytes, off, len);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	/**
	 * Delete given directory
	 * 
	 * @param dir
	 */
	public static void deleteDir(File dir){
		if(dir == null || !dir.exists())
			return;
		
		if(dir.isDirectory()){
			for(File subFile : dir.listFiles()){
				if(subFile.isDirectory())
					deleteDir(subFile);
				else
					subFile.delete();
			}
		}
		dir.delete();
	}
	
	/**
	 * Clear given directory
	 * 
	 * @param dir
	 */
	public static void clearDir(File dir){
		if(dir == null || !dir.exists())
			return;
		
		// Deletes everything inside dir but keeps dir itself.
		for(File subFile : dir.listFiles()){
			if(subFile.isDirectory())
				deleteDir(subFile);
			else
				subFile.delete();
		}
	}
	
	/** 
     * 压缩文件夹 
     * @param src 
     * @param dest 
     */  
    public static void zipFolder(File src, File dest) throws IOException{  
    	// The FileOutputStream is closed when zipFolder closes the ZipOutputStream wrapping it.
    	zipFolder(src, new FileOutputStream(dest));
    }
    
    /**
     * The source folder's own name becomes the top entry. For example, folder "data" containing
     * "a.txt" yields the entries "data/" and "data/a.txt". dest is closed when this returns
     * normally.
     */
    public static void zipFolder(File src, OutputStream dest) throws IOException{
    	if(!src.isDirectory()){
    		throw new IllegalArgumentException(src.getAbsolutePath()+" is not a directory");
    	}
    	
    	ZipOutputStream out = new ZipOutputStream(dest);
    	addFolderToZip("", src, out);
    	out.flush();
    	out.close();
    }
    
    /**
     * Folder entry names end in '/', which ZipEntry treats as a directory. That name is passed
     * down as the prefix for every child, building nested paths.
     */
    private static void addFolderToZip(String path, File folder, ZipOutputStream out) throws IOException{
    	String zipEnry = null;
    	if(path.equals("")){
    		zipEnry = folder.getName()+"/";
    	}else{
    		zipEnry = path+folder.getName()+"/";
    	}
    	out.putNextEntry(new ZipEntry(zipEnry));
    	for(File file : folder.listFiles()){
    		if(file.isDirectory()){
    			addFolderToZip(zipEnry, file, out);
    		}else{
    			addFileToZip(zipEnry, file, out);
    		}
    	}
    }
    
    private static void addFileToZip(String path, File file, ZipOutputStream out) throws IOException{
    	String zipEntry = path+ file.getName();
    	// The stream opened here is closed by addInputStreamToZip.
    	InputStream in = new FileInputStream(file);
    	
    	addInputStreamToZip(in, zipEntry, out);
    }
    
    private static void addInputStreamToZip(InputStream in, String zipEntryName, ZipOutputStream out) throws IOException{
    	byte[] buffer = BYTE_BUFFERS.get();
    	int read = -1;
    	
    	try{
    		// putNextEntry also closes the previous entry, so no closeEntry call is needed between
    		// files.
    		out.putNextEntry(new ZipEntry(zipEntryName));
    		while((read=in.read(buffer))>-1){
    			out.write(buffer, 0, read);
    		}
    	}finally{
    		in.close();
    	}
    }
    
    public static void unzip(File sourceZip, File targetFolder) throws IOException{
    	FileInputStream fis = new FileInputStream(sourceZip);
    	// The stream is closed when the other unzip closes its ZipInputStream.
    	unzip(new BufferedInputStream(fis), targetFolder);
    }
    
    /**
     * Extract the zip data from the given stream into the target folder.
     * 
     * @param in
     * @param targetFolder
     * @throws IOException
     */
    public static void unzip(InputStream in, File targetFolder) throws IOException{
    	targetFolder.mkdirs();
    	String targetRoot = targetFolder.getCanonicalPath();
    	
    	BufferedOutputStream dest = null;
        ZipInputStream zis = new ZipInputStream(in);
        ZipEntry entry;
        while((entry = zis.getNextEntry()) != null) {
        	// remove the front folder name
        	String entryPath = entry.getName();
        	// Drops everything up to the first '/', undoing zipFolder's top-folder prefix:
        	// "data/sub/a.txt" becomes "sub/a.txt" and "data/" becomes "". A name with no '/'
        	// gives -1, so substring(0) keeps it whole.
        	int indexOf = entryPath.indexOf("/");
        	String cleanUpPath = entryPath.substring(indexOf+1, entryPath.length());
        	
        	// store the new entry into the target folder
        	File targetFile = new File(targetFolder, cleanUpPath);
        	// Canonical paths resolve ".." and links, so a name like "x/../../etc/f" that lands
        	// outside targetRoot is rejected. Appending the separator stops a sibling such as
        	// "/tmp/out2" from matching root "/tmp/out". Equality is allowed for the stripped top
        	// entry, which maps to the target folder itself.
        	String targetPath = targetFile.getCanonicalPath();
        	if(!targetPath.equals(targetRoot)
        			&& !targetPath.startsWith(targetRoot.endsWith(File.separator) ? targetRoot : targetRoot + File.separator)){
        		zis.close();
        		throw new IOException("Zip entry is outside of the target folder: " + entryPath);
        	}
        	
        	if(entry.isDirectory()){
        		targetFile.mkdirs();
        		continue;
        	}
        	
            byte data[] = BYTE_BUFFERS.get();
            // Parent folders are created here because an archive may list a file before, or
            // without, its directory entry.
            targetFile.getParentFile().mkdirs();
            FileOutputStream fos = new FileOutputStream(targetFile);
            dest = new BufferedOutputStream(fos, data.length);
            
            try {
                int count;
                // -1 marks the end of the current entry only; getNextEntry then moves on to the
                // next one.
                while((count = zis.read(data, 0, data.length)) != -1) {
                    dest.write(data, 0, count);
                }
                dest.flush();
            }
            finally {
                dest.close();
            }
        }
    	
    	zis.close();
    }
    
    public static File getSystemTmpDir(){
    	return new File(System.getProperty("java.io.tmpdir"));
    }
    
    /**
     * Appends a random non-negative int to dirPrefix, e.g. "job_123456789", and retries until the
     * name does not exist under parent. The result of mkdirs is not checked.
     */
    public static File getRandomDir(File parent, String dirPrefix){
    	File localTmpDir = null;
    	
    	while(true){
	    	localTmpDir = 
	    		new File(parent, String.format("%s_%d", 
	    				dirPrefix, 
	    				(int)(Math.random()*Integer.MAX_VALUE)));
	    	if(!localTmpDir.exists())
	    		break;
	    	localTmpDir = null;
    	}
    	
    	localTmpDir.mkdirs();
    	return localTmpDir;
    }
    
	public static void main(String[] args) throws IOException {
	}
}
