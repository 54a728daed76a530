/*
 * Utility routines copy bytes between files, byte arrays and streams, remove directory trees, pack
 * folders into zip archives and unpack them, and create uniquely named temp directories. All copy
 * loops share one 16 KB buffer per thread, so none of these methods may hold that buffer while
 * calling another that also uses it. zipFolder and zipDirectory both put every entry under one
 * leading path segment, and unzip removes the first segment of each entry name, so an archive
 * written by either unpacks directly into the target folder.
 */
package com.midadex.isimilar.util;

import com.midadex.isimilar.io.Directory;
import com.midadex.isimilar.io.LocalFSDirectory;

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

/**
 * Widely used file utilities
 *
 */
public class FileUtil {

  /**
   * Each thread gets its own 16 KB buffer, created on first use and reused afterwards, so
   * concurrent callers never share it.
   */
  private final static ThreadLocal<byte[]> BYTE_BUFFERS = new ThreadLocal<byte[]>() {
    @Override
    protected byte[] initialValue() {
      return new byte[16384];
    }
  };
  
  /**
   * Joins with exactly one slash: "a/" + "/b", "a" + "b" and "a/" + "b" all give "a/b".
   */
  public static String joinPath(String parent, String child){
    boolean parentEndOfSplit = parent.endsWith("/");
    boolean childStartOfSplit = child.startsWith("/");
    if(childStartOfSplit && parentEndOfSplit)
      return parent + child.substring(1);
    if(!childStartOfSplit && !parentEndOfSplit)
      return parent + '/' + child;
    return parent + child;
  }

