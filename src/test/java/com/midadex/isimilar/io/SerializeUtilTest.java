package com.midadex.isimilar.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.midadex.isimilar.index.VisWord;
import com.midadex.isimilar.util.ImmutableBytes;

import org.junit.Test;

public class SerializeUtilTest {

	/** a Writable written to bytes reads back from the middle of a larger array */
	@Test
	public void readsAWritableBackFromARangeOfBytes() throws Exception {
		ImmutableBytes bytes = SerializeUtil.writeWritableToByteArray(new VisWord(7, new double[] { 1.5, -2 }, 40));
		// 6 spare bytes, 3 before the copy and 3 after it, so the read must keep to the offset and
		// length rather than take the whole array.
		byte[] data = new byte[bytes.getLength() + 6];
		System.arraycopy(bytes.getBytes(), bytes.getOffset(), data, 3, bytes.getLength());

		VisWord word = SerializeUtil.readWritableFromByteArray(new VisWord(), data, 3, bytes.getLength());
		assertEquals(7, word.getWordId());
		assertArrayEquals(new double[] { 1.5, -2 }, (double[]) word.getCenter(), 0);
	}

	/** an object goes out and back through the serializer its class picks: a string, a Writable */
	@Test
	public void writesAndReadsObjectsThroughTheirSerializers() throws Exception {
		// A non-ASCII string, so the string serializer must keep multibyte characters intact.
		ImmutableBytes bytes = SerializeUtil.writeObjectToByteArray("图像 image");
		assertEquals("图像 image", SerializeUtil.readObjectFromByteArray(String.class, bytes.getBytes(), bytes.getOffset(), bytes.getLength()));

		// An int centre, where the first test used a double one.
		bytes = SerializeUtil.writeObjectToByteArray(new VisWord(3, new int[] { 4, 5 }, 2));
		VisWord word = SerializeUtil.readObjectFromByteArray(VisWord.class, bytes.getBytes(), bytes.getOffset(), bytes.getLength());
		assertEquals(3, word.getWordId());
		assertArrayEquals(new int[] { 4, 5 }, (int[]) word.getCenter());
	}
}
