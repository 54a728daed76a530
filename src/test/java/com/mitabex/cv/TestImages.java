/*
 * Draws synthetic images for the tests: a dark figure on a light ground, random clutter, or
 * stripes. Each image is saved through write, which chooses PNG or JPEG from the file name. Figure
 * and clutter take all their randomness from the caller's Random, so a seeded generator reproduces
 * the same images. Because the number of draws matters, reordering calls changes every later
 * image.
 */
package com.mitabex.cv;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Random;

import javax.imageio.ImageIO;

/** draws the images the tests read */
public class TestImages {
	/**
	 * Fills the whole image with the background and returns the graphics still in that state, so
	 * callers draw on top of it.
	 */
	public static Graphics2D canvas(BufferedImage im, Color background) {
		Graphics2D g = im.createGraphics();
		g.setColor(background);
		g.fillRect(0, 0, im.getWidth(), im.getHeight());
		return g;
	}

	public static void write(BufferedImage im, File file) throws IOException {
		// Parent folders are created first, so tests can name files in folders that do not exist
		// yet.
		file.getParentFile().mkdirs();
		// Any name not ending in .png is encoded as JPEG, so tests that compare bytes compare the
		// encoded files.
		ImageIO.write(im, file.getName().endsWith(".png") ? "png" : "jpg", file);
	}

	/** a dark figure (head, body, legs) in the middle of a light w x h image, shifted by up to 2 pixels */
	public static void figure(File file, int w, int h, Random r) throws IOException {
		BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = canvas(im, new Color(210 + r.nextInt(30), 210 + r.nextInt(30), 210 + r.nextInt(30)));
		// cx falls within w/2 - 2 to w/2 + 2, and dy within -2 to 2; for w = 96 that puts cx
		// between 46 and 50.
		int cx = w / 2 + r.nextInt(5) - 2, dy = r.nextInt(5) - 2;
		// The figure's channels stay below 100, while the background's stay at or above 210, so
		// the figure is always dark on light.
		g.setColor(new Color(30 + r.nextInt(30), 30 + r.nextInt(30), 60 + r.nextInt(40)));
		g.fillOval(cx - w / 8, h / 12 + dy, w / 4, h / 7);
		// For a 96x160 image, the body is 38 pixels wide (2*96/5) and 60 tall (3*160/8), starting
		// at cx - 19 and y = 40 + dy.
		g.fillRect(cx - w / 5, h / 4 + dy, 2 * w / 5, 3 * h / 8);
		g.setStroke(new BasicStroke(w / 16));
		g.drawLine(cx - w / 10, 5 * h / 8 + dy, cx - w / 6, 15 * h / 16 + dy);
		g.drawLine(cx + w / 10, 5 * h / 8 + dy, cx + w / 6, 15 * h / 16 + dy);
		write(im, file);
	}

	/** random lines and boxes of random colours */
	public static void clutter(File file, int w, int h, Random r) throws IOException {
		BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = canvas(im, new Color(r.nextInt(256), r.nextInt(256), r.nextInt(256)));
		// Exactly 25 shapes are drawn, each with its own colour and stroke width from 1 to 3.
		for (int i = 0; i < 25; i++) {
			g.setColor(new Color(r.nextInt(256), r.nextInt(256), r.nextInt(256)));
			g.setStroke(new BasicStroke(1 + r.nextInt(3)));
			if (r.nextBoolean())
				g.drawLine(r.nextInt(w), r.nextInt(h), r.nextInt(w), r.nextInt(h));
			else
				g.drawRect(r.nextInt(w), r.nextInt(h), r.nextInt(w / 2), r.nextInt(h / 2));
		}
		write(im, file);
	}

	/** black and white stripes, degrees = 0 for horizontal stripes, 90 for vertical ones */
	public static void stripes(File file, int w, int h, double degrees, int period) throws IOException {
		BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		double a = Math.toRadians(degrees);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				// t is the position along the stripe normal: 0 degrees gives t = y (horizontal
				// stripes), 90 degrees gives t = x.
				double t = x * Math.sin(a) + y * Math.cos(a);
				// Each stripe is period/2 wide. With period 8, t from 0 up to 4 is white and t
				// from 4 up to 8 is black.
				im.setRGB(x, y, ((int) Math.floor(t / (period / 2.0))) % 2 == 0 ? 0xffffff : 0);
			}
		write(im, file);
	}
}
