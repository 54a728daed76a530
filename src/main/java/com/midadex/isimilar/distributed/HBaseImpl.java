/*
 * Stores images and their string tags in an HBase table whose row key is the image id turned into
 * bytes by BytesUtil.long2Bytes. The image bytes go in the TINY family under a null qualifier.
 * Each tag goes in a family named after its TagGroup, with the tag name as qualifier and the value
 * serialized through SerializeUtil. The constructor first makes sure the table exists and has a
 * family for every configured group, and only then opens it. Reads build a Get or Scan, and
 * parseResult splits the returned cells back into image bytes and a tag map.
 */
package com.midadex.isimilar.distributed;

import com.midadex.isimilar.Image;
import com.midadex.isimilar.SimilarException;
import com.midadex.isimilar.Tag;
import com.midadex.isimilar.TagGroup;
import com.midadex.isimilar.TaggedImage;
import com.midadex.isimilar.admin.WarehouseConfig;
import com.midadex.isimilar.io.ImageScanner;
import com.midadex.isimilar.io.SerializeUtil;
import com.midadex.isimilar.io.TaggedImageDatabase;
import com.midadex.isimilar.util.BytesUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;

/**
 * 基于 HBase 表的 TaggedImageDatabase 实现
 */
class HBaseImpl implements TaggedImageDatabase {
	/**
	 * Maps each TagGroup to the bytes of its name and caches them so repeated lookups reuse one
	 * array; the TINY family holds the image itself.
	 */
	public static class ColumnFamily {
		public static final byte[] TINY_BYTES = "TINY".getBytes();

		private static final Map<TagGroup, byte[]> bytesMap = new HashMap<TagGroup, byte[]>();

		/**
		 * On a miss the group name is encoded with the platform default charset, and these bytes
		 * must match the family names created in checkDatabase.
		 */
		public static byte[] getFamilyBytes(TagGroup group) {
			byte[] bytes = bytesMap.get(group);
			if (bytes == null)
				synchronized (bytesMap) {
					bytes = group.name().getBytes();
					bytesMap.put(group, bytes);
				}
			return bytes;
		}

	}

	/**
	 * Same caching scheme as ColumnFamily, but for tag names, which become column qualifiers.
	 */
	public static class QualifierCache {
		private static final Map<Tag, byte[]> bytesMap = new HashMap<Tag, byte[]>();

		public static byte[] getQualifierBytes(Tag tag) {
			byte[] bytes = bytesMap.get(tag);
			if (bytes == null)
				synchronized (bytesMap) {
					bytes = tag.name().getBytes();
					bytesMap.put(tag, bytes);
				}
			return bytes;
		}
	}

	private HTable imageTable = null;

	HBaseImpl(Configuration hbaseConf, String tableName, WarehouseConfig conf) throws IOException,
			SimilarException {
		// Runs before the table is opened so the families used by reads and writes already exist;
		// readOnly false means a missing table is created rather than rejected.
		checkDatabase(hbaseConf, tableName, conf, false);
		imageTable = new HTable(hbaseConf, tableName);
	}

	/**
	 * Creates the table with TINY plus one family per configured TagGroup when it is absent. When
	 * it is present, the table must be enabled, and each configured group whose family is missing
	 * is added; families not in the config are left alone.
	 */
	private void checkDatabase(Configuration hbaseConf, String dbName, WarehouseConfig conf,
			boolean readOnly) throws IOException, SimilarException {
		HBaseAdmin admin = new HBaseAdmin(hbaseConf);
		if (!admin.tableExists(dbName)) {
			if (readOnly)
				throw new SimilarException(String.format("Table '%s' is not exist, read only mode",
						dbName));
			HTableDescriptor tableDesc = new HTableDescriptor(dbName);
			tableDesc.addFamily(new HColumnDescriptor(ColumnFamily.TINY_BYTES));
			for (TagGroup group : conf.getTagGroups())
				tableDesc.addFamily(new HColumnDescriptor(ColumnFamily.getFamilyBytes(group)));
			admin.createTable(tableDesc);
		} else {
			if (!admin.isTableEnabled(dbName))
				throw new IOException(String.format("HBase table '%s' is disabled now", dbName));
			byte[] tableName = dbName.getBytes();

			HTableDescriptor tableDescriptor = admin.getTableDescriptor(tableName);
			Set<String> columns = new HashSet<String>();
			for (HColumnDescriptor column : tableDescriptor.getColumnFamilies())
				columns.add(column.getNameAsString());

			for (TagGroup group : conf.getTagGroups())
				if (!columns.contains(group.name())) {
					// The table is disabled and re-enabled around each added family, so a table
					// missing two groups is cycled twice.
					admin.disableTable(tableName);
					admin.addColumn(tableName, new HColumnDescriptor(ColumnFamily
							.getFamilyBytes(group)));
					admin.enableTable(tableName);
				}

		}
	}

