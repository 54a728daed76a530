/*
 * Closeable source of images read cursor-style: next advances it, and the getters return the
 * image, its ID and its tag values, either as a map or through a map the caller passes.
 */
package com.midadex.isimilar.io;

import com.midadex.isimilar.Image;
import com.midadex.isimilar.Tag;

import java.io.Closeable;
import java.io.IOException;
import java.util.Map;

public interface ImageScanner extends Closeable {
	
	boolean next() throws IOException;
	
	Image getImage();
	
	long getImageId();
	Map<Tag, String> getTagValues();
	void getTagValues(Map<Tag, String> values);
	
}
