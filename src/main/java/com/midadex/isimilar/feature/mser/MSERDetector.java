package com.midadex.isimilar.feature.mser;

import com.midadex.isimilar.util.MyImage;

import java.awt.Point;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

//maximally stable extremal regions: a union-find over the pixels in intensity order grows the tree of
//extremal regions, and the regions whose area varies least over DELTA gray levels are kept
public class MSERDetector {

	public static final int DELTA = 5;
	public static final int MIN_AREA = 40;
	public static final float MAX_VARIATION = 0.25f;
	public static final float MIN_DIVERSITY = 0.5f;

	//the SIFT descriptor of a patch of the image, as each package's SiftDescriptor gives it
	public interface Descriptor {
		double[] calFeature(int row, int col, int radius, int d, int oris);
	}

	private boolean reverse;		//bright regions on a dark ground
	private MyImage image = null;
	private ArrayList<Region> regions = new ArrayList<Region>();

	public MSERDetector(boolean reverse) {
		this.reverse = reverse;
	}

	public void extract(String imagePath) throws IOException {
		image = new MyImage();
		image.loadFromFile(new File(imagePath));
		double[][] gray = image.getGrayLattice();
		int[][] lattice = new int[image.getRows()][image.getCols()];
		for (int i = 0; i < lattice.length; i++)
			for (int j = 0; j < lattice[i].length; j++)
				lattice[i][j] = (int) gray[i][j];
		SiftDescriptor sift = new SiftDescriptor();
		sift.setPath(lattice);
		regions.clear();
		for (Region region : findRegions(lattice, reverse, new int[image.getRows() * image.getCols()], sift::calFeature))
			if (region.maxstable == 1)
				regions.add(region);
	}

	public double[][][] getImageContent() {
		return image.getColorLattice();
	}

	public ArrayList<Region> getMSERRegions() {
		return regions;
	}

	//pixel index to (row, column)
	public Point indexToSubs(int index) {
		return new Point(index / image.getCols(), index % image.getCols());
	}

	/**
	 * The tree of extremal regions of a lattice of gray levels (0..255): dark regions, or bright ones when reversed.
	 * Children come before their parents, a region's parent field is its parent's index in the array (a root is its own
	 * parent), and owner[p] gets the smallest region holding pixel p. The maximally stable regions that pass the
	 * clean-up keep maxstable 1 and get their shape features and the SIFT descriptor of their patch.
	 */
	public static Region[] findRegions(int[][] lattice, boolean reverse, int[] owner, Descriptor sift) {
		int rows = lattice.length, cols = lattice[0].length, n = rows * cols;
		int[] level = new int[n];
		IVPair[] order = new IVPair[n];
		for (int p = 0; p < n; p++) {
			level[p] = reverse ? 255 - lattice[p / cols][p % cols] : lattice[p / cols][p % cols];
			order[p] = new IVPair();
			order[p].value = level[p];
			order[p].index = p;
		}
		Arrays.sort(order);

		//each pixel joins the sets of its neighbours already seen; a set's root holds its highest level
		ForestNode[] forest = new ForestNode[n];
		for (IVPair pair : order) {
			int p = pair.index, root = p;
			ForestNode node = forest[p] = new ForestNode();
			node.parent = node.shortcut = p;
			node.area = node.height = 1;
			node.region = -1;
			int[] neighbours = {p >= cols ? p - cols : -1, p + cols < n ? p + cols : -1,
					p % cols > 0 ? p - 1 : -1, p % cols < cols - 1 ? p + 1 : -1};
			for (int q : neighbours) {
				if (q < 0 || forest[q] == null)
					continue;
				int other = findRoot(forest, q);
				if (other == root)
					continue;
				//a taller set of the same level takes the current one in, else the current root takes the other set
				if (level[other] == level[root] && forest[other].height > forest[root].height) {
					int taller = other;
					other = root;
					root = taller;
				}
				forest[other].parent = forest[other].shortcut = root;
				forest[root].area += forest[other].area;
				forest[root].height = Math.max(forest[root].height, forest[other].height + 1);
			}
		}

		//a pixel under a higher level, or under none, is the node of an extremal region
		ArrayList<Region> nodes = new ArrayList<Region>();
		for (IVPair pair : order) {
			ForestNode node = forest[pair.index];
			if (node.parent == pair.index || level[node.parent] > pair.value) {
				node.region = nodes.size();
				Region region = new Region();
				region.index = pair.index;
				region.value = pair.value;
				region.area = node.area;
				nodes.add(region);
			}
		}
		Region[] tree = nodes.toArray(new Region[nodes.size()]);
		for (int p = 0; p < n; p++) {
			int q = p;
			while (forest[q].region < 0)
				q = forest[q].parent;
			owner[p] = forest[q].region;
			for (q = p; forest[q].region < 0; q = forest[q].parent)
				forest[q].region = owner[p];
			tree[owner[p]].pixels.add(p);
		}
		for (int k = 0; k < tree.length; k++) {
			tree[k].parent = owner[forest[tree[k].index].parent];
			if (tree[k].parent != k)
				tree[tree[k].parent].children.add(tree[k]);
		}

		//area_top: the largest region up the tree within DELTA levels; area_bot: the largest one below, DELTA levels under
		for (int k = 0; k < tree.length; k++) {
			Region region = tree[k];
			int top = k;
			while (tree[top].parent != top && tree[tree[top].parent].value <= region.value + DELTA)
				top = tree[top].parent;
			region.area_top = tree[top].area;
			for (int a = region.parent; a != k && tree[a].value < tree[region.parent].value + DELTA; a = tree[a].parent) {
				if (tree[a].value >= region.value + DELTA)
					tree[a].area_bot = Math.max(tree[a].area_bot, region.area);
				if (tree[a].parent == a)
					break;
			}
		}
		for (Region region : tree) {
			region.variation = (float) (region.area_top - region.area_bot) / region.area;
			region.maxstable = 1;
		}
		//of a region and its parent the one of larger variation is not maximally stable
		for (Region region : tree) {
			Region parent = tree[region.parent];
			(region.variation < parent.variation ? parent : region).maxstable = 0;
		}

		//clean-up, parents first: too big, too small, too unstable, or too like the kept region around it
		int[] mark = new int[n];
		for (int k = tree.length - 1; k >= 0; k--) {
			Region region = tree[k];
			if (region.maxstable == 0)
				continue;
			int a = region.parent;
			while (tree[a].maxstable == 0 && tree[a].parent != a)
				a = tree[a].parent;
			if (region.area > n / 2 || region.area < MIN_AREA || region.variation > MAX_VARIATION
					|| tree[a].maxstable == 1 && tree[a].area - region.area < MIN_DIVERSITY * region.area)
				region.maxstable = 0;
			else
				describe(region, mark, k + 1, rows, cols, sift);
		}
		return tree;
	}

