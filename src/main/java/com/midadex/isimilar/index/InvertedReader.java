package com.midadex.isimilar.index;

import com.midadex.isimilar.io.Directory;
import com.midadex.isimilar.io.MemoryDataInput;
import com.midadex.isimilar.io.kv.KeyValue;
import com.midadex.isimilar.io.kv.SortedKV;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.PriorityQueue;

import org.apache.hadoop.io.WritableUtils;

/**
 * InvertedReader reads posting lists from files
 */
public class InvertedReader extends IndexFileReader {
	private static class ImFreqEnumComparator implements Comparator<ImFreqEnum> {

		@Override
		public int compare(ImFreqEnum o1, ImFreqEnum o2) {
			long id1 = o1.id();
			long id2 = o2.id();
			// Explicit comparison, since subtracting longs could overflow.
			return (id1 < id2) ? -1 : ((id1 == id2) ? 0 : 1);
		}

	}

	/**
	 * create a instance for reading file of feature
	 */
	public InvertedReader(Directory dir, String filePrefix) throws IOException {
		super(dir, filePrefix);
	}

	/**
	 * get an enumerator of a word related image set
	 * 
	 * @throws IOException
	 *             this InvertedReader is closed
	 */
	public ImFreqEnum wordImages(byte[] word) throws IOException {
		if (this.stores == null) {
			throw new IOException("WordImagesReader is closed");
		}
		ArrayList<ImFreqEnum> enums = new ArrayList<ImFreqEnum>(
				stores.length);
		for (SortedKV store : this.stores) {
			KeyValue kv = store.get(word, 0, word.length);
			if (kv != null) {
				enums.add(createImFreqEnum(kv.buffer(), kv.valueOffset(),
						kv.valueLength()));
			}
		}
		// Yields null when no store holds the word.
		return createImFreqEnum(enums.toArray(new ImFreqEnum[enums.size()]));
	}

	/**
	 * create a new ImFreqEnum instance on a byte array. The byte array is in
	 * the format read by {@link ImFreqEnumImpl}, i.e. a list of delta-encoded
	 * [image id][term freq] pairs, with the first 4 bytes indicating the pair
	 * count
	 */
	public static ImFreqEnum createImFreqEnum(byte[] buffer, int off, int len) {
		return new ImFreqEnumImpl(buffer, off, len);
	}

	public static ImFreqEnum createImFreqEnum(ImFreqEnum... enums) {
		if ((enums == null) || (enums.length == 0)) {
			return null;
		}
		// A single enum is returned as is, without heap overhead.
		if (enums.length == 1) {
			return enums[0];
		}
		return new ImFreqEnumHeap(enums);
	}

	/**
	 * an {@link ImFreqEnum} implemented with a heap
	 */
	private static class ImFreqEnumHeap implements ImFreqEnum {
		private final PriorityQueue<ImFreqEnum> enums;
		private long currImage = -1;
		private short currFreq = 0;

		ImFreqEnumHeap(ImFreqEnum... enums) {
			this.enums = new PriorityQueue<ImFreqEnum>(enums.length,
					new ImFreqEnumComparator());
			for (ImFreqEnum imFreqEnum : enums) {
				// Each enum is advanced once before insertion so the heap orders by a current id;
				// empty enums are dropped.
				if (imFreqEnum.next()) {
					this.enums.add(imFreqEnum);
				}
			}
		}

		@Override
		public boolean next() {
			ImFreqEnum currEnum = this.enums.poll();
			if (currEnum != null) {
				this.currImage = currEnum.id();
				this.currFreq = currEnum.freq();
				// Re-adding after next() keeps the heap ordered by each enum's new current id. An
				// id present in several stores is returned once per store, not summed.
				if (currEnum.next()) {
					this.enums.add(currEnum);
				}
				return true;
			} else {
				this.currImage = -1;
				this.currFreq = 0;
				return false;
			}
		}

		@Override
		public long id() {
			return this.currImage;
		}

		@Override
		public short freq() {
			return this.currFreq;
		}

	}

	/**
	 * a enumerator of (image, freq)
	 */
	private static class ImFreqEnumImpl implements ImFreqEnum {

		private final MemoryDataInput in = new MemoryDataInput();
		/**
		 * Starts at 0 so the first gap decodes as the absolute image id.
		 */
		private long currImage = 0;
		private short currFreq = 0;
		private int countLeft;

		public ImFreqEnumImpl(byte[] buffer, int off, int len) {
			this.in.setBuffer(buffer, off, len);
			try {
				countLeft = in.readInt();
			} catch (IOException e) {
				throw new RuntimeException("Read length failed", e);
			}
		}

		@Override
		public short freq() {
			return this.currFreq;
		}

		@Override
		public long id() {
			return this.currImage;
		}

		@Override
		public boolean next() {
			if (countLeft-- > 0) {
				try {
					long difference = WritableUtils.readVLong(this.in);
					// Each entry is one VLong: its high bits are the id gap from the previous
					// image and bit 0 says whether a VInt freq follows; a clear bit means freq 1.
					// For images 5 (freq 1) then 8 (freq 3), the entries are 10, then 7 followed
					// by 3.
					this.currImage += (difference >> 1);
					if ((difference & 0x01) == 0) {
						// freq == 1
						currFreq = 1;
					} else {
						currFreq = (short) WritableUtils.readVInt(this.in);
					}
					return true;
				} catch (IOException e) {
					throw new RuntimeException(
							"decode <image, freq> pair from byte array failed",
							e);
				}
			} else {
				return false;
			}
		}
	}

}
