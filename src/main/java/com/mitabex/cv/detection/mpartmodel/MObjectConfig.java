/*
 * Reads the part layout from an XML file into a list of PartConfig entries, one per part element
 * in document order. MObjectModel's constructor walks that list in the same order and expects each
 * parent to appear before its children.
 */
package com.mitabex.cv.detection.mpartmodel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * 模型配置，从XML文件读入（如config-star.xml）
 * 
 * 每个<part>元素一个部件：name为标注文件中的部件名，parent为父部件名（根部件不写），
 * top、bottom、left、right为部件所占的cell数；父部件写在子部件之前
 */
public class MObjectConfig {

	class PartConfig {
		String partName;
		String parentName;
		int topCells;
		int bottomCells;
		int leftCells;
		int rightCells;
	}

	ArrayList<PartConfig> partConfigs = new ArrayList<PartConfig>();

	public MObjectConfig() {

	}

	/**
	 * A missing top, bottom, left or right attribute comes back as an empty string, and
	 * Integer.parseInt then throws NumberFormatException. A part with no parent attribute is taken
	 * as the root by MObjectModel. Calling this twice appends to the same list.
	 */
	public void parseConfig(File file) throws ParserConfigurationException, SAXException, IOException {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
		NodeList nodes = doc.getElementsByTagName("part");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element e = (Element) nodes.item(i);
			PartConfig cfg = new PartConfig();
			cfg.partName = e.getAttribute("name");
			cfg.parentName = e.getAttribute("parent");
			cfg.topCells = Integer.parseInt(e.getAttribute("top"));
			cfg.bottomCells = Integer.parseInt(e.getAttribute("bottom"));
			cfg.leftCells = Integer.parseInt(e.getAttribute("left"));
			cfg.rightCells = Integer.parseInt(e.getAttribute("right"));
			partConfigs.add(cfg);
		}
	}
}