	private static int findRoot(ForestNode[] forest, int p) {
		int root = p;
		while (forest[root].shortcut != root)
			root = forest[root].shortcut;
		while (p != root) {
			int next = forest[p].shortcut;
			forest[p].shortcut = root;
			p = next;
		}
		return root;
	}

	//centroid, covariance and its eigenvalues, Hu's seven moment invariants, contour and SIFT descriptor of a region
	private static void describe(Region region, int[] mark, int stamp, int rows, int cols, Descriptor sift) {
		ArrayList<Integer> pixels = region.getContainedPixels();
		double area = pixels.size(), cx = 0, cy = 0;
		for (int p : pixels) {
			mark[p] = stamp;
			cx += p % cols;
			cy += p / cols;
		}
		cx /= area;
		cy /= area;
		double[][] mu = new double[4][4];	//central moments of x^i y^j
		for (int p : pixels) {
			double x = p % cols - cx, y = p / cols - cy, xi = 1;
			for (int i = 0; i < 4; i++, xi *= x) {
				double xiyj = xi;
				for (int j = 0; i + j < 4; j++, xiyj *= y)
					mu[i][j] += xiyj;
			}
			if (p >= cols && mark[p - cols] != stamp || p + cols < rows * cols && mark[p + cols] != stamp
					|| p % cols > 0 && mark[p - 1] != stamp || p % cols < cols - 1 && mark[p + 1] != stamp)
				region.contour.add(p);
		}
		region.centroidX = (int) Math.round(cx);
		region.centroidY = (int) Math.round(cy);
		double sxx = mu[2][0] / area, sxy = mu[1][1] / area, syy = mu[0][2] / area;
		region.covar[0][0] = Math.round(sxx);
		region.covar[0][1] = region.covar[1][0] = Math.round(sxy);
		region.covar[1][1] = Math.round(syy);
		double half = Math.sqrt((sxx - syy) * (sxx - syy) / 4 + sxy * sxy);
		region.lemda1 = (int) Math.round((sxx + syy) / 2 + half);
		region.lemda2 = (int) Math.round((sxx + syy) / 2 - half);

		double a2 = area * area, a3 = a2 * Math.sqrt(area);
		double n20 = mu[2][0] / a2, n02 = mu[0][2] / a2, n11 = mu[1][1] / a2;
		double n30 = mu[3][0] / a3, n03 = mu[0][3] / a3, n21 = mu[2][1] / a3, n12 = mu[1][2] / a3;
		double s = n30 + n12, t = n21 + n03, u = n30 - 3 * n12, v = 3 * n21 - n03;
		region.moment[0] = n20 + n02;
		region.moment[1] = (n20 - n02) * (n20 - n02) + 4 * n11 * n11;
		region.moment[2] = u * u + v * v;
		region.moment[3] = s * s + t * t;
		region.moment[4] = u * s * (s * s - 3 * t * t) + v * t * (3 * s * s - t * t);
		region.moment[5] = (n20 - n02) * (s * s - t * t) + 4 * n11 * s * t;
		region.moment[6] = v * s * (s * s - 3 * t * t) - u * t * (3 * s * s - t * t);

		//the patch reaches three standard deviations along the major axis
		int radius = Math.max(4, (int) (3 * Math.sqrt((sxx + syy) / 2 + half)));
		region.siftFeat = sift.calFeature(region.centroidY, region.centroidX, radius, 4, 8);
		region.siftAvailable = true;
	}
}
