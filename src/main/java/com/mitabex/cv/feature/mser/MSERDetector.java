/*
 * Loads an image, copies its gray levels into an int lattice, and calls the external
 * MSERDetector.findRegions with a SiftDescriptor prepared on that same lattice to compute region
 * features. The returned regions are copied field by field into this package's Region type. Each
 * pixel is then added to the region that owns it, children are linked to their parents, and
 * regions flagged maxstable are kept. extract must run before the getters and indexToSubs, which
 * read the loaded image.
 */
package com.mitabex.cv.feature.mser;

import com.mitabex.cv.feature.sift.SiftDescriptor;
import com.mitabex.cv.utility.MyImage;

import java.awt.Point;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

//maximally stable extremal regions: the tree is found by iSimilar's MSERDetector and rebuilt of this package's regions
public class MSERDetector {

	private boolean reverse;		//bright regions on a dark ground
	private MyImage image = null;
	private ArrayList<Region> regions = new ArrayList<Region>();

	public MSERDetector(boolean reverse) {
		this.reverse = reverse;
	}

	public void extract(String imagePath) throws IOException {
		image = new MyImage();
		image.loadFromFile(new File(imagePath));
		short[][] gray = image.getGrayLattice();
		int[][] lattice = new int[image.getRows()][image.getCols()];
		for (int i = 0; i < lattice.length; i++)
			for (int j = 0; j < lattice[i].length; j++)
				lattice[i][j] = gray[i][j];
		SiftDescriptor sift = new SiftDescriptor();
		sift.setPath(lattice);
		// findRegions fills owner so that each pixel index, counted row by row as in indexToSubs,
		// maps to a position in the returned region array.
		int[] owner = new int[image.getRows() * image.getCols()];
		com.midadex.isimilar.feature.mser.Region[] found =
				com.midadex.isimilar.feature.mser.MSERDetector.findRegions(lattice, reverse, owner, sift::calFeature);

		Region[] tree = new Region[found.length];
		for (int k = 0; k < found.length; k++) {
			Region region = tree[k] = new Region();
			com.midadex.isimilar.feature.mser.Region from = found[k];
			region.parent = from.parent;
			region.index = from.index;
			region.value = from.value;
			region.area = from.area;
			region.area_top = from.area_top;
			region.area_bot = from.area_bot;
			region.variation = from.variation;
			region.maxstable = from.maxstable;
			region.moment = from.moment;
			region.covar = from.covar;
			region.siftFeat = from.siftFeat;
			// siftAvailable is derived from whether a feature was returned; it is not copied.
			region.siftAvailable = from.siftFeat != null;
			region.centroidX = from.centroidX;
			region.centroidY = from.centroidY;
			region.lemda1 = from.lemda1;
			region.lemda2 = from.lemda2;
			region.contour = from.contour;
		}
		for (int p = 0; p < owner.length; p++)
			tree[owner[p]].pixels.add(p);
		regions.clear();
		for (int k = 0; k < tree.length; k++) {
			// Parent values index the same array. A region that is its own parent is a root and is
			// not added as anyone's child.
			if (tree[k].parent != k)
				tree[tree[k].parent].children.add(tree[k]);
			if (tree[k].maxstable == 1)
				regions.add(tree[k]);
		}
	}

	public short[][][] getImageContent() {
		return image.getColorLattice();
	}

	public ArrayList<Region> getMSERRegions() {
		return regions;
	}

	//pixel index to (row, column)
	public Point indexToSubs(int index) {
		return new Point(index / image.getCols(), index % image.getCols());
	}
}
