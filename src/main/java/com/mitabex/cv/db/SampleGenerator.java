/*
 * Generates synthetic training and test images of filled shapes on a square canvas, using java.awt
 * drawing and saving the results as PNG through ImageIO. genRefsample and genPosSamples paint 100
 * random shapes, chosen by shapeSample and built by the create* helpers, each in a random color.
 * genPosSamples then writes 40 rotated and shifted copies of one such scene. The createConf*Sample
 * methods instead draw a fixed arrangement of six colored shapes, nudging each coordinate by a
 * small random amount. All methods share the width and height fields, and every random value comes
 * from Math.random, so output differs on each run.
 */
package com.mitabex.cv.db;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class SampleGenerator {
	/**
	 * Codes returned by shapeSample and tested in the drawing loops; each must stay distinct, or
	 * the matching if-blocks in the loops would build the wrong shape.
	 */
	static final int SHAPE_CIRCLE   = 1;
	static final int SHAPE_RECT     = 2;
	static final int SHAPE_TRIANGLE = 3;
	static final int SHAPE_POLYGON  = 4;
	
	/**
	 * Canvas size shared by every generator and by the random coordinate ranges in the create*
	 * helpers; the createConf*Sample layouts use fixed coordinates laid out for this 150-pixel
	 * size.
	 */
	int width  = 150;
	int height = 150;
	
	public BufferedImage genPosSamples(int count, String dir) throws IOException{
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2D = image.createGraphics();
		g2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		Rectangle2D.Double rect = new Rectangle2D.Double(0, 0, width, height);
		// Fills the whole canvas with the context's current color before any setColor call, giving
		// a uniform background for the shapes.
		g2D.fill(rect);
		// Later shapes paint over earlier ones, so the scene is a stack of 100 overlapping fills.
		for (int i=0;i<100;i++) {
			int shapeType = shapeSample();
			Shape shape = null;
			if (shapeType==SHAPE_CIRCLE) {
				shape = createCircle();
			}
			if (shapeType==SHAPE_RECT) {
				shape = createRect();
			}
			if (shapeType==SHAPE_TRIANGLE) {
				shape = createTriangle();
			}
			if (shapeType==SHAPE_POLYGON) {
				shape = createPolygon(5);
			}

			// Each channel is truncated to an int in 0..254, since Math.random is below 1; for
			// example 0.999 times 255 gives 254.
			int r = (int) (255*Math.random());
			int g = (int) (255*Math.random());
			int b = (int) (255*Math.random());

			g2D.setColor(new Color(r, g, b));
			g2D.fill(shape);
		}

		// One transform object is reused; setToRotation below resets it on every pass, so earlier
		// shifts do not accumulate.
		AffineTransform at = new AffineTransform();
		
		for (int i=0;i<40;i++) {
			// Picks an angle below 2*PI/36, i.e. under 10 degrees; half the time it becomes 2*PI
			// minus that angle, which is the same as rotating by the negative angle, so the tilt
			// lies within about plus or minus 10 degrees.
			double ang = Math.random()*2*Math.PI/36;
			if (Math.random()<0.5) {
				ang=ang*(-1) + 2*Math.PI;
			}
			at.setToRotation(ang);

			int shiftX = (int)(Math.random()*25);
			int shiftY = (int)(Math.random()*25);
			// translate is appended after the rotation, so the 0..24 pixel shift is applied in the
			// unrotated frame and then rotated. The rotation pivots on the top-left corner, not
			// the canvas center.
			at.translate(shiftX, shiftY);
			
			AffineTransformOp op = new AffineTransformOp(at, AffineTransformOp.TYPE_BICUBIC);
			// A fresh destination per pass is filled with the background first, so the filter
			// writes onto a known base instead of into a blank buffer.
			BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = out.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			Rectangle2D.Double r = new Rectangle2D.Double(0, 0, width, height);
			g.fill(r);
			
			op.filter(image, out);
			
			// Even indices go to the training folder and odd ones to the test folder, giving 20
			// images each; i, not a separate counter, forms the file name.
			if (i%2==0) {
				String fileName = String.format("/Volumes/Work/Papers/ImageDB/train/pos/9-%d.png", i);
				save(out, fileName);
			}else {
				String fileName = String.format("/Volumes/Work/Papers/ImageDB/test/pos/9-%d.png", i);
				save(out, fileName);
			}
		}
		
		return null;
	}

	/**
	 * Builds one random scene with the same 100-shape loop as genPosSamples and returns it without
	 * saving, so each call yields a new independent image.
	 */
	public BufferedImage genRefsample() {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2D = image.createGraphics();
		g2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		Rectangle2D.Double rect = new Rectangle2D.Double(0, 0, width, height);
		g2D.fill(rect);
		for (int i=0;i<100;i++) {
			int shapeType = shapeSample();
			Shape shape = null;
			if (shapeType==SHAPE_CIRCLE) {
				shape = createCircle();
			}
			if (shapeType==SHAPE_RECT) {
				shape = createRect();
			}
			if (shapeType==SHAPE_TRIANGLE) {
				shape = createTriangle();
			}
			if (shapeType==SHAPE_POLYGON) {
				shape = createPolygon(5);
			}

			int r = (int) (255*Math.random());
			int g = (int) (255*Math.random());
			int b = (int) (255*Math.random());

			g2D.setColor(new Color(r, g, b));
			g2D.fill(shape);
		}
		return image;
	}

	/**
	 * The position is anywhere on the canvas, so an ellipse may run past the right or bottom edge
	 * and be clipped. The size is drawn from 0..149 and folded with min(w, width - w), which caps
	 * it at 75; for example w = 100 becomes min(100, 50) = 50 and w = 30 stays 30.
	 */
	Shape createCircle() {
		int x = (int)(Math.random()*width);
		int y = (int)(Math.random()*height);
		int w = (int)(Math.random()*height);
		w = Math.min(w, width-w);
		int h = (int)(Math.random()*height);
		h = Math.min(h, height-h);

		return new Ellipse2D.Double(x, y, w, h);
	}

	Shape createRect() {
		int x = (int)(Math.random()*width);
		int y = (int)(Math.random()*height);
		int w = (int)(Math.random()*height);
		w = Math.min(w, width-w);
		int h = (int)(Math.random()*height);
		h = Math.min(h, height-h);

		// Rectangle2D.Double takes x, y, width and height, so the last two arguments here are the
		// rectangle's extent.
		return new Rectangle2D.Double(x, y, x+w, y+h);
	}

	/**
	 * Three independent points anywhere on the canvas; collinear or repeated points give a
	 * degenerate triangle that fills nothing.
	 */
	Shape createTriangle() {
		int x1 = (int)(Math.random()*width);
		int y1 = (int)(Math.random()*height);
		
		int x2 = (int)(Math.random()*width);
		int y2 = (int)(Math.random()*height);
		
		int x3 = (int)(Math.random()*width);
		int y3 = (int)(Math.random()*height);

		Polygon t = new Polygon();
		t.addPoint(x1, y1);
		t.addPoint(x2, y2);
		t.addPoint(x3, y3);

		return t;
	}

	/**
	 * Vertices are random and unordered, so the outline can cross itself; Polygon fills such
	 * shapes with the even-odd rule, leaving some overlapping regions unfilled.
	 */
	Shape createPolygon(int vertices) {
		Polygon polygon = new Polygon();
		for (int i=0;i<vertices;i++) {
			int x = (int)(Math.random()*width);
			int y = (int)(Math.random()*height);
			polygon.addPoint(x, y);
		}

		return polygon;
	}
	
	/**
	 * Splits the unit interval into four equal quarters, giving each shape type a 25% chance; the
	 * lower-bound checks in the else-if branches are always true once earlier branches fail.
	 */
	int shapeSample() {
		double rand = Math.random();
		if (rand<0.25) {
			return SHAPE_CIRCLE;
		}else if (rand>=0.25 && rand<0.5) {
			return SHAPE_RECT;
		}else if (rand>=0.5 && rand<0.75) {
			return SHAPE_TRIANGLE;
		}else {
			return SHAPE_POLYGON;
		}
	}

	/**
	 * Draws a fixed layout of six shapes with fixed colors, each coordinate and size offset by a
	 * random 0..9 pixels. Shapes are filled in order, so the rectangle covers part of the first
	 * circle and the last triangle sits on top.
	 */
	BufferedImage createConf1Sample() {
		BufferedImage sprite = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2D = sprite.createGraphics();
		
		g2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		
		Rectangle2D.Double rect = new Rectangle2D.Double(0, 0, width, height);
		g2D.fill(rect);
		
		int shiftX = (int)(10*Math.random());
		int shiftY = (int)(10*Math.random());
		int shiftW = (int)(10*Math.random());
		int shiftH = (int)(10*Math.random());
		Ellipse2D.Double circle = new Ellipse2D.Double(15+shiftX, 15+shiftY, 60+shiftW, 60+shiftH);
		g2D.setColor(new Color(120, 20, 20));
		g2D.fill(circle);

		int shiftX1 = (int)(10*Math.random());
		int shiftY1 = (int)(10*Math.random());
		int shiftX2 = (int)(10*Math.random());
		int shiftY2 = (int)(10*Math.random());
		// The third and fourth arguments are the width and height, not a corner, so this rectangle
		// runs from about 45 to about 135 or more and is clipped at the canvas edge.
		Rectangle2D.Double r1 = new Rectangle2D.Double(45+shiftX1, 45+shiftY1, 90+shiftX2, 90+shiftY2);
		g2D.setColor(new Color(10, 20, 120));
		g2D.fill(r1);

		Polygon t1 = new Polygon();
		shiftX1 = (int)(10*Math.random());
		shiftY1 = (int)(10*Math.random());
		shiftX2 = (int)(10*Math.random());
		shiftY2 = (int)(10*Math.random());
		int shiftX3 = (int)(10*Math.random());
		int shiftY3 = (int)(10*Math.random());
		t1.addPoint(55+shiftX1, 35+shiftY1);
		t1.addPoint(85+shiftX2, 60+shiftY2);
		t1.addPoint(85+shiftX3, 10+shiftY3);
		g2D.setColor(new Color(20, 80, 90));
		g2D.fill(t1);

		Polygon p1 = new Polygon();
		shiftX1 = (int)(10*Math.random());
		shiftY1 = (int)(10*Math.random());
		p1.addPoint(90+shiftX1, 25+shiftY1);
		shiftX1 = (int)(10*Math.random());
		shiftY1 = (int)(10*Math.random());
		p1.addPoint(120+shiftX1, 10+shiftY1);
		shiftX1 = (int)(10*Math.random());
		shiftY1 = (int)(10*Math.random());
		p1.addPoint(135+shiftX1, 30+shiftY1);
		// Reuses the shift from the previous vertex, so the third and fourth points of this
		// pentagon move together and keep a fixed 10-by-20 offset between them.
		p1.addPoint(125+shiftX1, 50+shiftY1);
		shiftX1 = (int)(10*Math.random());
		shiftY1 = (int)(10*Math.random());
		p1.addPoint(115+shiftX1, 45+shiftY1);
		g2D.setColor(new Color(200, 80, 90));
		g2D.fill(p1);

		shiftX = (int)(10*Math.random());
		shiftY = (int)(10*Math.random());
		shiftW = (int)(10*Math.random());
		shiftH = (int)(10*Math.random());
		Ellipse2D.Double c2 = new Ellipse2D.Double(70+shiftX, 70+shiftY, 50+shiftW, 50+shiftH);
		g2D.setColor(new Color(20, 180, 90));
		g2D.fill(c2);

		Polygon t2 = new Polygon();
		shiftX1 = (int)(10*Math.random());
		shiftY1 = (int)(10*Math.random());
		shiftX2 = (int)(10*Math.random());
		shiftY2 = (int)(10*Math.random());
		shiftX3 = (int)(10*Math.random());
		shiftY3 = (int)(10*Math.random());
		t2.addPoint(20+shiftX1, 130+shiftY1);
		t2.addPoint(45+shiftX2, 100+shiftY2);
		t2.addPoint(70+shiftX3, 130+shiftY3);
		g2D.setColor(new Color(20, 180, 190));
		g2D.fill(t2);
		
		return sprite;
	}

	/**
	 * Same six-shape recipe as createConf1Sample, but with a different layout, different sizes and
	 * a different first two colors, giving a second distinct configuration.
	 */
	BufferedImage createConf2Sample() {
		BufferedImage sprite = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2D = sprite.createGraphics();
		
		g2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		
		Rectangle2D.Double rect = new Rectangle2D.Double(0, 0, width, height);
		g2D.fill(rect);
		
		int shiftX = (int)(10*Math.random());
		int shiftY = (int)(10*Math.random());
		int shiftW = (int)(10*Math.random());
		int shiftH = (int)(10*Math.random());
		Ellipse2D.Double circle = new Ellipse2D.Double(15+shiftX, 55+shiftY, 50+shiftW, 50+shiftH);
		g2D.setColor(new Color(100, 120, 20));
		g2D.fill(circle);

		int shiftX1 = (int)(10*Math.random());
		int shiftY1 = (int)(10*Math.random());
		int shiftX2 = (int)(10*Math.random());
		int shiftY2 = (int)(10*Math.random());
		Rectangle2D.Double r1 = new Rectangle2D.Double(15+shiftX1, 15+shiftY1, 50+shiftX2, 50+shiftY2);
		g2D.setColor(new Color(110, 20, 20));
		g2D.fill(r1);

		Polygon t1 = new Polygon();
		shiftX1 = (int)(10*Math.random());
		shiftY1 = (int)(10*Math.random());
		shiftX2 = (int)(10*Math.random());
		shiftY2 = (int)(10*Math.random());
		int shiftX3 = (int)(10*Math.random());
		int shiftY3 = (int)(10*Math.random());
		t1.addPoint(75+shiftX1, 55+shiftY1);
		t1.addPoint(95+shiftX2, 80+shiftY2);
		t1.addPoint(105+shiftX3, 30+shiftY3);
		g2D.setColor(new Color(120, 180, 90));
		g2D.fill(t1);

		Polygon p1 = new Polygon();
		shiftX1 = (int)(10*Math.random());
		shiftY1 = (int)(10*Math.random());
		p1.addPoint(60+shiftX1, 25+shiftY1);
		shiftX1 = (int)(10*Math.random());
		shiftY1 = (int)(10*Math.random());
		p1.addPoint(110+shiftX1, 10+shiftY1);
		shiftX1 = (int)(10*Math.random());
		shiftY1 = (int)(10*Math.random());
		p1.addPoint(105+shiftX1, 40+shiftY1);
		// Like the other layouts, this vertex shares the previous vertex's shift, keeping the two
		// points a fixed distance apart.
		p1.addPoint(115+shiftX1, 30+shiftY1);
		shiftX1 = (int)(10*Math.random());
		shiftY1 = (int)(10*Math.random());
		p1.addPoint(115+shiftX1, 25+shiftY1);
		g2D.setColor(new Color(200, 80, 90));
		g2D.fill(p1);

		shiftX = (int)(10*Math.random());
		shiftY = (int)(10*Math.random());
		shiftW = (int)(10*Math.random());
		shiftH = (int)(10*Math.random());
		Ellipse2D.Double c2 = new Ellipse2D.Double(80+shiftX, 60+shiftY, 40+shiftW, 40+shiftH);
		g2D.setColor(new Color(20, 180, 90));
		g2D.fill(c2);

		Polygon t2 = new Polygon();
		shiftX1 = (int)(10*Math.random());
		shiftY1 = (int)(10*Math.random());
		shiftX2 = (int)(10*Math.random());
		shiftY2 = (int)(10*Math.random());
		shiftX3 = (int)(10*Math.random());
		shiftY3 = (int)(10*Math.random());
		t2.addPoint(40+shiftX1, 130+shiftY1);
		t2.addPoint(65+shiftX2, 100+shiftY2);
		t2.addPoint(90+shiftX3, 130+shiftY3);
		g2D.setColor(new Color(20, 180, 190));
		g2D.fill(t2);
		
		return sprite;
	}

	/**
	 * Close to createConf1Sample's layout moved about 10 pixels right and down, with the rectangle
	 * 10 pixels larger; the colors are the same.
	 */
	BufferedImage createConf3Sample() {
		BufferedImage sprite = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2D = sprite.createGraphics();
		
		g2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		
		Rectangle2D.Double rect = new Rectangle2D.Double(0, 0, width, height);
		g2D.fill(rect);
		
		int shiftX = (int)(10*Math.random());
		int shiftY = (int)(10*Math.random());
		int shiftW = (int)(10*Math.random());
		int shiftH = (int)(10*Math.random());
		Ellipse2D.Double circle = new Ellipse2D.Double(25+shiftX, 25+shiftY, 60+shiftW, 60+shiftH);
		g2D.setColor(new Color(120, 20, 20));
		g2D.fill(circle);

		int shiftX1 = (int)(10*Math.random());
		int shiftY1 = (int)(10*Math.random());
		int shiftX2 = (int)(10*Math.random());
		int shiftY2 = (int)(10*Math.random());
		Rectangle2D.Double r1 = new Rectangle2D.Double(55+shiftX1, 55+shiftY1, 100+shiftX2, 100+shiftY2);
		g2D.setColor(new Color(10, 20, 120));
		g2D.fill(r1);

		Polygon t1 = new Polygon();
		shiftX1 = (int)(10*Math.random());
		shiftY1 = (int)(10*Math.random());
		shiftX2 = (int)(10*Math.random());
		shiftY2 = (int)(10*Math.random());
		int shiftX3 = (int)(10*Math.random());
		int shiftY3 = (int)(10*Math.random());
		t1.addPoint(65+shiftX1, 35+shiftY1);
		t1.addPoint(95+shiftX2, 60+shiftY2);
		t1.addPoint(95+shiftX3, 10+shiftY3);
		g2D.setColor(new Color(20, 80, 90));
		g2D.fill(t1);

		Polygon p1 = new Polygon();
		shiftX1 = (int)(10*Math.random());
		shiftY1 = (int)(10*Math.random());
		p1.addPoint(100+shiftX1, 25+shiftY1);
		shiftX1 = (int)(10*Math.random());
		shiftY1 = (int)(10*Math.random());
		p1.addPoint(130+shiftX1, 10+shiftY1);
		shiftX1 = (int)(10*Math.random());
		shiftY1 = (int)(10*Math.random());
		p1.addPoint(145+shiftX1, 30+shiftY1);
		// Shares the previous vertex's shift, as in the other layouts.
		p1.addPoint(135+shiftX1, 50+shiftY1);
		shiftX1 = (int)(10*Math.random());
		shiftY1 = (int)(10*Math.random());
		p1.addPoint(125+shiftX1, 45+shiftY1);
		g2D.setColor(new Color(200, 80, 90));
		g2D.fill(p1);

		shiftX = (int)(10*Math.random());
		shiftY = (int)(10*Math.random());
		shiftW = (int)(10*Math.random());
		shiftH = (int)(10*Math.random());
		Ellipse2D.Double c2 = new Ellipse2D.Double(80+shiftX, 80+shiftY, 50+shiftW, 50+shiftH);
		g2D.setColor(new Color(20, 180, 90));
		g2D.fill(c2);

		Polygon t2 = new Polygon();
		shiftX1 = (int)(10*Math.random());
		shiftY1 = (int)(10*Math.random());
		shiftX2 = (int)(10*Math.random());
		shiftY2 = (int)(10*Math.random());
		shiftX3 = (int)(10*Math.random());
		shiftY3 = (int)(10*Math.random());
		t2.addPoint(20+shiftX1, 120+shiftY1);
		t2.addPoint(45+shiftX2, 90+shiftY2);
		t2.addPoint(70+shiftX3, 120+shiftY3);
		g2D.setColor(new Color(20, 180, 190));
		g2D.fill(t2);
		
		return sprite;
	}

	/**
	 * Writes the image as PNG; an IOException from an unwritable path reaches the caller. A
	 * missing parent folder is not created here.
	 */
	void save(BufferedImage im, String fileName) throws IOException {
		ImageIO.write(im, "PNG", new File(fileName));
	}
	
	public static void main(String[] args) throws IOException {
		SampleGenerator generator = new SampleGenerator();
		
		// genPosSamples builds its own output paths and returns no image, so nothing is kept from
		// this call.
		generator.genPosSamples(1000, "/Volumes/Work/Papers/ImageDB/train/pos");
		
		// Each pass creates a new random scene and saves it under its loop index as a numbered
		// PNG.
		for (int i=0;i<0;i++) {
			BufferedImage image1 = generator.genRefsample();
			String fileName = String.format("/Volumes/Work/Papers/ImageDB/test/neg/%d.png", i);
			generator.save(image1, fileName);
		}
	}
}
