package com.midadex.isimilar.io;

import com.midadex.isimilar.Tag;
import com.midadex.isimilar.TagGroup;

import java.io.Closeable;
import java.io.IOException;
import java.util.Map;

/**
 * Accessing interface of an image warehouse. All methods can be called
 * concurrently.
 * 
 * @see StoreFactory#openTaggedImageDatabase(String,
 *      com.midadex.isimilar.admin.WarehouseConfig)
 */
interface TagDatabase extends Closeable {

    /**
     * Returns a tag value of an image. This method is thread safe and can be
     * called concurrently.
     * 
     * @param imageId
     *            The id of the image, the id must be a previously generated one
     * @param tag
     *            The tag that for get, the tags should be defined in the
     *            warehouse's tag group
     * @return The value of the tag
     * @throws IOException
     *             ,the io failed
     */
    String getTag(long imageId, Tag tag) throws IOException;

    /**
     * Read a set of tags of the given image id. The query result is populated
     * into the results map. This method promises not to fill in null values.
     * 
     * @param imageId
     *            The ids of the images, must be previously generated ones.
     * @param results
     *            The result map that stores the result, should not be null
     * @param tagGroups
     *            The tags in tag groups results that should be queried. If tags
     *            not specified all tags will be fetched.
     * @throws IOException
     *             .
     * @see {@link #getTags(long, Map, Tag...)}
     */
    void getTags(long imageId, Map<Tag, String> results, TagGroup... tagGroups)
            throws IOException;

    /**
     * Read a set of tags of the given image id. The query result is populated
     * into the results map. This method promises not to fill in null values if
     * tags parameter is not null, if tags parameter is null null values will
     * probably be filled in because that is the semantic of this method.
     * 
     * @param imageId
     *            The ids of the images, must be previously generated ones.
     * @param results
     *            The result map that stores the result, should not be null
     * @param tags
     *            The tags that should be queried. If not specified all tags
     *            will be fetched.
     * @throws IOException
     *             .
     */
    void getTags(long imageId, Map<Tag, String> results, Tag... tags)
            throws IOException;

    /**
     * Set tag value for an image
     * 
     * @param imageId
     *            The id of the image, the id must be a previously generated one
     * @param tag
     *            The tag that for set
     * @param value
     *            The value of the tag
     * @throws IOException
     *             If set failed
     */
    void setTag(long imageId, Tag tag, String value) throws IOException;

    /**
     * Set tags value for an image. The tag group in the map keys will all be
     * set.
     * 
     * @param imageId
     *            The id of the image, the id must be a previously generated one
     * @param tags
     *            The tags
     * @throws IOException
     *             If set failed
     */
    void setTags(long imageId, Map<Tag, String> tags) throws IOException;
}
