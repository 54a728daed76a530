/*
 * Read-only Directory over one packed file laid out as the FILE_HEAD long, an int file count, one
 * UTF name and long length per file, and then every file's bytes back to back in that same order.
 * combineDir writes this layout from another Directory. The constructor checks the head and
 * derives each file's start offset from the lengths. openInput returns a bounded view that shares
 * the single underlying stream, seeking it to the right absolute position on every read.
 */
package com.midadex.isimilar.io;

import com.midadex.isimilar.util.BytesUtil;
import com.midadex.isimilar.util.FileUtil;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FSInputStream;
import org.apache.hadoop.fs.PositionedReadable;
import org.apache.hadoop.fs.Seekable;

public class CombinedFileDir extends Directory {

	/**
	 * combineDir writes this value and the constructor checks it; a mismatch means the stream is
	 * not a combined file.
	 */
	public static final long FILE_HEAD = BytesUtil.bytes2Int("COMFHEAD".getBytes());
	public static final int SYN = BytesUtil.bytes2Int("SYNC".getBytes());
	
	private InputStream in;
	
	private static class FileEntity {
		final long fileLength;
		/** 所在combine 文件中 该文件的开始点 */
		final long fileStartPos;
		
		FileEntity(long fileStartPos, long fileLength){
			this.fileLength = fileLength;
			this.fileStartPos = fileStartPos;
		}
	}
	private HashMap<String, FileEntity> fileEntities;
	
	/**
	 * The stream opened here is kept for the object's lifetime and serves every later openInput.
	 */
	public CombinedFileDir(Directory dir, String combinedFileName) throws IOException {
		FSDataInputStream in = dir.openInput(combinedFileName);
		if (in.readLong() != FILE_HEAD) {
			throw new RuntimeException("Bad magic num, it is not a combined file");
		}
		loadFile(in);
		this.in = in;
	}
	
	private void loadFile(FSDataInputStream in) throws IOException {
		//fileNum
		int size = in.readInt();
		this.fileEntities = new HashMap<String, CombinedFileDir.FileEntity>();
		String[] fileNames = new String[size];
		long[] fileLegths = new long[size];
		for(int i = 0; i < size; i++) {
			fileNames[i] = in.readUTF();
			fileLegths[i] = in.readLong();
		}
		// Content starts right after the header, so offsets are running sums: if a (10 bytes)
		// comes before b (5 bytes) and content begins at p, a starts at p and b at p+10.
		long basePos = in.getPos();
		for(int i = 0; i < size; i++) {
			fileEntities.put(fileNames[i], new FileEntity(basePos, fileLegths[i]));
			basePos += fileLegths[i];
		}
	}

	@Override
	public FSDataOutputStream createOutput(String fileName, boolean append) throws IOException {
		throw new UnsupportedOperationException("Read only");
	}

	@Override
	public FSDataInputStream openInput(String fileName) throws IOException {
		FileEntity file = fileEntities.get(fileName);
		if (file == null)
			throw new IOException("File is not exit: "+fileName);
		return new FSDataInputStream(new BoundFileInputStream(file));
	}
	
	/**
	 * Per-file view whose pos is relative to the file's start; reads are cut off at fileLength.
	 */
	private class BoundFileInputStream extends FSInputStream{
		private FileEntity file;
		
		public BoundFileInputStream(FileEntity file) {
			this.file = file;
		}

		private long pos = 0;
		
		@Override
		public synchronized void seek(long pos) throws IOException {
			// A pos equal to fileLength is allowed and means end of file.
			if (pos > file.fileLength)
				throw new IOException("pos out of bound");
			this.pos = pos;
		}

		@Override
		public long getPos() throws IOException {
			return pos;
		}

		@Override
		public boolean seekToNewSource(long targetPos) throws IOException {
			return false;
		}

		@Override
		public int read() throws IOException {
			byte[] byteBuf = new byte[1];
			// The mask returns the byte as 0 to 255, or -1 at end.
			return read(byteBuf, 0, byteBuf.length) > 0 ? byteBuf[0]&0xFF : -1;
		}
		
		@Override
		public synchronized int read(byte[] b, int off, int len) throws IOException {
			if (pos >= file.fileLength)
				return -1;
			// With fileLength 10, pos 8 and len 5, len becomes 2.
			if (len + pos > file.fileLength) {
				len = (int) (file.fileLength - pos); 
			}
			
			// Locking on the shared stream keeps each seek and its read together, so views used
			// from different threads cannot move the position mid-read.
			synchronized(in) {
				((Seekable)in).seek(pos + file.fileStartPos);
				int nBytes = in.read(b, off, len);
				pos += nBytes;
				return nBytes;
			}
		}
		
		@Override
		public int read(long position, byte[] buffer, int offset, int length)
				throws IOException {
			// A position past the end makes length negative, which returns -1.
			if (position + length > file.fileLength)
				length = (int) (file.fileLength - position);
			return length<0 ? -1 : ((PositionedReadable)in).read(position + file.fileStartPos, buffer, offset, length);
		}
	}

	@Override
	public boolean fileExist(String fileName) {
		return fileEntities.containsKey(fileName);
	}

	@Override
	public long fileLength(String fileName) {
		FileEntity file = fileEntities.get(fileName);
		// Unknown names give -1.
		return file == null ? -1 : file.fileLength;
	}

	@Override
	public boolean rename(String from, String to) {
		throw new UnsupportedOperationException("Read only");
	}

	@Override
	public String[] listAllFiles() {
		return fileEntities.keySet().toArray(new String[fileEntities.size()]);
	}

	@Override
	public boolean deleteFile(String name) {
		throw new UnsupportedOperationException("Read only");
	}

	@Override
	public void clear() {
		throw new UnsupportedOperationException("Read only");
	}
	
	/**
	 * Lengths come from dir.fileLength before any content is copied. They must match the bytes
	 * copied, or every later offset shifts. Closing out also closes outStream.
	 */
	public static void combineDir(Directory dir, OutputStream outStream) throws IOException {
		DataOutputStream out = (outStream instanceof DataOutputStream) ? (DataOutputStream) outStream : new DataOutputStream(outStream);
		
		//combined file head
		out.writeLong(FILE_HEAD);
		
		String[] fileNames = dir.listAllFiles();
		out.writeInt(fileNames.length);
		//file name and file length
		for (String fileName : fileNames) {
			out.writeUTF(fileName);
			out.writeLong(dir.fileLength(fileName));
		}
		//file content;
		for (String fileName : fileNames) {
			InputStream in = dir.openInput(fileName);
			FileUtil.inputStreamToOutputStream(in, out);
			in.close();
		}
		
		out.close();
	}
}
