/*
 * Static helpers for file and stream I/O: joining paths with '/', copying whole files or streams
 * into byte arrays, files or other streams, reading extensions, deleting or emptying folders,
 * zipping a folder tree, unzipping into a target folder and making uniquely named directories.
 * Every copy loop uses the same 16 KB buffer per thread from a ThreadLocal, so on one thread a
 * buffer-using call nested inside another's copy loop would overwrite data still in use. Zipping
 * walks the folder recursively and writes a directory entry followed by each child under a growing
 * prefix. Unzipping drops the first path segment of each entry and refuses entries whose canonical
 * path leaves the target folder.
 */
package com.mitabex.cv.LST.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class FileUtil 
{
    /**
     * Each thread lazily gets its own 16384-byte array on its first get(), so concurrent callers
     * never share a buffer and repeated copies allocate nothing new.
     */
    private static final ThreadLocal<byte[]> BYTE_BUFFERS = new ThreadLocal<byte[]>() 
	{
		@Override
		protected byte[] initialValue() 
		{
			return new byte[16384];
		}
	};
    
    /** join a path using '/' */
    public static String joinPath(String parent, String child)
    {
        boolean parentEndOfSplit = parent.endsWith("/");
        boolean childStartOfSplit = child.startsWith("/");
       
        // Exactly one slash is kept at the seam: ("a/", "/b") drops the child's leading slash to
        // give "a/b", ("a", "b") inserts one to give "a/b", and when only one side has a slash the
        // two are simply concatenated.
        if(childStartOfSplit && parentEndOfSplit)
        {
            return parent + child.substring(1);
        }
        else if(!childStartOfSplit && !parentEndOfSplit)
        {
            return parent + '/' + child;
        }
        else
        {
            return parent + child;
        }
    }
    
    /** Convert a file to a byte array */
    public static byte[] fileToBytes(File file)
    {
    	if(file == null) throw new NullPointerException();
    	
    	// A read failure is printed and null is returned, so callers must be ready for a null
    	// result as well as the two exceptions thrown here.
    	if(!file.exists() || file.isDirectory()) throw new IllegalArgumentException("file not exist or is a directory" + file.getAbsolutePath());
    	byte[] ret = null;
    	
    	try 
		{
			FileInputStream in = new FileInputStream(file);
			// Pre-sizing to the file length lets a typical read fill the array without it having
			// to grow.
			ByteArrayOutputStream out = new ByteArrayOutputStream((int) file.length());

			byte[] b = BYTE_BUFFERS.get();
			int n;
			while ((n = in.read(b)) != -1) 
			{
				out.write(b, 0, n);
			}
			in.close();
			ret = out.toByteArray();
			out.close();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		
		return ret;
    }
    
    public static void fileToOutputStream(File file, OutputStream out) throws IOException
    {
    	// Null, missing or directory files are rejected before opening; the caller's stream is
    	// written to but left open.
    	if(file == null || !file.exists() || file.isDirectory()) throw new IllegalArgumentException();
    	byte[] buffer = BYTE_BUFFERS.get();
		FileInputStream in = null;
		try
		{
			in = new FileInputStream(file);
			int n = -1;
			while((n = in.read(buffer)) != -1) {out.write(buffer,0,n);}
		}finally{in.close();}
    }
    
  
    
    /**
     * Copies until read reports -1; neither stream is closed, which is left to the caller.
     */
    public static void inputStreamToOutputStream(InputStream  in,OutputStream out) throws IOException{
    	byte[] buffer = BYTE_BUFFERS.get();
    	int n = -1;
    	while((n = in.read(buffer)) > -1) out.write(buffer,0,n);
    }
    
    /**
     * Any existing file is truncated; only the output stream opened here is closed, and the input
     * stays open for the caller.
     */
    public static void inputStreamToFile(InputStream  in,File outFile) throws IOException{
    	OutputStream out = new FileOutputStream(outFile);
        inputStreamToOutputStream(in,out);
        out.close();
    }
    
    /** Convert a byte array to a File */
    public static void bytesToFile(byte[] bytes, int off, int len, String fileName)
    {
    	// An existing file is overwritten, and I/O errors come back unchecked, wrapped in a
    	// RuntimeException.
    	if(bytes == null || off + len > bytes.length)
    	{
    		throw new IllegalArgumentException("Array is null or out of bound");
    	}
    		
    	try
    	{
    		OutputStream out = new BufferedOutputStream(new FileOutputStream(fileName));    		
    		try
    		{
    			out.write(bytes, off, len);
    		}
    		finally
    		{
    			out.close();
    		}
    	} 
    	catch (IOException e)
    	{
    		throw new RuntimeException(e);
    	}
    }
    
  
    /** 
     * Gets the extension of a file or null if none.  
     * @param file  The file to get the extension for.  
     * @return The extension for the file or null if none.  
     */  
    public static String getFileExtension(File file)  
    {  
        if(file.isDirectory())  
        {  
        	return null;  
        }
        
        String fileName = file.getName();  
        int i = fileName.lastIndexOf('.');  
  
        // i > 0 makes dot-files such as ".profile" have no extension, and the upper bound does the
        // same for a trailing dot such as "name."; "Photo.JPG" gives "jpg", and Locale.ENGLISH
        // keeps the lowercasing the same under any default locale.
        if(i > 0 && i < fileName.length() - 1)  
        {  
            return fileName.substring(i+1).toLowerCase(Locale.ENGLISH);  
        }  
  
        return null;  
    }
    
    public static String getFileExtension(String fileName)  
    {    
        int i = fileName.lastIndexOf('.');  
  
        if(i > 0 && i < fileName.length()-1)  
        {  
            return fileName.substring(i+1).toLowerCase(Locale.ENGLISH);  
        }  
  
        return null;  
    }
    

    
    /**
     * Same checks and error handling as the overload taking a file name.
     */
    public static void bytesToFile(byte[] bytes, int off, int len, File file)
    {
    	if(bytes == null || off + len > bytes.length)
    	{
    		throw new IllegalArgumentException("Array is null or out of bound");
    	}
    		
    	try
    	{
    		OutputStream out = new BufferedOutputStream(new FileOutputStream(file));    		
    		try
    		{
    			out.write(bytes, off, len);
    		}
    		finally
    		{
    			out.close();
    		}
    	} 
    	catch (IOException e)
    	{
    		throw new RuntimeException(e);
    	}
    }
    
    /** Delete a folder */
    public static void deleteDir(File dir)
    {
    	if(dir == null || !dir.exists()) return;
    	// Children are removed depth-first before the directory itself, because File.delete cannot
    	// remove a non-empty directory; failed deletes are ignored, and a plain file is simply
    	// deleted.
    	if(dir.isDirectory())
    	{
    		for(File subFile : dir.listFiles())
    		{
    			if(subFile.isDirectory()) deleteDir(subFile);
    			else subFile.delete();
    		}
    	}
    	
    	dir.delete();
    }
    
    /**
     * Same as deleteDir but keeps the directory itself; dir is expected to be a directory.
     */
    public static void clearDir(File dir)
    {
    	if(dir == null || !dir.exists()) return;
    	
    	for(File subFile : dir.listFiles())
		{
			if(subFile.isDirectory()) deleteDir(subFile);
			else subFile.delete();
		}
    }
    
    public static void zipFolder(File file, File zipOut) throws IOException 
    {
    	// The FileOutputStream is closed by zip.close() in the other overload when zipping
    	// succeeds.
    	zipFolder(file, new FileOutputStream(zipOut));
    }
    
    public static void zipFolder(File file, OutputStream out) throws IOException 
    {
    	// The folder's own name becomes the top-level entry: zipping ".../site" yields "site/",
    	// "site/a.txt", "site/img/" and so on.
    	if(!file.isDirectory()) throw new IllegalArgumentException(file.getAbsolutePath() + " is not a directory");
    	
    	ZipOutputStream zip = new ZipOutputStream(out);
        // An empty prefix marks the root, so its entry is just the folder name.
        addFolderToZip("", file, zip);
        zip.flush();
        zip.close();
    }
    
    private static void addFolderToZip(String path, File folder, ZipOutputStream zip) throws IOException 
    {
    	String zipEnry;
    	if(path.equals(""))
    	{
    		zipEnry = folder.getName() + "/";
    	}
    	else
    	{
    		zipEnry = path + folder.getName() + "/";
    	}
    	
    	// A directory entry is written even for empty folders, so they are recreated on unzip.
    	zip.putNextEntry(new ZipEntry(zipEnry));
    	
    	for(File file : folder.listFiles()) 
        {
            if(file.isDirectory()) 
            {
                addFolderToZip(zipEnry, file, zip);
            } 
            else 
            {
                addFileToZip(zipEnry, file, zip);
            }
        }
    }
    
    private static void addFileToZip(String path, File file, ZipOutputStream zip) throws IOException 
    {
    	String zipEntry = path + file.getName(); 
    	
    	// The helper closes the FileInputStream; each entry is closed implicitly by the next
    	// putNextEntry, and the last by zip.close().
    	addInputStreamToZip(new FileInputStream(file), zipEntry, zip);
    }
    
   
    
    /** add InputStream To Zip, and close the InputStream */
    private static void addInputStreamToZip(InputStream in, String zipEntryName, ZipOutputStream zip) throws IOException 
    {
        byte[] buffer = BYTE_BUFFERS.get();
        int read = -1;
        try
        {
        	zip.putNextEntry(new ZipEntry(zipEntryName));
            
            while((read = in.read(buffer)) > -1) 
            {
                zip.write(buffer, 0, read);
            }
        }
        finally{in.close();}
    }
    
    public static void unzip(File sourceZip, File targetFolder) throws IOException
    {
    	FileInputStream fis = new FileInputStream(sourceZip);
    	// The stream is closed through zis.close() in the other overload when unzipping succeeds.
    	unzip(new BufferedInputStream(fis), targetFolder);
    }
     
    public static void unzip(InputStream in, File targetFolder) throws IOException
    {
    	targetFolder.mkdirs();
    	
        BufferedOutputStream dest = null;
        ZipInputStream zis = new ZipInputStream(in);
        ZipEntry entry;
        while((entry = zis.getNextEntry()) != null) 
        {
            String entryPath = entry.getName();
            // With "site/img/a.png" the result is "img/a.png", "site/" becomes "" and maps to
            // targetFolder itself, and a name without '/' is kept whole because -1 + 1 is 0.
            int indexOf = entryPath.indexOf("/");
            //去除最顶层目录 ，压缩文件中删除掉第一级别的目录
            String cleanUpPath = entryPath.substring(indexOf + 1, entryPath.length());
            File targetFile = new File(targetFolder,cleanUpPath);
            // Canonical paths resolve "..", so a name like "x/../../f" that lands outside
            // targetFolder is rejected, after closing the zip stream.
            if(!isInsideFolder(targetFolder, targetFile))
            {
            	zis.close();
            	throw new IOException("Zip entry is outside of the target folder: " + entryPath);
            }
            if(entry.isDirectory())
            {
            	targetFile.mkdirs();
            }
            else
            {
            	// The thread's buffer is both the read buffer and the size of the
            	// BufferedOutputStream; parent folders are made here because file entries can come
            	// without their directory entries.
            	byte data[] = BYTE_BUFFERS.get();
            	File parentDir = targetFile.getParentFile();
            	if(parentDir != null) parentDir.mkdirs();
                // write the files to the disk
                FileOutputStream fos = new FileOutputStream(targetFile);
                dest = new BufferedOutputStream(fos, data.length);
                try
                {
                	int count;
                    // ZipInputStream.read returns -1 at the end of the current entry, so this loop
                    // copies exactly one entry.
                    while ((count = zis.read(data, 0, data.length)) != -1) 
                    {
                        dest.write(data, 0, count);
                    }
                    
                    dest.flush();
                }finally{dest.close();}
            }
        }
        
        zis.close();
    }
    
    private static boolean isInsideFolder(File folder, File file) throws IOException
    {
    	String base = folder.getCanonicalPath();
    	String path = file.getCanonicalPath();
    	// Adding the separator stops a sibling such as "/tmp/out2" from passing as inside
    	// "/tmp/out"; equality is allowed for entries that map onto the folder itself.
    	String prefix = base.endsWith(File.separator) ? base : base + File.separator;
    	return path.equals(base) || path.startsWith(prefix);
    }
    
    public static File getSystemTmpDir()
    {
    	return new File(System.getProperty("java.io.tmpdir"));
    }
    
    public static File getRandomDir(File parent, String dirPrefix)
    {
    	File localTmpDir = null;
    	while(true)
    	{
    		// Names look like "<prefix>_<random int>"; the loop keeps drawing until it finds a
    		// name that does not exist yet.
    		localTmpDir = new File(parent, String.format("%s_%d", dirPrefix, (int)(Math.random() * Integer.MAX_VALUE)));
    		if(!localTmpDir.exists()) break;
    		localTmpDir = null;
    	}
    	
    	localTmpDir.mkdirs();
    	
    	return localTmpDir;
    }
    
 
    public static void main(String[] args) throws IOException
    {
    }
}
