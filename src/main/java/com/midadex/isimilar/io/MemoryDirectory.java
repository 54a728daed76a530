/*
 * Simulates a file system in memory with a concurrent map from file name to FileEntity, whose
 * content is a list of fixed-size byte blocks plus a byte length. MemOutputStream appends bytes
 * and adds a new zeroed block whenever the length reaches a block boundary. MemDataInputStream
 * maps a position to block index position / blockSize and offset position % blockSize. Both
 * streams hold the FileEntity object itself, so data written through one handle is visible to
 * readers opened on the same name. Rename, delete and listing act only on the name map.
 */
package com.midadex.isimilar.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.PositionedReadable;
import org.apache.hadoop.fs.Seekable;
import org.apache.hadoop.fs.Syncable;

/**
 * A store directory implementation which hold files content in memory.
 *
 */
public class MemoryDirectory extends Directory {

	/**
	 * length counts written bytes. The last block may be only partly filled, so reads stop at
	 * length rather than at the end of the block.
	 */
	private static class FileEntity {
		final long createTime = System.currentTimeMillis();
		ArrayList<byte[]> fileBlocks = new ArrayList<byte[]>(5);
		long length = 0;
	}

	private static final int DEFAULT_BLOCK_SIZE = 4096;

	@Override
	public void clear() {
		this.files.clear();
	}

	private class MemDataInputStream extends InputStream implements
			Seekable, PositionedReadable {
		private FileEntity file;
		private long pos = 0;

		public MemDataInputStream(FileEntity entity) {
			this.file = entity;
		}

		@Override
		public synchronized int read() throws IOException {
			// With blockSize 4096, pos 5000 reads block 1 at offset 904, then pos moves to 5001.
			return (pos < file.length ? file.fileBlocks.get((int)(pos / blockSize))
					[(int)((pos++) % blockSize)] & 0xFF : -1);
		}

		@Override
		public synchronized int read(byte[] b, int off, int len)
				throws IOException {
			// -1 is returned only when bytes were asked for; a len of 0 at the end goes on and
			// returns 0.
			if (len > 0 && pos >= file.length) {
				return -1;
			}
			// The positional read clamps len to the bytes left, then pos advances by the count
			// actually read.
			final int nBytes = this.read(pos, b, off, len);
			pos += nBytes;
			return nBytes;
		}

		@Override
		public long getPos() throws IOException {
			return pos;
		}

		@Override
		public synchronized void seek(long pos) throws IOException {
			// Any position is accepted; read() and read(byte[],int,int) return -1 once pos is at
			// or past length.
			this.pos = pos;
		}

		@Override
		public boolean seekToNewSource(long targetPos) throws IOException {
			// There is a single in-memory copy, so no other source exists.
			return false;
		}

		@Override
		public int read(long position, byte[] buffer, int offset, int length)
				throws IOException {
			if (position > file.length) {
				throw new IllegalArgumentException("Bad position");
			}

			// Clamps to the end of the file: for a file of length 100, position 95 with length 10
			// gives 5 bytes, and position 100 gives 0.
			final int numBytes = (int)((position + length) > file.length ? (file.length - position) : length);
			this.readFully(position, buffer, offset, numBytes);
			return numBytes;
		}

		@Override
		public void readFully(long position, byte[] buffer)
				throws IOException {
			this.readFully(position, buffer, 0, buffer.length);
		}

		@Override
		public void readFully(long position, byte[] buffer, int offset,
				int length) throws IOException {
			// Copies block by block. With blockSize 4096, reading 10 bytes from position 4090
			// takes 6 bytes from block 0 at offset 4090, then 4 bytes from block 1 at offset 0.
			int blockIndex = (int)(position/blockSize);
			int lengthRemaining = length;
			while(lengthRemaining > 0) {
				int blockLeft = (int)(((blockIndex + 1) * blockSize) - position);
				int bytesToCopy = Math.min(blockLeft, lengthRemaining);

				System.arraycopy(file.fileBlocks.get(blockIndex), (int)(position -blockSize*blockIndex),
						buffer, offset, bytesToCopy);
				lengthRemaining-= bytesToCopy;
				position+=bytesToCopy;
				offset += bytesToCopy;
				blockIndex++;
			}
		}
	}


