/*
 * Scales an image file by one ratio on both axes with nearest-neighbour sampling and writes the
 * result as JPEG; main shrinks a fixed file to 15 percent.
 */
package com.midadex.isimilar.test;

import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class ZoomImage {
  public static void zoom(File src, File dest, float ratio) throws IOException{
    BufferedImage bi1 = ImageIO.read(src);
    AffineTransformOp tran = new AffineTransformOp(AffineTransform.getScaleInstance(ratio, ratio), AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
    // A null destination lets the filter create a new image sized to the scaled bounds, e.g. a
    // 1000x800 source at 0.15 becomes 150x120.
    BufferedImage bit = tran.filter(bi1, null);
    ImageIO.write(bit, "jpg", dest);
  }
  
  public static void main(String[] args) throws IOException {
    zoom(new File("/swap/07.jpg"), new File("/swap/a.jpg"), 0.15f);
  }
}
