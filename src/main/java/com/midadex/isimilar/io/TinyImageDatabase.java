package com.midadex.isimilar.io;

import com.midadex.isimilar.Image;

import java.io.Closeable;
import java.io.IOException;

/**
 * Accessing interface of an image warehouse. All methods can be called
 * concurrently.
 * 
 * @see StoreFactory#openTaggedImageDatabase(String,
 *      com.midadex.isimilar.admin.WarehouseConfig)
 */
interface TinyImageDatabase extends Closeable {

    /**
     * Put a tiny image into the database.
     * 
     * @param imageId
     *            The id of the image, the id must be a previously generated one
     * @param tiny
     *            The image object that should be put into database.
     * @throws IOException
     *             If set failed
     */
    void putTiny(long imageId, Image tiny) throws IOException;

    Image getTiny(long imageId) throws IOException;
}
