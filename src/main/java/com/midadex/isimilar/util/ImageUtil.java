/*
 * Decodes an image from a stream with ImageIO and re-encodes it as a JPEG, scaled either by a
 * fixed factor or so that its longer side fits a pixel limit. Both public entry points throw an
 * IOException when ImageIO finds no decoder, then share one internal step that flattens
 * transparency onto white and scales with nearest-neighbour sampling. The caller owns both
 * streams.
 */
package com.midadex.isimilar.util;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public class ImageUtil {
  public static void getTinyImage(InputStream src, OutputStream dest,
      float factor) throws IOException {
    BufferedImage srcImage = ImageIO.read(src);
    if (srcImage == null) {
      throw new IOException("Read iamge failed when convert it to tiny image");
    }
    getTinyImageInternel(srcImage, dest, factor);
  }
  
  private static void getTinyImageInternel(BufferedImage srcImage, OutputStream dest,
      float factor) throws IOException {
    if (srcImage.getColorModel().hasAlpha()) {
      // the JPEG writer takes no alpha
      BufferedImage rgb = new BufferedImage(srcImage.getWidth(), srcImage.getHeight(), BufferedImage.TYPE_INT_RGB);
      // Transparent pixels take the white background colour when drawn into the RGB copy.
      rgb.createGraphics().drawImage(srcImage, 0, 0, Color.WHITE, null);
      srcImage = rgb;
    }
    // A factor of exactly 1.0 skips the transform and writes the image at its original size.
    if (factor == 1.0f) {
      ImageIO.write(srcImage, "jpg", dest);
    } else {
      AffineTransformOp tran = new AffineTransformOp(
          AffineTransform.getScaleInstance(factor, factor),
          AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
      BufferedImage tinyImage = tran.filter(srcImage, null);
      ImageIO.write(tinyImage, "jpg", dest);
    }
  }
  
  public static void getTinyImage(InputStream src, OutputStream dest,
      int maxPixel) throws IOException {
    BufferedImage srcImage = ImageIO.read(src);
    if (srcImage == null) {
      throw new IOException("Read iamge failed when convert it to tiny image");
    }
    // Scaling is driven by the longer side, so the aspect ratio is kept.
    int imageSize = Math.max(srcImage.getWidth(), srcImage.getHeight());
    if (imageSize < maxPixel) {
      getTinyImageInternel(srcImage, dest, 1.0f);
      return;
    }
    // For example, 2000x1000 with maxPixel 500 gives 0.25 and a 500x250 result; when the longer
    // side equals maxPixel the factor is 1.0, so that image is written unscaled as well.
    float factor = (float) maxPixel / (float) imageSize;
    getTinyImageInternel(srcImage, dest, factor);
    return;
  }
}
