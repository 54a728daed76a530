package com.midadex.isimilar.io;

import com.midadex.isimilar.Tag;
import com.midadex.isimilar.TagGroup;
import com.midadex.isimilar.TaggedImage;

import java.io.IOException;

public interface TaggedImageDatabase extends TagDatabase, TinyImageDatabase {
    void putTaggedImage(long imageId, TaggedImage tiny) throws IOException;

    ImageScanner getSacnner(boolean scanTiny, TagGroup[] tagGroups)
            throws IOException;

    /**
     * Get tiny image data and all tags specified in tag groups.
     * 
     * @param imageId
     * @return The tiny image and specified tags of it
     * @throws IOException
     */
    TaggedImage getTaggedTiny(long imageId, TagGroup... tagGroups)
            throws IOException;

    /**
     * Get tiny image data and specified tags labeled for the image
     * 
     * @param imageId
     * @return The tiny image and specified tags of it
     * @throws IOException
     */
    TaggedImage getTaggedTiny(long imageId, Tag... tags) throws IOException;
}
