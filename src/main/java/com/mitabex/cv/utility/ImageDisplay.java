/*
 * Opens a Swing window showing an image with one MSER region highlighted, and its main method
 * matches regions between two images. Each constructor runs the detector on an image path, keeps
 * its region list and shows the frame. Pressing next rebuilds the canvas image from the detector's
 * pixel content and the region chosen by regionToShow. main changes regionToShow on both windows
 * from its matching loop, and waits for input after each match.
 */
package com.mitabex.cv.utility;

import com.mitabex.cv.feature.mser.ExtremeRegion;
import com.mitabex.cv.feature.mser.MSERDetectorEx;
import com.mitabex.cv.feature.mser.MSERExtractor;
import com.mitabex.cv.feature.mser.Region;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.UIManager;

public class ImageDisplay extends JFrame {

	/**
	 * regionToShow selects the region drawn by getImagePixel, and it must be a valid index into
	 * regions2 when that list is non-empty.
	 */
	int currentMSER = 0;
	ArrayList<ExtremeRegion> regions;
	MSERExtractor mser = new MSERExtractor();
	MSERDetectorEx mserDetector = new MSERDetectorEx();
	public ArrayList<Region> regions2 = null;
	public int regionToShow;
	Canvas canvas = null;
 
	private static final long serialVersionUID = -6192794611081723961L;

	/**
	 * The detector runs first because init and the button read its regions and image content.
	 */
	public ImageDisplay(String image) {
		mserDetector.extract(image);

		regions2 = mserDetector.getMSERRegions();

		init();
		setVisible(true);
	}

	static {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			// noop
		}
	}

	private class ImageCanvas extends Canvas {

		private static final long serialVersionUID = 3245172552205653861L;
		private Image image = null;

		public ImageCanvas() {
			setSize(800, 600);
		}

		public void setContent(Image image) {
			this.image = image;
		}
    
		@Override
		public void paint(Graphics g) {
			if (image != null)
				g.drawImage(image, 0, 0, null);
		}

	}

	private void init() {
		Container mainPanel = getContentPane();
		mainPanel.setLayout(new BorderLayout());

		ImageCanvas canvas = new ImageCanvas();

		this.canvas = canvas;

		mainPanel.add(canvas, BorderLayout.CENTER);

		JButton button = new JButton("next");
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// A fresh image is built on each press, so changes to regionToShow show up only
				// after next is pressed.
				int pixels[][] = getImagePixel();
				BufferedImage image = new BufferedImage(pixels[0].length + 1,
						pixels.length + 1, BufferedImage.TYPE_INT_RGB);

				for (int i = 0; i < pixels.length; i++) {
					for (int j = 0; j < pixels[i].length; j++) {
						image.setRGB(j, i, pixels[i][j]);
					}
				}

				canvas.setContent(image);
				canvas.repaint();
			}
		});

		JPanel p = new JPanel();
		p.add(button);
		mainPanel.add(p, BorderLayout.SOUTH);

		pack();
		// Closing one window disposes only that frame, so the other window stays open.
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
	}

	@SuppressWarnings("unused")
	protected int[][] getImagePixel() {
		// The content is read as channel, then row, then column, so the sizes come from channel 0.
		short[][][] imageContent = mserDetector.getImageContent();
		int rows = imageContent[0].length;
		int cols = imageContent[0][0].length;

		int contentMarked[][] = new int[rows][cols];

		for (int i = 0; i < rows; i++) {			
			for (int j = 0; j < cols; j++) {		
				// Packs the channels into one RGB int: channel values 1, 2, 3 give 65536 + 512 + 3
				// = 66051.
				contentMarked[i][j] = imageContent[0][i][j]*256*256 + imageContent[1][i][j]*256 + imageContent[2][i][j];
				
		}		
		}

		// The size check avoids get on an empty region list.
		if (regions2.size() > 0) {
			Region region = null;

			region = regions2.get(regionToShow);
			ArrayList<Integer> pixels = region.getContainedPixels();
			for (Integer pixIndex : pixels) {
				int row = mserDetector.indexToSubs(pixIndex).x;
				int col = mserDetector.indexToSubs(pixIndex).y;
				contentMarked[row][col] = 0x00000fff;
				contentMarked[region.centroidY][region.centroidX] = 0x00ff0000;
				
				// The left, right and upper neighbours are painted only when the centroid is off
				// the border, so every index stays inside the array.
				if(region.centroidX >0 && region.centroidX<cols-1 && 
					 region.centroidY>0 && region.centroidY< rows-1){
					contentMarked[region.centroidY][region.centroidX-1] = 0x00ff0000;
					contentMarked[region.centroidY][region.centroidX+1] = 0x00ff0000;
					contentMarked[region.centroidY-1][region.centroidX] = 0x00ff0000;				
				}
				
			}
		}
			return contentMarked;
		
	}

	public static BufferedImage compressImage(Image src, float factor) {
		AffineTransformOp tran = new AffineTransformOp(
				AffineTransform.getScaleInstance(factor, factor),
				AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
		// The source must really be a BufferedImage. A factor of 0.5 scales an 800 by 600 image to
		// 400 by 300, using nearest-neighbour pixels.
		BufferedImage r = tran.filter((BufferedImage) src, null);
		return r;
	}

	public static void main(String[] args) throws IOException {

		ImageDisplay display1 = new ImageDisplay(
		"/Users/user/temp/images/book-28/b6-0.jpg");
		ImageDisplay display2 = new ImageDisplay(
				"/Users/user/temp/images/book-28/b6-3-0.jpg");

		int regions = display1.regions2.size();
		int regionSrc = 0;
		int iMatched = 0;
		// For each region in the first image, this finds the region in the second with the
		// smallest siftDist, starting from a bound of 65535.
		for (int k = 0; k < regions; k++) {
			Region region = display1.regions2.get(regionSrc);
			double distMin = 65535;
			Region regionSimilar = null;
			int regionDst = 0;
			for (int i = 0; i < display2.regions2.size(); i++) {
				Region regionTarget = display2.regions2.get(i);
				double dist = region.siftDist(regionTarget);
				if ( dist < distMin) {
					regionSimilar = regionTarget;
					distMin = dist;
					regionDst = i;			
				}
			}
			display1.regionToShow = regionSrc;
			display2.regionToShow = regionDst;
			display1.canvas.repaint();
			display2.canvas.repaint();
			display1.repaint();
			display2.repaint();
			regionSrc++;
			// The modulo wraps the index back to 0 after the last region. With no regions the loop
			// never runs, so it never divides by zero.
			regionSrc = regionSrc % regions;

			System.out.printf("\nthe closest dist is:%.4f siftDist:%.4f momentDist:%.4f lemda1:%d,%d",distMin,region.siftDist(regionSimilar),region.momentDist(regionSimilar),regionSimilar.lemda1,regionSimilar.lemda2);
			// A pair counts as matched when either measure is under its threshold, and the program
			// then blocks until input arrives.
			if(region.momentDist(regionSimilar)<0.03||region.siftDist(regionSimilar)<0.4){			
				System.out.println("..........................matched:"+(iMatched++));
				System.in.read(); 
			}
		}
	}

}
