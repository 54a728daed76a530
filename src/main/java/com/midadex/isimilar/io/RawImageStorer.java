package com.midadex.isimilar.io;

import com.midadex.isimilar.util.ImmutableBytes;

import java.io.Closeable;
import java.io.IOException;

/**
 * The raw image storer object which defines how
 * to store images without tag information.
 *
 * You may have different implementations if you want to customize
 * how to store these images.
 */
public interface RawImageStorer extends Closeable {
	/**
	 * Store original image.
	 * @param imageId image identity
	 * @param rawImage raw image
	 * @throws IOException
	 */
	public void storeImage(long imageId, ImmutableBytes rawImage)
			throws IOException;

	/**
	 * Flush cached data on disks.
	 * @throws IOException
	 */
	public void flush() throws IOException;

	/**
	 * Close this storer,  no more data will be  accepted after calles.
	 */
	public void close() throws IOException;
}
