/*
 * Indexes one image under a numeric id; as a Closeable, its resources are freed by close.
 */
package com.midadex.isimilar.index;

import com.midadex.isimilar.Image;
import com.midadex.isimilar.SimilarException;

import java.io.Closeable;
import java.io.IOException;

public interface ImageIndexer extends Closeable{
	
	public void index(long id, Image image) throws SimilarException, IOException;

}