	/**
	 * Returns null when the row has no TINY cell; otherwise the first cell is the image, since
	 * only the TINY family was requested.
	 */
	public Image getTiny(long imageId) throws IOException {
		Get get = new Get(BytesUtil.long2Bytes(imageId));
		get.addFamily(ColumnFamily.TINY_BYTES);
		Result rs = imageTable.get(get);
		if (rs != null && rs.size() > 0) {
			KeyValue kv = rs.raw()[0];
			byte[] rawBytes = new byte[kv.getValueLength()];
			// The KeyValue buffer holds the whole cell, so the value is copied out by its offset
			// and length.
			System.arraycopy(kv.getBuffer(), kv.getValueOffset(), rawBytes, 0, rawBytes.length);
			return new Image(rawBytes);
		}
		return null;
	}

	/**
	 * Writes only the image cell; tags already stored in the row stay as they are.
	 */
	public synchronized void putTiny(long imageId, Image tinyImage) throws IOException {
		Put put = new Put(BytesUtil.long2Bytes(imageId));
		put.add(ColumnFamily.TINY_BYTES, null, tinyImage.imageBytes());
		imageTable.put(put);
	}

	public void close() throws IOException {
		imageTable.close();
	}

	public String getTag(long imageId, Tag tag) throws IOException {
		Get get = new Get(BytesUtil.long2Bytes(imageId));
		generateGet(get, tag);
		Result rs = imageTable.get(get);
		if (rs != null && rs.size() > 0) {
			// Only one column was requested, so the first cell is that tag, deserialized back to
			// the String that setTag wrote.
			KeyValue kv = rs.raw()[0];
			return SerializeUtil.readObjectFromByteArray(String.class, kv.getBuffer(),
					kv.getValueOffset(), kv.getValueLength());
		}
		return null;
	}

	/**
	 * Only tags found in the row are put into results; a requested tag with no cell is simply
	 * absent from the map.
	 */
	public void getTags(long imageId, Map<Tag, String> results, Tag... tags) throws IOException {
		Get get = new Get(BytesUtil.long2Bytes(imageId));
		generateGet(get, tags);

		Result rs = imageTable.get(get);
		parseResult(rs, results);
	}

	public void setTag(long imageId, Tag tag, String value) throws IOException {
		Put put = new Put(BytesUtil.long2Bytes(imageId));
		put.add(getColumnFamily(tag), QualifierCache.getQualifierBytes(tag),
				SerializeUtil.writeObjectToByteArray(value).copyData());
		doHbasePut(put);
	}

	/**
	 * All tags go into one Put and are sent in a single request.
	 */
	public void setTags(long imageId, Map<Tag, String> tags) throws IOException {
		Put put = new Put(BytesUtil.long2Bytes(imageId));
		setPut(put, tags);
		doHbasePut(put);
	}

	private void setPut(Put put, Map<Tag, String> tags) throws IOException {
		for (Map.Entry<Tag, String> prop : tags.entrySet()) {
			Tag type = prop.getKey();
			put.add(getColumnFamily(type), QualifierCache.getQualifierBytes(type),
					SerializeUtil.writeObjectToByteArray(prop.getValue()).copyData());
		}
	}

	/**
	 * The family comes from the tag's group name, so the tag's group must be one of those passed
	 * to checkDatabase.
	 */
	public static byte[] getColumnFamily(Tag type) {
		return ColumnFamily.getFamilyBytes(type.group());
	}

	private void generateGet(Get get, Tag... tags) {
		for (Tag type : tags)
			get.addColumn(getColumnFamily(type), QualifierCache.getQualifierBytes(type));
	}

	public TaggedImage getTaggedTiny(long imageId, Tag... tags) throws IOException {
		Get get = new Get(BytesUtil.long2Bytes(imageId));
		get.addFamily(ColumnFamily.TINY_BYTES);
		// A null tags array asks for the image alone.
		if (tags != null)
			generateGet(get, tags);

		Result rs = imageTable.get(get);
		Map<Tag, String> tagValues = new HashMap<Tag, String>();
		// A row with tag cells but no TINY cell still yields a TaggedImage, whose image bytes are
		// then null.
		return (rs == null || rs.size() == 0) ? null : new TaggedImage(parseResult(rs, tagValues),
				tagValues);
	}

	/**
	 * Walks every cell. The TINY cell becomes the returned bytes, which stay null when it is
	 * absent. Every other cell is mapped back to a Tag from its family and qualifier strings, and
	 * cells for which Tag.get returns null are skipped.
	 */
	private byte[] parseResult(Result rs, Map<Tag, String> tagValues) throws IOException {
		byte[] rawBytes = null;
		for (KeyValue kv : rs.raw()) {
			byte[] buf = kv.getBuffer();
			// Compares on the raw buffer so that no String is built just to spot the TINY cell.
			if (BytesUtil.bytesEqual(buf, kv.getFamilyOffset(), kv.getFamilyLength(),
					ColumnFamily.TINY_BYTES, 0, ColumnFamily.TINY_BYTES.length)) {
				rawBytes = new byte[kv.getValueLength()];
				System.arraycopy(buf, kv.getValueOffset(), rawBytes, 0, rawBytes.length);
			} else {
				String family = new String(buf, kv.getFamilyOffset(), kv.getFamilyLength());
				String qualifier = new String(buf, kv.getQualifierOffset(), kv.getQualifierLength());

				Tag type = Tag.get(TagGroup.get(family), qualifier);
				if (type != null) {
					tagValues.put(
							type,
							SerializeUtil.readObjectFromByteArray(String.class, buf,
									kv.getValueOffset(), kv.getValueLength()));
				}
			}
		}
		return rawBytes;
	}

