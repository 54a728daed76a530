/*
 * Abstract visual-word dictionary with a process-wide, reference-counted pool. A dictionary file
 * starts with a DictHead (int magic, short version, type string, time). loadDict reads that
 * header, picks the implementation from the Type enum or, failing that, from the type as a class
 * name, and lets that implementation read the rest of the stream. borrowDict loads a dictionary on
 * its first request and counts borrowers; returnDict closes and removes it when the count reaches
 * zero.
 */
package com.midadex.isimilar.index;

import com.midadex.isimilar.admin.Configurations;
import com.midadex.isimilar.index.dict.HierarchicalDict;
import com.midadex.isimilar.util.BytesUtil;
import com.midadex.isimilar.util.FileUtil;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.io.Writable;

public abstract class VWDict {
	/**
	 * SIMPLE and METRIC_SPACE both create a SimpDict.
	 */
	public static enum Type {
		SIMPLE {
			VWDict newDict() {
				return new SimpDict();
			}
		},METRIC_SPACE{
			VWDict newDict() {
				return new SimpDict();
			}
		},HIERARCHICAL {
			VWDict newDict() {
				return new HierarchicalDict();
			}
		};
		
		abstract VWDict newDict();
	}

	private static class DictHead implements Writable {
		/**
		 * Four ASCII bytes packed into an int by BytesUtil; checked before the version.
		 */
		private static final int MAGIC_NUM = BytesUtil.bytes2Int(new byte[] {
				'D', 'I', 'C', 'T' });
		private static final short VERSION = 1;
		private String type;
		private long time;

		public DictHead() {
		}

		public DictHead(String type) {
			this.type = type;
			time = System.currentTimeMillis();
		}

		@Override
		public void write(DataOutput out) throws IOException {
			out.writeInt(MAGIC_NUM);
			out.writeShort(VERSION);
			out.writeUTF(type);
			out.writeLong(time);
		}

		@Override
		public void readFields(DataInput in) throws IOException {
			if(in.readInt()!=MAGIC_NUM) {
				throw new IOException("bad dict file, magic number mismatch");
			}
			if(in.readShort()!=VERSION) {
				throw new IOException("dict version mismatch, old dict file?");
			}
			type = in.readUTF();
			time = in.readLong();
		}
	}

	/**
	 * Counts outstanding borrows of one loaded dictionary.
	 */
	private static class DictRef {
		int ref = 0;
		VWDict dict;
	}

	/**
	 * Keyed by dictionary name; accessed only inside synchronized static methods.
	 */
	private final static Map<String, DictRef> DICT_POOL = new HashMap<String, VWDict.DictRef>();

	/**
	 * Set by loadDict so returnDict can find the pool entry.
	 */
	private String name;

	protected abstract void load(InputStream dictStream) throws IOException;

	public abstract VisWord getVisWord(Object vector, double maxDist);

	public abstract VisWord getVisWord(Object vector);

	public abstract int wordCount();

	protected abstract void close();

	private static VWDict loadDict(String dictName) throws IOException {
		DataInputStream in = new DataInputStream(
				Configurations.openStream(dictName));
		DictHead dictHead = new DictHead();
		dictHead.readFields(in);
		// A type such as "simple" maps to SIMPLE; a fully qualified class name fails the enum
		// lookup and is created by reflection, which needs a no-arg constructor.
		VWDict dict = newDictFromKnownType(dictHead.type);
		if (dict == null) {
			try {
				Class<? extends VWDict> dictClass = Class
						.forName(dictHead.type).asSubclass(VWDict.class);
				dict = dictClass.newInstance();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		dict.load(in);
		dict.name = dictName;
		in.close();
		return dict;
	}

	private static VWDict newDictFromKnownType(String type) {
		try {
			// Matching is case-insensitive; a null or unknown name yields null instead of
			// throwing.
			Type dictType = Enum.valueOf(Type.class, type.toUpperCase());
			return dictType.newDict();
		} catch (Exception e) {
			return null;
		}
	}

	public synchronized static VWDict borrowDict(String dictName) {
		DictRef dictRef = DICT_POOL.get(dictName);
		// On a load failure nothing is cached, so a later borrow tries again.
		if (dictRef == null) {
			dictRef = new DictRef();
			try {
				dictRef.dict = loadDict(dictName);
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
			DICT_POOL.put(dictName, dictRef);
		}
		dictRef.ref++;
		return dictRef.dict;
	}

	public synchronized static void returnDict(VWDict dict) {
		DictRef dictRef = DICT_POOL.get(dict.name);
		// Borrowing twice and returning twice closes the dictionary on the second return; a
		// dictionary not in the pool is closed at once.
		if (dictRef == null || --dictRef.ref == 0) {
			dict.close();
			DICT_POOL.remove(dict.name);
		}
	}

	public static void addDictHead(String type, InputStream dictDataIn,
			OutputStream dictOut) throws IOException {
		// The header's time is the moment it is written.
		DictHead head = new DictHead(type);
		DataOutputStream out = new DataOutputStream(dictOut);
		head.write(out);
		FileUtil.inputStreamToOutputStream(dictDataIn, out);
		out.close();
		dictDataIn.close();
	}

	/**
	 * Loads one dictionary file as a check.
	 */
	public static void main(String[] args) throws IOException {
		loadDict("/Users/demo/treeDict.dict");
	}
}
