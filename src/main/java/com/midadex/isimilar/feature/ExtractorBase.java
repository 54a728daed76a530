package com.midadex.isimilar.feature;

import com.midadex.isimilar.Image;
import com.midadex.isimilar.util.ImageUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;

/**
 * Scales the image down to at most maxImageSize pixels a side, writes it to a temporary JPEG file
 * and extracts the features from that file.
 */
public abstract class ExtractorBase implements FeaExtractor {

    protected static final List<ImFeature> EMPTY_RESULT = Collections.emptyList();

    private final int maxImageSize;

    public ExtractorBase(int maxImageSize) {
        this.maxImageSize = maxImageSize;
    }

    @Override
    public List<ImFeature> extract(Image image) {
        File file = null;
        try {
            file = File.createTempFile("isimilar-", ".jpg");
            OutputStream out = new FileOutputStream(file);
            try {
                ImageUtil.getTinyImage(new ByteArrayInputStream(image.imageBytes()), out, maxImageSize);
            }
            finally {
                out.close();
            }
            return extractImage(image, file.getAbsolutePath());
        }
        catch (IOException e) {
            return EMPTY_RESULT;
        }
        finally {
            if (file != null) {
                file.delete();
            }
        }
    }

    /**
     * @param fileName
     *            the scaled image, a JPEG file
     */
    protected abstract List<ImFeature> extractImage(Image image, String fileName);
}