	public void getTags(long imageId, Map<Tag, String> results, TagGroup... tagGroups)
			throws IOException {
		Get get = new Get(BytesUtil.long2Bytes(imageId));
		// Requesting whole families returns every tag stored under those groups.
		generateGet(get, tagGroups);

		Result rs = imageTable.get(get);
		parseResult(rs, results);
	}

	private void generateGet(Get get, TagGroup... tagGroups) {
		for (TagGroup tagGroup : tagGroups)
			get.addFamily(ColumnFamily.getFamilyBytes(tagGroup));
	}

	public TaggedImage getTaggedTiny(long imageId, TagGroup... tagGroups) throws IOException {
		Get get = new Get(BytesUtil.long2Bytes(imageId));
		get.addFamily(ColumnFamily.TINY_BYTES);
		generateGet(get, tagGroups);

		Result rs = imageTable.get(get);
		Map<Tag, String> tagValues = new HashMap<Tag, String>();
		// A row with no cells is treated as missing, as in the Tag overload, which checks the size
		// instead.
		return (rs == null || rs.isEmpty()) ? null : new TaggedImage(parseResult(rs, tagValues),
				tagValues);
	}

	public void putTaggedImage(long imageId, TaggedImage image) throws IOException {
		Put put = new Put(BytesUtil.long2Bytes(imageId));
		// The image and its tags share one Put, so the row gets both in one request.
		put.add(ColumnFamily.TINY_BYTES, null, image.imageBytes());
		setPut(put, image.getTags());
		doHbasePut(put);
	}

	private void doHbasePut(Put put) throws IOException {
		imageTable.put(put);
	}

	/**
	 * With tinyImage false and an empty groups array no family is added, and the HBase scan then
	 * returns all families of each row.
	 */
	public ImageScanner getSacnner(boolean tinyImage, TagGroup[] groups) throws IOException {
		Scan scan = new Scan();
		if (tinyImage)
			scan.addFamily(ColumnFamily.TINY_BYTES);
		for (TagGroup tagGroup : groups)
			scan.addFamily(ColumnFamily.getFamilyBytes(tagGroup));
		return new TableScanner(scan);
	}

	/**
	 * Keeps the current row and parses it lazily: next drops the cached image and tags, and the
	 * first accessor call fills both.
	 */
	private class TableScanner implements ImageScanner {
		ResultScanner scanner;
		Result currResult = null;
		Image currImage = null;

		Map<Tag, String> currTagValues = new HashMap<Tag, String>();

		public TableScanner(Scan scan) throws IOException {
			scanner = imageTable.getScanner(scan);
		}

		public void close() throws IOException {
			currResult = null;
			currImage = null;
			currTagValues.clear();
			scanner.close();
		}

		public boolean next() throws IOException {
			try {
				// Clearing the cache in finally forces the accessors to parse the newly fetched
				// row instead of reusing the previous one.
				return (currResult = scanner.next()) != null;
			} finally {
				currImage = null;
				currTagValues.clear();
			}
		}

		public Image getImage() {
			// A row counts as unparsed only while both caches are empty, so a row with neither an
			// image nor a recognised tag is parsed again on every call.
			if (currImage == null && currTagValues.size() == 0 && currResult != null) {
				byte[] bytes = null;
				try {
					bytes = parseResult(currResult, currTagValues);
				} catch (IOException e) {
					// getImage declares no checked exception, so a parse failure is rethrown
					// unchecked.
					throw new RuntimeException("Parse result failed");
				}
				currImage = bytes == null ? null : new Image(bytes);
			}
			return currImage;
		}

		public long getImageId() {
			// Returns -1 before the first next call and after the end; otherwise it decodes the
			// row key back into the id written by long2Bytes.
			return currResult != null ? BytesUtil.bytes2Long(currResult.getRow(), 0) : -1;
		}

		public Map<Tag, String> getTagValues() {
			getImage();// Force parse the value
			return new HashMap<Tag, String>(currTagValues); // Prevent change
			// values.
		}

		public void getTagValues(Map<Tag, String> result) {
			getImage();// Force parse the value
			// Adds to the caller's map without clearing it first, so entries for the same tags are
			// overwritten.
			result.putAll(currTagValues);
		}
	}
}