	@Override
	public FSDataOutputStream createOutput(String fileName, boolean append)
			throws IOException {

			// Append reuses the existing entity, so writes extend it. Otherwise a fresh entity
			// replaces any file of that name, and readers already open keep the old content.
			final FileEntity file = this.files.get(fileName);
			MemOutputStream memOut;
			if(append) {
				memOut = new MemOutputStream(file);
			} else {
				memOut = new MemOutputStream();
				this.files.put(fileName, memOut.getFile());
			}

			return new FSDataOutputStream(memOut, null);

	}

	private class MemOutputStream extends OutputStream implements Syncable{
		private FileEntity file;

		public MemOutputStream() {
			file = new FileEntity();
		}

		MemOutputStream(FileEntity file){
			this.file = file;
		}

		public FileEntity getFile() {
			return file;
		}

		@Override
		public synchronized void write(int b) {
			// A block is added only when length sits on a boundary, so the first write to an empty
			// file allocates block 0.
			int blockPos = (int)(file.length % blockSize);
			if(blockPos == 0) {
				file.fileBlocks.add(new byte[blockSize]);
			}
			file.fileBlocks.get((int)(file.length/blockSize))[blockPos] = (byte)b;
			file.length++;
		}

		@Override
		public synchronized void write(byte[] b, int off, int len) {
			int lengthRemaining = len;
			// Each pass fills at most the rest of the current block. With blockSize 4096 and
			// length 4000, writing 200 bytes copies 96 into block 0, then 104 into a new block 1.
			while (lengthRemaining > 0) {
				int blockPos = (int)(file.length % blockSize);
				if (blockPos == 0) {
					file.fileBlocks.add(new byte[blockSize]);
				}
				int blockIndex = (int)(file.length / blockSize);
				int blockLeft = (int)(((blockIndex + 1) * blockSize) - file.length);
				int bytesToCopy = (int)Math.min(lengthRemaining, blockLeft);

				System.arraycopy(b, off, file.fileBlocks.get(blockIndex), blockPos, bytesToCopy);
				lengthRemaining -= bytesToCopy;
				file.length+=bytesToCopy;
				off += bytesToCopy;
			}
		}

		@Override
		public void sync() throws IOException {
			//do nothing
		}

	}

	private ConcurrentMap<String,FileEntity> files =
			new ConcurrentHashMap<String,FileEntity>();

	/**
	 * Fixed for the directory's lifetime; all offset arithmetic in both streams depends on it.
	 */
	private int blockSize = 0;

	public MemoryDirectory(int blockSize) {
		this.blockSize = blockSize;
	}

	public MemoryDirectory() {
		this(DEFAULT_BLOCK_SIZE);
	}


	@Override
	public boolean deleteFile(String name) {
		if(this.files.remove(name) != null) {
			return true;
		}
		return false;
	}

	@Override
	public boolean fileExist(String sourceFileName) {
		return this.files.containsKey(sourceFileName);
	}

	@Override
	public long fileLength(String sourceFileName) {

		final FileEntity entity = this.files.get(sourceFileName);
		// -1 distinguishes a missing file from an empty one.
		return ((entity == null) ? -1 : entity.length);
	}

	@Override
	public String[] listAllFiles() {

		// Names are taken at call time; files added or removed concurrently may or may not appear.
		return this.files.keySet().toArray(new String[this.files.size()]);
	}


	@Override
	public FSDataInputStream openInput(String fileName)
			throws IOException {

		// Readers share the live entity, so appends made later are readable up to the length seen
		// at each read.
		final FileEntity file = this.files.get(fileName);
		if(file == null) {
			throw new IOException("File not exist: " + fileName);
		}

		return new FSDataInputStream(new MemDataInputStream(file));
	}

	@Override
	public boolean rename(String from, String to) {
		final FileEntity file = this.files.get(from);
		if(file != null) {
			// putIfAbsent refuses to overwrite an existing target, so rename returns false and
			// changes nothing when the new name is taken. For a moment the entity is reachable
			// under both names.
			if(this.files.putIfAbsent(to, file) == null) {
				this.files.remove(from);
				return true;
			}
		}
		return false;
	}

}