  /**
   * Convert a file to a byte[].
   * @param file file path.
   * @return null if reading the file fails.
   * @throws IllegalArgumentException if file is a directory or not exists.
   */
  public static byte[] fileToBytes(File file) {
    if (file == null)
      throw new NullPointerException();

    if (!file.exists() || file.isDirectory()) {
      throw new IllegalArgumentException("file not exist or is a directory"
          + file.getAbsolutePath());
    }

    // Stays null when an IOException is caught, which is how the documented null result comes
    // about.
    byte[] ret = null;
    try {
      FileInputStream in = new FileInputStream(file);
      // The output is presized to the file length so it rarely has to grow; the cast assumes the
      // file is smaller than 2 GB.
      ByteArrayOutputStream out = new ByteArrayOutputStream((int) file.length());
      int n;
      byte[] b = BYTE_BUFFERS.get();
      while (((n = in.read(b)) != -1)) {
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

  public static void fileToOutputStream(File file, OutputStream out) throws IOException {
    if(file == null || !file.exists() || file.isDirectory())
      throw new IllegalArgumentException();
    byte[] buffer = BYTE_BUFFERS.get();
    FileInputStream in = null;
    try{
      in = new FileInputStream(file);
      int n = -1;
      while((n = in.read(buffer)) != -1){
        out.write(buffer, 0, n);
      }
    }finally{
      in.close();
    }
  }
  
  /**
   * Copies until read reports end of stream; it closes neither stream, so the caller keeps
   * ownership of both.
   */
  public static void inputStreamToOutputStream(InputStream in, OutputStream out)
      throws IOException {
    byte[] buffer = BYTE_BUFFERS.get();
    int n = -1;
    while ((n = in.read(buffer)) > -1) {
      out.write(buffer, 0, n);
    }
  }
  
  public static void inputStreamToFile(InputStream in, File outFile) throws IOException{
    // Creates or truncates outFile; the caller still owns and closes the input stream.
    OutputStream out = new FileOutputStream(outFile);
    inputStreamToOutputStream(in, out);
    out.close();
  }

  public static void bytesToFile(byte[] bytes, int off, int len, String fileName) {
    if(bytes == null || off + len > bytes.length)
      throw new IllegalArgumentException("Array is null or out of bound");
    OutputStream out = null;
    try {
      out = new BufferedOutputStream(new FileOutputStream(fileName));
      out.write(bytes, off, len);
      out.close();
      // Setting out to null after a successful close stops the finally block from closing it
      // again; if writing fails, closeQuietly closes it instead, and the IOException is rethrown
      // wrapped in a RuntimeException.
      out = null;
    } catch (IOException e) {
      throw new RuntimeException(e);
    } finally {
      closeQuietly(out);
    }
  }
  
  public static String getFileExtension(File file){
    if(file.isDirectory())
      return null;
    String fileName = file.getName();
    int i = fileName.lastIndexOf('.');
    // i > 0 skips names that only start with a dot, and the upper bound skips a trailing dot:
    // "Photo.JPG" gives "jpg", while ".profile" and "a." give null. Locale.ENGLISH keeps
    // lowercasing the same in every default locale.
    if(i > 0 && i < fileName.length() - 1)
      return fileName.substring(i+1).toLowerCase(Locale.ENGLISH);
    else return null;
  }
  
  public static String getFileExtension(String fileName){
    int i = fileName.lastIndexOf('.');
    if(i > 0 && i < fileName.length() - 1)
      return fileName.substring(i+1).toLowerCase(Locale.ENGLISH);
    else return null;
  }

  /**
   * Same as the String overload, with FileOutputStream opened on the File directly.
   */
  public static void bytesToFile(byte[] bytes, int off, int len, File file) {
    if(bytes == null || off + len > bytes.length)
      throw new IllegalArgumentException("Array is null or out of bound");
    OutputStream out = null;
    try {
      out = new BufferedOutputStream(new FileOutputStream(file));
      out.write(bytes, off, len);
      out.close();
      out = null;
    } catch (IOException e) {
      throw new RuntimeException(e);
    } finally {
      closeQuietly(out);
    }
  }

  /**
   * Swallows the close failure because it runs only on a path where an exception is already being
   * thrown.
   */
  private static void closeQuietly(OutputStream out) {
    if (out == null)
      return;
    try {
      out.close();
    } catch (IOException ignored) {
    }
  }
  
  /**
   * Children are deleted depth first because File.delete does not remove a directory that still
   * has contents. A plain file passed as dir is simply deleted.
   */
  public static void deleteDir(File dir){
    if(dir == null || !dir.exists())
      return;
    if(dir.isDirectory()){
      for(File subFile : dir.listFiles()){
        if(subFile.isDirectory()){
          deleteDir(subFile);
        }else{
          subFile.delete();
        }
      }
    }
    dir.delete();
  }
  
  /**
   * Empties dir the same way deleteDir does but keeps dir itself.
   */
  public static void clearDir(File dir){
    if(dir == null || !dir.exists())
      return;
    for(File subFile : dir.listFiles()){
      if(subFile.isDirectory()){
        deleteDir(subFile);
      }else{
        subFile.delete();
      }
    }
  }

  public static void zipFolder(File file, File zipOut) throws IOException {
    zipFolder(file, new FileOutputStream(zipOut));
  }

  public static void zipFolder(File file, OutputStream out) throws IOException {
    if (!file.isDirectory()) {
      throw new IllegalArgumentException(file.getAbsolutePath()
          + " is not a directory");
    }
    // Closing the ZipOutputStream also closes the caller's stream.
    ZipOutputStream zip = new ZipOutputStream(out);
    addFolderToZip("", file, zip);
    zip.flush();
    zip.close();
  }

  public static void zipDirectory(Directory dir, OutputStream out) throws IOException {
    ZipOutputStream zip = new ZipOutputStream(out);

    for (String fileName : dir.listAllFiles()) {
      // Each file goes under the fixed "dir/" prefix, and no directory entry is written for it.
      addInputStreamToZip(dir.openInput(fileName), "dir/" + fileName, zip);
    }
    zip.flush();
    zip.close();
  }

  private static void addFolderToZip(String path, File folder,
      ZipOutputStream zip) throws IOException {
    String zipEnry;
    // The folder name starts each entry path: folder "conf" with "a.txt" and "sub/b.txt" yields
    // "conf/", "conf/a.txt", "conf/sub/", "conf/sub/b.txt".
    if (path.equals("")) {
      zipEnry = folder.getName() + "/";
    } else {
      zipEnry = path + folder.getName() + "/";
    }
    zip.putNextEntry(new ZipEntry(zipEnry));

    for (File file : folder.listFiles()) {
      if (file.isDirectory()) {
        addFolderToZip(zipEnry, file, zip);
      } else {
        addFileToZip(zipEnry, file, zip);
      }
    }
  }

  private static void addFileToZip(String path, File file, ZipOutputStream zip)
      throws IOException {
    String zipEntry = path + file.getName();
    addInputStreamToZip(new FileInputStream(file), zipEntry, zip);
  }

  private static void addInputStreamToZip(InputStream in, String zipEntryName,
      ZipOutputStream zip) throws IOException {
    // The shared buffer is safe here because no caller on this path holds it.
    byte[] buffer = BYTE_BUFFERS.get();
    int read = -1;
    try {
      zip.putNextEntry(new ZipEntry(zipEntryName));
      while ((read = in.read(buffer)) > -1) {
        zip.write(buffer, 0, read);
      }
    } finally {
      // Closes only the source stream; the zip entry stays open until the next putNextEntry or the
      // final close.
      in.close();
    }
  }

  public static void unzip(File sourceZip, File targetFolder)
      throws IOException {
    FileInputStream fis = new FileInputStream(sourceZip);
    unzip(new BufferedInputStream(fis), targetFolder);
  }

  public static void unzip(InputStream in, File targetFolder)
      throws IOException {
    targetFolder.mkdirs();
    BufferedOutputStream dest = null;
    ZipEntry entry;
    ZipInputStream zis = new ZipInputStream(in);
    String basePath = targetFolder.getCanonicalPath();
    // The trailing separator keeps a sibling such as "/tmp/out2" from matching the prefix of
    // "/tmp/out".
    String basePrefix = basePath.endsWith(File.separator) ? basePath
        : basePath + File.separator;
    while ((entry = zis.getNextEntry()) != null) {
      String entryPath = entry.getName();
      // strip the top-level folder from the entry path
      int indexOf = entryPath.indexOf("/");
      // With no slash, indexOf is -1 and the whole name is kept; "conf/" becomes "", which
      // resolves to targetFolder itself and is allowed by the equals check below.
      String cleanUpPath = entryPath.substring(indexOf + 1, entryPath.length());

      File targetFile = new File(targetFolder, cleanUpPath);
      String targetPath = targetFile.getCanonicalPath();
      // Canonical paths resolve ".." and links, so any entry that lands outside targetFolder
      // aborts the whole unzip with an IOException.
      if (!targetPath.equals(basePath) && !targetPath.startsWith(basePrefix)) {
        zis.close();
        throw new IOException("Zip entry is outside of the target folder: "
            + entryPath);
      }
      if (entry.isDirectory()) {
        targetFile.mkdirs();
      } else {
        byte data[] = BYTE_BUFFERS.get();
        // Parent directories are created because a file entry can come before its directory entry,
        // or without one.
        targetFile.getParentFile().mkdirs();
        FileOutputStream fos = new FileOutputStream(targetFile);
        dest = new BufferedOutputStream(fos, data.length);
        try {
          int count;
          while ((count = zis.read(data, 0, data.length)) != -1) {
            dest.write(data, 0, count);
          }
          dest.flush();
        } finally {
          dest.close();
        }
      }
    }
    zis.close();
  }
  
  public static File getSystemTmpDir(){
    return new File(System.getProperty("java.io.tmpdir"));
  }
  
  /**
   * get a random empty directory from given top tmp directory
   */
  public static File getRandomDir(File parent, String dirPrefix){
    File localTmpDir = null;
    while (true) {
      // Picks names such as "tmp_123456" until one does not exist yet, then creates it.
      localTmpDir = new File(parent, String.format("%s_%d", dirPrefix, (int)(Math.random() * Integer.MAX_VALUE)));
      if (!localTmpDir.exists()){
        break;
      }
      localTmpDir = null;
    }
    localTmpDir.mkdirs();
    return localTmpDir;
  }

  public static void main(String[] args) throws IOException {
    // Zips a directory through the Directory abstraction and unpacks the result, running
    // zipDirectory and unzip end to end.
    zipDirectory(LocalFSDirectory.open(new File("/home/demo/projects/iSimilar/conf")), new FileOutputStream("/home/demo/projects/iSimilar/conf.zip"));
    unzip(new File("/home/demo/projects/iSimilar/conf.zip"), new File("/home/demo/projects/iSimilar/conf_zip"));
  }
}
