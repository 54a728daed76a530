/*
 * Builds a part tree from an MObjectConfig. Each configured part becomes an MPart with two
 * PartType entries whose filters start at zero. Each non-root part is attached to its parent and
 * gets a PartLink from that parent. Lookups go by part ID, which equals the part's index in parts.
 * saveModel writes filters, link parameters and the bias as comma-separated text, and
 * visualizeModel rebuilds each filter as a cell grid for FeaVisualizer.
 */
package com.mitabex.cv.detection.mpartmodel;

import com.mitabex.cv.detection.partmodel.FeaVisualizer;
import com.mitabex.cv.utility.MyImage;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 多部件模型：部件树，每条父子边一个PartLink，每个部件两个子类型
 */
public class MObjectModel {
	int partNum = 0;
	ArrayList<MPart> parts = new ArrayList<MPart>();
	ArrayList<PartLink> partLinks = new ArrayList<PartLink>();
	MPart rootPart = null;
	/**
	 * 根部件的bias
	 */
	double bias = 0.0;

	/**
	 * byName holds only parts already built, so a child listed before its parent, or naming an
	 * unknown parent, gets a null parent, and children.add throws NullPointerException. A repeated
	 * name replaces the earlier entry, so later children attach to the newest part with that name.
	 */
	public MObjectModel(MObjectConfig config) {
		HashMap<String, MPart> byName = new HashMap<String, MPart>();
		for (MObjectConfig.PartConfig cfg : config.partConfigs) {
			MPart part = new MPart();
			part.partID = parts.size();
			part.partName = cfg.partName;
			part.topCells = cfg.topCells;
			part.bottomCells = cfg.bottomCells;
			part.leftCells = cfg.leftCells;
			part.rightCells = cfg.rightCells;
			for (int t = 0; t < 2; t++) {
				PartType type = new PartType();
				type.typeIndex = t;
				// The filter length is rows times columns times 9 values per cell. For example,
				// top 2, bottom 2, left 1 and right 1 give 4*2*9 = 72 values.
				type.partFilter = new double[(part.topCells + part.bottomCells) * (part.leftCells + part.rightCells) * 9];
				part.partTypes.add(type);
			}
			// If several parts have no parent, rootPart ends up pointing at the last of them.
			if (cfg.parentName.isEmpty()) {
				rootPart = part;
			} else {
				part.parent = byName.get(cfg.parentName);
				part.parent.children.add(part);
				PartLink link = new PartLink();
				link.fromPart = part.parent;
				link.toPart = part;
				partLinks.add(link);
			}
			byName.put(part.partName, part);
			parts.add(part);
		}
		partNum = parts.size();
	}

	public MPart getPart(int partID) {
		return parts.get(partID);
	}

	public int getPartNum() {
		return partNum;
	}

	public PartType getPartType(int partID, int type) {
		return parts.get(partID).partTypes.get(type);
	}

	public PartLink getPartLink(int i) {
		return partLinks.get(i);
	}

	/**
	 * 父部件到子部件的链接，两端的类型在链接的参数中区分
	 */
	public PartLink getPartLink(int fromPart, int fromType, int toPart, int toType) {
		// Matches on the two part IDs only. The type arguments are unused here and select the
		// entry inside the link in getPairDeformFilter and getPairBias. When no link joins the
		// parts this returns null, and those two callers then throw NullPointerException.
		for (PartLink link : partLinks) {
			if (link.fromPart.partID == fromPart && link.toPart.partID == toPart)
				return link;
		}
		return null;
	}

	public double[] getPairDeformFilter(int fromPart, int fromType, int toPart, int toType) {
		return getPartLink(fromPart, fromType, toPart, toType).deformFilter[fromType][toType];
	}

	public double getPairBias(int fromPart, int fromType, int toPart, int toType) {
		return getPartLink(fromPart, fromType, toPart, toType).pairBias[fromType][toType];
	}

	/**
	 * 每个部件类型一行：部件号,类型号,bias,filter
	 * 每条链接一行：父部件号,子部件号，再按[父type][子type]：pairBias,deformFilter
	 * 最后一行：根部件的bias
	 */
	public void saveModel(String fileName) throws IOException {
		// The target file is overwritten. Link lines hold four groups in type-pair order (0,0),
		// (0,1), (1,0), (1,1). Filter lengths are not written, so a reader must already know them
		// to split the fields.
		BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName)));
		for (MPart part : parts) {
			for (PartType type : part.partTypes) {
				bw.write(part.partID + "," + type.typeIndex + "," + type.bias);
				for (double v : type.partFilter)
					bw.write("," + v);
				bw.write("\n");
			}
		}
		for (PartLink link : partLinks) {
			bw.write(link.fromPart.partID + "," + link.toPart.partID);
			for (int t1 = 0; t1 < 2; t1++)
				for (int t2 = 0; t2 < 2; t2++) {
					bw.write("," + link.pairBias[t1][t2]);
					for (double v : link.deformFilter[t1][t2])
						bw.write("," + v);
				}
			bw.write("\n");
		}
		bw.write(bias + "\n");
		bw.close();
	}

	/**
	 * 把每个部件类型的filter画成图像：outDir/part-部件号-类型号-round.jpg
	 */
	public void visualizeModel(String hogBasisDir, String outDir, int round) throws IOException {
		FeaVisualizer feaVisualizer = new FeaVisualizer();
		feaVisualizer.loadBasis(hogBasisDir);
		for (MPart part : parts) {
			int rows = part.topCells + part.bottomCells;
			int cols = part.leftCells + part.rightCells;
			for (PartType type : part.partTypes) {
				double[][][] partHog = new double[rows][cols][9];
				// The filter is unpacked by row, then column, then the 9 values of a cell, the
				// layout the constructor sizes for. Value k of cell (i,j) sits at index
				// (i*cols+j)*9+k.
				int index = 0;
				for (int i = 0; i < rows; i++)
					for (int j = 0; j < cols; j++)
						for (int k = 0; k < 9; k++)
							partHog[i][j][k] = type.partFilter[index++];
				FeaVisualizer.normalize(partHog);
				short[][][] partIm = feaVisualizer.visualizePart(partHog);
				MyImage.writeImage(partIm, String.format("%s/part-%d-%d-%d.jpg", outDir, part.partID, type.typeIndex, round));
			}
		}
	}
}
