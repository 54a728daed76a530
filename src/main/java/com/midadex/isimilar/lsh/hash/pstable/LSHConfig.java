/*
 * Holds the p-stable LSH parameters and random projections, and converts them to and from UTF-8
 * text. read parses the header line, sizes both arrays from it and then reads tableNum*keyDim hash
 * lines. save writes the same layout in the same order. PstableLSHKeeper fills the package-visible
 * fields directly when it draws new projections.
 */
package com.midadex.isimilar.lsh.hash.pstable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

/**
 * p-stable LSH 的配置：向量维数，桶宽 r，每个哈希表的哈希个数 keyDim，哈希表个数 tableNum，
 * 查询距离 queryDist，以及为它们抽取的随机投影和偏移。
 * <p>
 * 文本格式：第一行 "dimension r keyDim tableNum queryDist"，其后每个哈希一行 "offset a[0] ... a[dimension-1]"，
 * 依次为第 0 个表的 keyDim 个哈希、第 1 个表的 ...
 */
public class LSHConfig {
	int dimension;
	double r;
	int keyDim;
	int tableNum;
	double queryDist;
	/** 随机投影 [table][key][dimension]，分量服从标准正态分布 */
	float[][][] projections;
	/** 偏移 [table][key]，服从 [0, r) 上的均匀分布 */
	float[][] offsets;

	public LSHConfig() {
	}

	public void read(InputStream in) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		// The header must have at least five tokens; fewer throw ArrayIndexOutOfBoundsException,
		// and a bad number throws NumberFormatException.
		String[] head = nextLine(reader);
		dimension = Integer.parseInt(head[0]);
		r = Double.parseDouble(head[1]);
		keyDim = Integer.parseInt(head[2]);
		tableNum = Integer.parseInt(head[3]);
		queryDist = Double.parseDouble(head[4]);
		projections = new float[tableNum][keyDim][dimension];
		offsets = new float[tableNum][keyDim];
		// With tableNum 2 and keyDim 3, six hash lines follow the header, and table 0's three
		// lines come first.
		for (int t = 0; t < tableNum; t++) {
			for (int k = 0; k < keyDim; k++) {
				String[] line = nextLine(reader);
				// The offset is the first token. Tokens past dimension+1 are ignored, while fewer
				// throw.
				offsets[t][k] = Float.parseFloat(line[0]);
				for (int d = 0; d < dimension; d++) {
					projections[t][k][d] = Float.parseFloat(line[d + 1]);
				}
			}
		}
	}

	private static String[] nextLine(BufferedReader reader) throws IOException {
		String line = reader.readLine();
		if (line == null) {
			throw new IOException("LSH config ends too early");
		}
		// Trimming first keeps leading spaces from producing an empty first token.
		return line.trim().split("\\s+");
	}

	public void save(OutputStream out) throws IOException {
		PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, "UTF-8"));
		writer.print(dimension + " " + r + " " + keyDim + " " + tableNum + " " + queryDist + "\n");
		for (int t = 0; t < tableNum; t++) {
			for (int k = 0; k < keyDim; k++) {
				writer.print(offsets[t][k]);
				for (float a : projections[t][k]) {
					writer.print(' ');
					writer.print(a);
				}
				writer.print('\n');
			}
		}
		// The writer is flushed but not closed, so the caller keeps ownership of out; read
		// likewise leaves its stream open.
		writer.flush();
	}
}
