/*
 * Finds maximally stable extremal regions in a grayscale image and collects the boundary pixels of
 * the regions it keeps. extract loads every pixel into two lists and visits them in sorted order,
 * growing a tree of regions: each region links to a parent and a root, and a region's root is
 * itself. After the tree is built, positionRegion records the areas that lie DELTA intensity
 * levels above and below each region. stabilityCheck turns those areas into a variation and keeps
 * a region only where it is more stable than its parent, cleanup then flags unwanted regions, and
 * findContours collects boundaries. All state lives in instance fields, so the steps only work in
 * the order extract calls them.
 */
package com.mitabex.cv.feature.mser;

import com.mitabex.cv.utility.MyImage;

import java.awt.Point;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class MSERExtractor {

	public static final int STEPS = 255;
	/**
	 * Intensity distance, in gray levels, that positionRegion uses when it looks up and down a
	 * region's parent path.
	 */
	public static final int DELTA = 5 ;
	public static final int MIN_AREA = 40;
	
	
	/**
	 * Switches for the four filters in cleanup; each one is on by default.
	 */
	public boolean bigCleanup = true;
	public boolean smallCleanup = true;
	public boolean badCleanup = true;
	public boolean dupCleanup = true;
	
	/**
	 * Pixels in the order Pixel's own ordering sorts them; findExtremeRegion walks this list.
	 */
	List<Pixel> pixels = new ArrayList<Pixel>();
	/**
	 * Stays in raster order (index = row * cols + col) because only pixels is sorted, so
	 * pixelsExt.get(index) finds a pixel by its position.
	 */
	List<PixelExt> pixelsExt = new ArrayList<PixelExt>();
	/**
	 * Every region ever created, including those merged away and marked invalid.
	 */
	List<ExtremeRegion> regions = new ArrayList<ExtremeRegion>();
	MyImage image = null;
	
	
	
	//---------clean up the regions ----------------------------------------
	public void cleanup(){
		// A flag is only set, never cleared, so a region dropped by one filter stays dropped. The
		// ancestor check reads the cleaned flags of other regions, so its result depends on
		// whether the loop has already reached those ancestors.
		for(ExtremeRegion region : regions){
			if(badCleanup){
				if(region.variation > 1.0){
					region.cleaned = true;
				}
			}
			if(bigCleanup){
				if(region.area > pixels.size() / 2 ){
					region.cleaned=true;
				}
			}
			if(smallCleanup){
				if(region.area < 25){
					region.cleaned = true;
				}
			}
			//remove region with similar parants------------------------
			if(dupCleanup){
				ExtremeRegion q = region.parent;
				// The walk stops before the root, so the root is never used as a near duplicate.
				// Example: a region of area 100 with a kept max-stable ancestor of area 140 gives
				// (140-100)/100 = 0.4, below 0.5, so the smaller region is dropped.
				while(q.parent != q){
					if(q.maxstable && !q.cleaned){
						double stepMax = (double)(q.area - region.area)/region.area;
						if(stepMax < 0.5){
							region.cleaned = true;
							break;
						}
					}
					q = q.parent;
				 }
			}
		}
	}
	//---------------------------------------------------------------
	public void stabilityCheck(){
		// Variation is the relative change in area across the DELTA window. Example: areaTop 150,
		// areaBot 100, area 120 gives 50/120 ≈ 0.42. Area is at least 1 for every created region,
		// so the division is defined.
		for(ExtremeRegion region : regions){
			int areaExtreme = region.area;
			int areaTop = region.areaTop;
			int areaDown = region.areaBot;
			float maxVariation = (float)(areaTop - areaDown) / areaExtreme;
			region.variation = maxVariation;
			region.maxstable = true;
		}
		for(ExtremeRegion region:regions){
			ExtremeRegion parent = region.parent;
			float var1 = region.variation;
			float var2 = parent.variation;
			if (var1 < 0) {
				region.maxstable =false;
				continue;
			} else {
				// the less stable of region and parent loses its max-stable mark
				ExtremeRegion worse = null;
				// On equal variation the region itself loses the mark. A root is its own parent,
				// so every root ends up not max-stable.
				if (var1< var2) {
					worse = parent;
				} else {
					worse = region;
				}

				if (worse.maxstable) {
					worse.maxstable = false;
				}
			}
		}
	}
	//---------------------------------------------------------------
	public void positionRegion(){
		// For each valid region, the walk climbs the ancestors with val as the value of the
		// current node. areaTop becomes the area of the highest ancestor whose value is at most
		// val0+DELTA when the next ancestor lies above it. Example with DELTA 5 and path values
		// 10, 12, 16, 20: areaTop is taken from the node at 12. The node at 16 (16-5=11 falls in
		// [10,12)) gets its areaBot raised to this region's area, and the walk ends at 20.
		for(int i = 0;i < regions.size();++i){
			if(!regions.get(i).valid){
				continue;
			}
			//walk up the parent path
			ExtremeRegion iRegion = regions.get(i);
			ExtremeRegion root = iRegion;
			ExtremeRegion parentRegion = iRegion.parent;
			int val0 = iRegion.value;
			int val1 = iRegion.parent.value;
			int val = val0;
			while(true){
				int valp = parentRegion.value;
				if(val0 <= val - DELTA && val - DELTA < val1){
					root.areaBot = Math.max(root.areaBot, regions.get(i).area);
				}
				if(val <= val0 + DELTA && val0 + DELTA < valp){
					regions.get(i).areaTop = (root.area);
				}
				// Also stops at the tree's root, whose parent is itself.
				if((val1 <= val - DELTA && val0 + DELTA < val) || root==parentRegion){
					break;
				}
				val = valp;
				root = parentRegion;
				parentRegion = parentRegion.parent;
			}
		}
	}

	/**
	 * x is the row and y the column. Example with 100 columns: index 250 gives (2,50).
	 */
	public Point indexToPos(int index){
		Point pt = new Point();
		pt.x = index / image.getCols();
		pt.y = index % image.getCols();
		return pt;
	}
	
	public int posToIndex(int x,int y){
		return x*image.getCols()+y;
	}
	
	public boolean isInBound(int x,int y){
		if(x>=0 && x<image.getRows() && y>=0 && y<image.getCols()){
			return true;
		}
		return false;
	}
	
	/**
	 * Returns null for an index outside the image; otherwise returns 2 to 4 indices in the order
	 * up, left, right, down.
	 */
	public ArrayList<Integer> findNeighbors(int index){
		if(index<0 || index>=pixels.size())
			return null;
		Point pt = indexToPos(index);
		ArrayList<Integer> neighbors = new ArrayList<Integer>();
		//----- get the four point ---------
		ArrayList<Point> pts = new ArrayList<Point>();
		pts.add(new Point(pt.x-1,pt.y));
		pts.add(new Point(pt.x,pt.y-1));
		pts.add(new Point(pt.x,pt.y+1));
		pts.add(new Point(pt.x+1,pt.y));
		for(int i=0;i<pts.size();i++){
			if(isInBound(pts.get(i).x,pts.get(i).y)){
				neighbors.add(new Integer(posToIndex(pts.get(i).x,pts.get(i).y)));
			}
		}
		return neighbors;
	}
	
	public void printPixels(){
		for(int i=0;i<pixels.size();++i){
			System.out.println(pixels.get(i).value);
		}
		System.out.printf(" has pixels:%d rows:%d, cols:%d",pixels.size(),image.getRows(),image.getCols());
	}
	
	public void sortPixels(){
		Collections.sort(pixels);
	}
	
	public void printRegion(int regionID){
		for(ExtremeRegion region : regions ){
			if(region.regionID == regionID){
				
				ArrayList<Integer> pixelsR =region.getContainedPixels();
				System.out.printf("\n------------------print the points of the region:%d---------------\n",regionID);
				for(Integer integer : pixelsR ){
				}
				System.out.printf("\n");
				for(Integer index : pixelsR ){
					// Emits one 1-based array assignment per pixel.
					System.out.printf("im(%d,%d)=255;",indexToPos(index).x+1,indexToPos(index).y+1);
				}
				return;
			}
		}
	}
	
	public void printRegions(){
		System.out.printf("\nTotal region:%d",regions.size());
		int msers=0;
		for(ExtremeRegion region : regions ){
			if(region.maxstable && !region.cleaned){
				++msers;
				// After the details, prints the ancestor chain up to, but not including, the root.
				System.out.printf("\nID:%d isValid:%b intensity:%d, area:%d children size:%d pixels:%d hasParent:%b rootvalue:%d pathlen:%d,areaTop:%d,areaBot:%d maxStable:%b var:%.2f \n",region.regionID,region.valid,region.value,region.area,region.children.size(),region.pixels.size(),region.parent!=region,region.root.value, region.getPathLen(),region.areaTop,region.areaBot,region.maxstable,region.variation);
				ExtremeRegion tmpRegion = region;
				while(tmpRegion.parent!=tmpRegion){
					System.out.printf("(ID:%d i:%d a:%d)->",tmpRegion.regionID,tmpRegion.value,tmpRegion.area);
					tmpRegion=tmpRegion.parent;
				}
			}
		}
		System.out.printf("\nTotal region:%d mser region:%d imsize:%d X %d area:%d",regions.size(),msers,image.getRows(),image.getCols(),image.getRows()*image.getCols());
	}
	
	/**
	 * Builds both pixel lists in raster order from the gray lattice, so the two lists start with
	 * equal index and value for each position.
	 */
	public void loadImage(){
		short[][] content = image.getGrayLattice();
		int rows = image.getRows();
		int cols = image.getCols();
		for(int i = 0; i < rows; ++i)
			for(int j = 0; j < cols; ++j){
				Pixel pix = new Pixel();
				pix.index = i * cols +j;
				pix.value = content[i][j] / 1;
				pixels.add(pix);
				PixelExt pixExt = new PixelExt();
				pixExt.index = pix.index;
				pixExt.value = pix.value;
				pixelsExt.add(pixExt);
			}
	}
	
	/**
	 * In-place bubble sort, highest intensity first. Example: neighbor values [3,9,5] become
	 * [9,5,3].
	 */
	public void sortNeibors(ArrayList<Integer> neibors){
		//sort the neibors by descending intensity
		int temp = 0;
		for(int i=0;i<neibors.size();i++){
			for(int j=neibors.size()-1;j>0;j--){
				if(pixelsExt.get(neibors.get(j)).value > pixelsExt.get(neibors.get(j-1)).value){
					temp = neibors.get(j-1);
					neibors.set(j-1, neibors.get(j));
					neibors.set(j, temp);
				}
			}
		}
	}

	/**
	 * Called after every merge in findExtremeRegion. It rescans all valid regions and walks each
	 * one's parent chain to the self-parented node, so every root pointer stays current.
	 */
	public void updateRoot(){
		for (ExtremeRegion regionItem : regions) {
			if (!regionItem.valid)// here we change the valid region to find the
									// path for updating the root
				continue;

			ExtremeRegion parentRegionItem = regionItem.parent;
			ExtremeRegion rootRegion = null;
			ExtremeRegion currentRegion = regionItem;

			while (true) {// if there exists loop in the structure, it will cause infinite loop
				if (currentRegion.parent == currentRegion) {
					rootRegion = currentRegion;
					break;
				} else {
					currentRegion = parentRegionItem;
					parentRegionItem = currentRegion.parent;
				}
			}
			// update the root of the region
			if (rootRegion != null) {
				regionItem.root = rootRegion;
			}

		}
	}
	
	public ArrayList<ExtremeRegion> getMSERRegions(){
		
		ArrayList<ExtremeRegion> regionsReturn = new ArrayList<>();
		// Returns a new list holding only regions that are max-stable and were not flagged by
		// cleanup.
		for(ExtremeRegion region: regions)
			if(region.maxstable && !region.cleaned){
				regionsReturn.add(region);
			}
		return regionsReturn;
		
	}
	
	/**
	 * Linear search; returns the first region with the ID, or null if there is none.
	 */
	public ExtremeRegion getRegion(int regionID){
		for(ExtremeRegion region:regions){
			if(region.regionID == regionID)
				return region;
		}
		return null;
	}
	
	public void findContour(int regionID){
		
		ExtremeRegion region = getRegion(regionID);
		if(region==null){
			System.out.println("no such region exisits");
			return;
		}
		// This local list shadows the pixels field. A pixel counts as boundary if any 4-neighbor
		// is brighter than the region's value, and the break adds each pixel at most once per
		// call.
		ArrayList<Integer> pixels = region.getContainedPixels();
		for(Integer pix : pixels ){
			ArrayList<Integer> neighbors = findNeighbors(pix);
			for(Integer neighbor : neighbors){
				if(pixelsExt.get(neighbor).value > region.value){
					region.contour.add(pixelsExt.get(pix));
					break;
				}
			}
		}
		List<PixelExt> contour = region.contour;
		// Orders the boundary by row, then by column.
		Collections.sort(contour, new Comparator<PixelExt>(){
			
			@Override
			public int compare(PixelExt o1, PixelExt o2) {
				Point pt1 = indexToPos(o1.index);
				Point pt2 = indexToPos(o2.index);
				if(pt1.x<pt2.x)
					return -1;
				else if(pt1.x > pt2.x)
					return 1;
				else{
					if(pt1.y<pt2.y)
						return -1;
					else 
						return 1;
				}
			}
		});
	}
	
	public void findContours(){
		
		for(ExtremeRegion region: regions){
			// Only regions that survived stabilityCheck and cleanup get a contour.
			if(region.maxstable && !region.cleaned){
				findContour(region.regionID);
			}
		}
		
	}
	
	public void printContours(){
		System.out.println("\ncontours......\n");
		int count = 0;
		for(ExtremeRegion region: regions){
			if(region.maxstable){
				for( PixelExt pix : region.contour ){
				}
			}
			count++;
		}
	}
	
	public void printContour(int regionID){
		for(ExtremeRegion region:regions)
			if(region.regionID == regionID){
				System.out.printf("\n------------------print the points of the contour:%d---------------\n",regionID);
				for(PixelExt pix:region.contour){
					// Coordinates are 1-based; the third index selects plane 1.
					System.out.printf("im(%d,%d,1)=100;",this.indexToPos(pix.index).x+1,indexToPos(pix.index).y+1);
				}
				return;
			}
	}
	
	public void findExtremeRegion(){
		System.out.println("\nStart extreme region finding.....");
		ArrayList<Integer> neibors = null;
		// Pixels are taken in sorted order. Each one is joined to neighbors already processed,
		// always through their current root, so merges act on the top region of each component.
		for(Pixel pix: pixels){
			neibors = findNeighbors(pix.index);
			int curValue = pix.value;
			PixelExt pixExt = pixelsExt.get(pix.index);
			int index = pix.index;
			//there maybe neibors that havn't been processed, we just skip them
			sortNeibors(neibors);//sort the list by their intensity
			boolean hasProcessedNeibor = false;
			for(Integer neiIndex: neibors){
				if(pixelsExt.get(neiIndex).processed){
					hasProcessedNeibor=true;
					break;
				}
			}
			//-----------------------------------------------------------
			//create an new region if there is no processed neibor
			if(!hasProcessedNeibor){
				ExtremeRegion region = new ExtremeRegion();
				pixExt.region = region;
				region.parent = region;
				region.root = region;
				region.value = pixExt.value;
				region.area = 1;
				regions.add(region);
				region.pixels.add(pixExt);
			}
			//-----------------------------------------------------------
			ExtremeRegion curRegion=null;
			for(Integer neiIndex: neibors){
				
				PixelExt neiPixel = pixelsExt.get(neiIndex);
				if(neiPixel.processed){
					ExtremeRegion neiRegion = pixelsExt.get(neiIndex).region;
					if(neiRegion == null){
						System.out.printf("\nneiIndex:%d",neiIndex);
					}
					ExtremeRegion neiRootRegion = neiRegion.root;
					int neiRootValue = neiRootRegion.value;
					
					/*case 1:
					 *If the current value is greater than the neibor's root value, we will 
					 * first check if the current region has been created, if it not, we have to create a new region which has the size one and it's parent is itself
					 * then the neibor's root region becomes a child of the current region
					 */
					if(curValue > neiRootValue){
						// A new region starts with area 1 for the current pixel. Each attached
						// root adds its own area; for example a root of area 30 makes it 31.
						if(curRegion==null){
							curRegion = new ExtremeRegion();
							pixExt.region = curRegion;
							curRegion.area = 1;
							curRegion.parent = curRegion;
							curRegion.root = curRegion;
							curRegion.value = pixExt.value;
							curRegion.pixels.add(pixExt);
							regions.add(curRegion);
						}
						
						curRegion.children.add(neiRootRegion);
						neiRootRegion.parent = curRegion;
						//current region attach the children
						curRegion.area += neiRootRegion.area;
						//root dirty						
						updateRoot();
					}
					
					/*case 2:if neibor equalls current region, we have to merger them in two ways
					 * first check if the current region has been created the new one, if it not, we set it as the new neighbor
					 * the merged region should be written to the processed pixels, and we have to update the regions along all the branches and the merged pixels
					 */
					if(curValue==neiRootValue){
						// When the pixel already heads its own region and meets an equal-valued
						// root, that region's children, pixels and area move into the neighbor
						// root, and the emptied region is left in regions as invalid.
						if(curRegion !=null){
							if(curRegion != neiRootRegion){
								//merge them
								ExtremeRegion childExtreme = curRegion;
								for(ExtremeRegion child:curRegion.children){
									child.parent=neiRootRegion;
									neiRootRegion.children.add(child);
								}
								System.out.printf("\ntwo regions merged, the merged region area:%d",neiRootRegion.area);
								//merge the points
								for( PixelExt regionPix:childExtreme.pixels){
									regionPix.region = neiRootRegion;									
									neiRootRegion.pixels.add(regionPix);
								}
								neiRootRegion.area += childExtreme.area;
								//set  curRegion not valid 
								childExtreme.valid = false;
								curRegion=neiRootRegion;
								updateRoot();
							}
						}
						else{
							//update the size of the region this neibor belong to
							neiRootRegion.area++;
							pixExt.region = neiRootRegion;
							curRegion = neiRootRegion;
							neiRootRegion.pixels.add(pixExt);
						}
					}
				}
			}
			// Marking the pixel only after its neighbors are handled lets later pixels attach to
			// it.
			pixelsExt.get(pix.index).processed = true;
		}
	}
	
	/**
	 * Each step needs the data the step before it produces: sorted pixels for the tree, the tree
	 * for the DELTA areas, the areas for variation, and the flags for cleanup and contours. The
	 * lists are not cleared, so a second call on the same instance appends to the first call's
	 * results.
	 */
	public void extract(String URI) throws IOException{
		image = new MyImage();
		image.loadFromFile(new File(URI));
		loadImage();
		sortPixels();
		findExtremeRegion();
		positionRegion();
		stabilityCheck();
		cleanup();
		findContours();
	}
	
	public short[][][] getImageContent(){
		
		// Needs extract to have set image first.
		return image.getColorLattice();
		
	}
	
	public static void main(String[] args) throws IOException {

		MSERExtractor mser = new MSERExtractor();
		// Runs the whole pipeline on a single file, then prints all kept regions plus one region
		// and one contour chosen by ID.
		mser.extract("/home/user/images/train_face/lfw_5590/Aaron_Eckhart_0001.jpg");
		mser.printRegions();
		mser.printRegion(3548);
		
		mser.printContour(35);
	}

}
