/*
 * Declares parsing of a three- or two-dimensional short image into string labels.
 */
package com.mitabex.cv.parser;

import java.util.ArrayList;

public interface Parser {

	public ArrayList<String> parse(short[][][] image);

	public ArrayList<String> parser(short[][] image);
}
