/*
 * Opens a block's data file and its optional checksum metadata file as read-only channels and
 * serves positional reads and transfers from them. The constructor first reads the metadata header
 * to learn the checksum settings, falling back to a null checksum when no metadata file exists. It
 * then opens the channels and records the length the dataset reports. Reads take absolute offsets,
 * leaving channel positions untouched; close releases both channels, and finalization calls it as
 * a fallback.
 */
package org.apache.hadoop.hdfs.server.datanode;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hdfs.protocol.Block;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.util.DataChecksum;
import org.apache.hadoop.util.StringUtils;

public class BlockChannel {
  private Block block;
  private File blockFile;
  private File metaFile;

  private FileChannel blockChannel;
  private FileChannel metaChannel;
  private final DataChecksum checksum;
  private long blockLength;
  private BlockMetadataHeader header;
  /**
   * Length of the metadata header: a two-byte version followed by the checksum header.
   */
  static final int META_HEADER_LEN = 2 + DataChecksum.getChecksumHeaderSize();

  private static Log LOG = LogFactory.getLog(BlockChannel.class);

  /**
   * Checksum stays null here, so getBytesPerChecksum and the other checksum getters would throw
   * NullPointerException on such an instance.
   */
  protected BlockChannel() {
    checksum = null;
  }
  
  public BlockChannel(Block block, File metaFile, File blockFile, FSDatasetInterface dataset) throws IOException {
    this.block = block;
    verifyReplicaInfo(dataset);

    // open meta file and read in crc value computed earlier
    if (metaFile.exists()) {
      FileInputStream metaIn = new FileInputStream(metaFile);

      // The stream is closed on both the success and failure paths, and header read errors
      // propagate to the caller.
      try {
        header = BlockMetadataHeader.readHeader(new DataInputStream(metaIn));
        // Verify version.
        short version = header.getVersion();
        // Any version other than 1 is only logged; the header's checksum is still used.
        if (version != 1) {
          LOG.warn("Wrong version (" + version +") for metadata file for "
              + block + " ignoring ...");
        }
        checksum = header.getChecksum();
        metaIn.close();
      } catch (IOException ioe) {
        metaIn.close();
        throw ioe;
      }
    } else {
      LOG.warn("Could not find metadata file for " + block);
      // This only decides the buffer size.
      checksum = DataChecksum.newDataChecksum(DataChecksum.CHECKSUM_NULL, 16 * 1024);
    }
    try {
      blockChannel = new RandomAccessFile(blockFile, "r").getChannel();
      // Without a metadata file metaChannel stays null, so readCheckSums needs one to have
      // existed.
      if (metaFile.exists()) {
        metaChannel = new RandomAccessFile(metaFile, "r").getChannel();
      }
    } catch (IOException ioe) {
      // If opening the meta channel fails, the already opened block channel is closed before
      // rethrowing.
      if (blockChannel != null) {
        IOUtils.closeStream(blockChannel);
      }
      if (metaChannel != null) {
        IOUtils.closeStream(metaChannel);
      }
      throw ioe;
    }
    // The length comes from the dataset rather than from the block file's size.
    blockLength = dataset.getLength(block);
  }
  
  // performs no checks
  private void verifyReplicaInfo(FSDatasetInterface dataset) throws IOException {
  }


  public int getBytesPerChecksum() {
    return getChecksum().getBytesPerChecksum();
  }  
  public DataChecksum getChecksum() {
    return checksum;
  }


  /**
   * Returns the count of bytes read into buffer, or -1 when sumsPos is at or past the end of the
   * file.
   */
  public int readCheckSums(ByteBuffer buffer, long sumsPos) throws IOException {
    return metaChannel.read(buffer, sumsPos);
  }

  public int readBytes(ByteBuffer buffer, long bytesPosition) throws IOException {
    return blockChannel.read(buffer, bytesPosition);
  }

  /**
   * transferTo may move fewer bytes than requested, so callers must loop on the returned count.
   */
  public int transferBytes(long bytesPosition, int bytesLength, WritableByteChannel target) throws IOException {
    return (int)blockChannel.transferTo(bytesPosition, bytesLength, target);
  }

  public int getChecksumType() {
    return getChecksum().getChecksumType();
  }

  public int getChecksumSize() {
    return getChecksum().getChecksumSize();
  }

  public long getBlockLength() {
    return blockLength;
  }

  /**
   * Each channel is closed in its own try, so a failure on the first still lets the second close;
   * errors are logged, not thrown.
   */
  public void close() {
    try {
      if (blockChannel != null) {
        blockChannel.close();
      }
    } catch (IOException ioe) {
      LOG.warn("Exception closing " + this +
          " : " + StringUtils.stringifyException(ioe));
    }

    try {
      if (metaChannel != null) {
        metaChannel.close();
      }
    } catch (IOException ioe) {
      LOG.warn("Exception closing " + this +
          " : " + StringUtils.stringifyException(ioe));
    }
  }

  @Override
  protected void finalize() throws Throwable {
    super.finalize();
    close();
  }

}
