/*
 * Reads and writes the metadata that marks a directory as a warehouse index, and builds the
 * per-field indexers and searchers that work on that directory. createIndex turns the warehouse's
 * index features plus each feature's configured algorithms into "feature.alg" field names, stores
 * them sorted in an IndexMeta, and writes that to the "_index" file. openUnitIndexers and
 * openUnitSearchers walk those fields in that sorted order, load each field's own properties file,
 * and build the configured class for it by reflection. mergeIndex folds several index directories
 * into one through IndexBuilder. The SimilarKeeper is fetched once and cached in a static field.
 */
package com.midadex.isimilar.index;

import com.midadex.isimilar.Config;
import com.midadex.isimilar.SimilarException;
import com.midadex.isimilar.admin.Configurations;
import com.midadex.isimilar.admin.SimilarKeeper;
import com.midadex.isimilar.admin.WarehouseDescriptor;
import com.midadex.isimilar.feature.FeatureType;
import com.midadex.isimilar.io.Directory;
import com.midadex.isimilar.io.LocalFSDirectory;
import com.midadex.isimilar.search.ImageSearcher;
import com.midadex.isimilar.search.IndexSearcher;
import com.midadex.isimilar.search.MultiIndexSearcher;
import com.midadex.isimilar.search.UnitSearcher;
import com.midadex.isimilar.util.BytesUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.io.Writable;
import org.apache.log4j.Logger;

public class Indexes {
	private static final Logger LOG = Logger.getLogger(Indexes.class);

	// configurations of index root
	private static final String WAREHOUSE = "isimilar.index.warehouse";
	/**
	 * Names the UnitIndexer class that createUnitIndexer loads by reflection for one field, read
	 * from that field's own config.
	 */
	private static final String INEDXER_CLASS = "isimilar.index.indexer.class";
	/**
	 * Names the UnitSearcher class that createUnitSearcher loads by reflection, read the same way
	 * as the indexer class.
	 */
	private static final String SEARCHER_CLASS = "isimilar.index.searcher.class";
	private static final String UNIT_BUFFER_SIZE = "isimilar.index.unit.buffer.size";
	/**
	 * Holds the dictionary path, which checkDictName overwrites whenever a dictionary version is
	 * configured.
	 */
	private static final String DICT_FILE_NAME = "isimilar.index.dict.file.name";

	/**
	 * The four ASCII bytes packed into one int, written first to "_index" and checked first on
	 * read, so a file that is not an index fails before any other field is parsed.
	 */
	private static final int MAGIC_NUM = BytesUtil.bytes2Int(new byte[] { 'I', 'D', 'X', 'M' });

	/**
	 * indexExist treats a directory as an index just when this file is present in it.
	 */
	private static final String META_FILE_NAME = "_index";

	private static SimilarKeeper keeper = null;

	/**
	 * The keeper is looked up on first use only, and every later call reuses the cached instance.
	 */
	private static SimilarKeeper getKeeper() {
		if (keeper == null) {
			keeper = SimilarKeeper.getInstance();
		}
		return keeper;
	}

	public static String getDictFileName(Config conf) {
		return conf.getProperty(DICT_FILE_NAME);
	}

	public static void setIndexWarehouse(String warehouse, Config conf) {
		conf.setProperty(WAREHOUSE, warehouse);
	}

	public static void setUnitBufferSize(int size, Config conf) {
		conf.setProperty(UNIT_BUFFER_SIZE, String.valueOf(size));
	}

	public static String getIndexWarehouse(Config conf) {
		return conf.getProperty(WAREHOUSE);
	}

	/**
	 * setUnitBufferSize stores the size as a decimal string, and this reads it back as an int,
	 * falling back to defaultSize.
	 */
	public static int getUnitBufferSize(Config conf, int defaultSize) {
		return conf.getInt(UNIT_BUFFER_SIZE, defaultSize);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * meta data for images index
	 */
	public static class IndexMeta implements Writable {
		/**
		 * Written right after the magic number, and readIndexMeta rejects any other value, so a
		 * change to the field layout below needs a new number here.
		 */
		private static final short VERSION = 3;
		private String warehouseName;
		private int warehouseId;
		private String[] fields;
		/**
		 * Starts at 0, and increaseSeqId pre-increments it, so the first id it hands out is 1.
		 */
		private int seqId; // sequential id

		/**
		 * create a new IndexMeta instance
		 * 
		 * @throws IllegalArgumentException
		 *             fields is null or empty
		 */
		IndexMeta(String warehouseName, int warehouseId, String[] fields) {
			this.warehouseName = warehouseName;
			this.warehouseId = warehouseId;
			if ((fields == null) || (fields.length == 0)) {
				throw new IllegalArgumentException("fields can not be null");
			}
			// The copy keeps the caller's array unsorted, while sorting makes the order canonical:
			// {"sift.a","gist.b"} is stored as {"gist.b","sift.a"}, which compareFields and the
			// per-field index order both depend on.
			this.fields = Arrays.copyOf(fields, fields.length);
			Arrays.sort(this.fields);
			this.seqId = 0;
		}

		/**
		 * Only readIndexMeta uses this, and it leaves every field empty until readFields fills it.
		 */
		private IndexMeta() {
		}

		public String getWarehouseName() {
			return warehouseName;
		}

		public int getWarehouseId() {
			return this.warehouseId;
		}

		public String[] getFields() {
			// Returns the internal sorted array itself, not a copy.
			return this.fields;
		}

		int increaseSeqId() {
			return ++this.seqId;
		}

		@Override
		public void readFields(DataInput in) throws IOException {
			this.warehouseName = in.readUTF();
			this.warehouseId = in.readInt();
			// The fields travel as one comma-joined UTF string, so splitting on ',' restores the
			// array in its written, already sorted order. The read order must match write exactly.
			this.fields = in.readUTF().split(",");
			this.seqId = in.readInt();
		}

		@Override
		public void write(DataOutput out) throws IOException {
			out.writeUTF(warehouseName);
			out.writeInt(warehouseId);
			out.writeUTF(fields2String(fields));
			out.writeInt(this.seqId);
		}

		private String fields2String(String[] fields) {
			StringBuilder sb = new StringBuilder();
			// Reads fields[0] without a length check, which holds because the constructor refuses
			// null or empty fields; {"a.x","b.y"} becomes "a.x,b.y".
			sb.append(fields[0]);
			for (int i = 1; i < fields.length; i++) {
				sb.append(',');
				sb.append(fields[i]);
			}
			return sb.toString();
		}

		@Override
		public boolean equals(Object obj) {
			if ((obj == null) || (!(obj instanceof IndexMeta))) {
				return false;
			}
			IndexMeta meta = (IndexMeta) obj;
			// Two metas are equal when the warehouse id, the warehouse name and the ordered field
			// list all match; seqId is ignored.
			if (meta.warehouseId == this.warehouseId && meta.warehouseName.equals(this.warehouseName)
					&& compareFields(this.fields, meta.fields)) {
				return true;
			} else {
				return false;
			}
		}

		/**
		 * Compares position by position, so it is only meaningful because both arrays are kept
		 * sorted.
		 */
		private boolean compareFields(String[] fields1, String[] fields2) {
			if (fields1.length != fields2.length) {
				return false;
			}
			for (int i = 0; i < fields2.length; i++) {
				if (!fields1[i].equals(fields2[i])) {
					return false;
				}
			}
			return true;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("warehouse:");
			sb.append(warehouseName);
			sb.append("; id:");
			sb.append(warehouseId);
			sb.append("; fields:");
			sb.append(fields2String(this.fields));
			sb.append("; seq id:");
			sb.append(this.seqId);
			return sb.toString();
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	public static FeatureType parseFeatureType(String field) {
		// Everything before the first dot is the feature type: "gist.pca" gives "gist", and a bare
		// "gist" is used whole.
		int pos = field.indexOf('.');
		// <特征>.<算法>，或只是特征名 (如 SimpleIndexTester 的 gist)
		String typeStr = pos == -1 ? field : field.substring(0, pos);
		FeatureType type = FeatureType.valueOf(typeStr);
		if (type == null) {
			throw new RuntimeException("Feature not exist: " + typeStr);
		}
		return type;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	/*
	 * general index
	 */
	static IndexMeta createIndex(String warehouseName, Directory dir, Config conf)
			throws SimilarException, IOException {
		// The warehouse must already be registered with the keeper's profiler, or creation stops
		// here.
		WarehouseDescriptor descriptor = getKeeper().getProfiler().warehouseDescriptor(warehouseName);
		if (descriptor == null) {
			throw new SimilarException.WarehouseNotExistException(warehouseName);
		}
		// check permission
		if (!descriptor.checkPermission(1)) {
			throw new SimilarException.PermissionDeniedException(
					"Can not create index for warehouse " + warehouseName);
		}
		// Each feature listed in the warehouse config adds one or more fields, and an empty list
		// is rejected because IndexMeta needs at least one field.
		FeatureType[] feats = descriptor.getConf().getIndexFeatures();
		if ((feats == null) || (feats.length == 0)) {
			throw new SimilarException("No available features");
		}
		ArrayList<String> fields = new ArrayList<String>();
		for (FeatureType feat : feats) {
			String featName = feat.name().toLowerCase();
			// For a feature whose lowercased name is "gist", this reads
			// "isimilar.index.feat.gist.alg"; a value "pca,lsh" then yields fields "gist.pca" and
			// "gist.lsh".
			String prop = String.format("isimilar.index.feat.%s.alg", featName);
			String value = conf.getProperty(prop);
			if (value == null) {
				throw new SimilarException.ConfigException(
						"Property '" + prop + "' is not set in index.properties");
			}
			// Algorithm names are split on commas without trimming, so any spaces become part of
			// the field name.
			for (String alg : value.split(",")) {
				fields.add(String.format("%s.%s", featName, alg));
			}
		}
		IndexMeta metadata = new IndexMeta(warehouseName, descriptor.id(),
				fields.toArray(new String[fields.size()]));
		// Writing the meta at once makes indexExist true for the directory from this point on.
		writeIndexMeta(metadata, dir);
		if (LOG.isInfoEnabled()) {
			LOG.info(String.format("create an index for warehouse %s in %s", warehouseName, dir.toString()));
		}
		return metadata;
	}

	static void writeIndexMeta(IndexMeta meta, Directory dir) throws IOException {
		// Layout: int magic, short version, then the warehouse name as UTF, the int id, the joined
		// fields as UTF, and the int seqId.
		FSDataOutputStream out = dir.createOutput(META_FILE_NAME);
		try {
			out.writeInt(MAGIC_NUM);
			out.writeShort(IndexMeta.VERSION);
			meta.write(out);
		} finally {
			out.close();
		}
	}

	public static IndexMeta readIndexMeta(Directory dir) throws IOException, SimilarException {
		FSDataInputStream in = dir.openInput(META_FILE_NAME);
		// The magic number is checked before the version, so a foreign file reports a bad magic
		// number rather than a version mismatch.
		if (in.readInt() != MAGIC_NUM) {
			throw new SimilarException.BadMagicNumException();
		}
		short currVer = in.readShort();
		if (currVer != IndexMeta.VERSION) {
			throw new SimilarException.VersionMismatchException("IndexMeta", IndexMeta.VERSION, currVer);
		}
		IndexMeta metadata = new IndexMeta();
		try {
			metadata.readFields(in);
		} finally {
			in.close();
		}
		return metadata;
	}

	static UnitIndexer[] openUnitIndexers(IndexMeta metadata, Directory dir)
			throws SimilarException, IOException {
		String[] fields = metadata.getFields();
		UnitIndexer[] indexers = new UnitIndexer[fields.length];
		String warehouse = metadata.getWarehouseName();
		for (int i = 0; i < fields.length; i++) {
			String field = fields[i];
			// Each field gets its own config, and the warehouse name is put into it so that
			// checkDictName can build the dictionary path from it.
			Config config = getFieldConfig(warehouse, field);
			setIndexWarehouse(warehouse, config);
			indexers[i] = createUnitIndexer(field, dir, config);
		}
		return indexers;
	}

	private static UnitIndexer createUnitIndexer(String field, Directory dir, Config conf)
			throws SimilarException, IOException {
		String className = conf.getProperty(INEDXER_CLASS);
		if (className == null) {
			throw new SimilarException.IndexerClassNotFoundException(field);
		}
		// This runs before construction, so the dictionary property is already in the config the
		// indexer receives.
		checkDictName(getIndexWarehouse(conf), field, conf);
		try {
			// The class is loaded through the context class loader without initialising it, and it
			// must have a public (String, Directory, Config) constructor. Any failure, including
			// one thrown inside that constructor, is rethrown as a RuntimeException.
			Class<? extends UnitIndexer> indexerClass = Class
					.forName(className, false, Thread.currentThread().getContextClassLoader())
					.asSubclass(UnitIndexer.class);
			Constructor<? extends UnitIndexer> c = indexerClass.getConstructor(String.class,
					Directory.class, Config.class);
			return c.newInstance(field, dir, conf);
		} catch (Exception e) {
			throw new RuntimeException("cannot create UnitIndexer for class " + className, e);
		}
	}

	public static IndexBuilder openIndexer(String warehouseName, Directory dir, boolean overwrite)
			throws SimilarException, IOException {
		return IndexBuilder.open(warehouseName, dir, overwrite);
	}

	public static boolean indexExist(Directory dir) {
		return dir.fileExist(META_FILE_NAME);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	/*
	 * Unit index
	 */
	public static ImageIndexer openIndexer(String field, Directory dir, Config conf)
			throws SimilarException, IOException {
		// Unlike openUnitIndexers, this uses the caller's config as it is, so the warehouse name
		// and dictionary version must already be in it.
		return createUnitIndexer(field, dir, conf);
	}

	/**
	 * open an index search for a warehouse
	 */
	public static IndexSearcher openSearcher(String warehouseName, Directory dir)
			throws SimilarException, IOException {
		return IndexSearcher.open(warehouseName, dir);
	}

	public static ImageSearcher openSearcher(String warehouseName, Directory... dirs)
			throws SimilarException, IOException {
		// A single directory gets a plain IndexSearcher, while any other count, zero included, is
		// wrapped in a MultiIndexSearcher over one searcher per directory.
		if (dirs.length == 1) {
			return openSearcher(warehouseName, dirs[0]);
		}
		IndexSearcher[] searchers = new IndexSearcher[dirs.length];
		for (int i = 0; i < dirs.length; i++) {
			searchers[i] = IndexSearcher.open(warehouseName, dirs[i]);
		}
		LOG.info("Open a MultiIndexSearcher, dir count " + dirs.length);
		return new MultiIndexSearcher(searchers);
	}

	/**
	 * open a unit index searcher for each field of the index
	 */
	public static UnitSearcher[] openUnitSearchers(IndexMeta metadata, Directory dir)
			throws SimilarException, IOException {
		String[] fields = metadata.getFields();
		UnitSearcher[] searchers = new UnitSearcher[fields.length];
		String warehouse = metadata.getWarehouseName();
		int i = 0;
		for (String field : fields) {
			Config config = getFieldConfig(warehouse, field);
			setIndexWarehouse(warehouse, config);
			// The searchers come out in the same sorted field order as the meta.
			searchers[i++] = createUnitSearcher(field, dir, config);
		}
		return searchers;
	}

	private static void checkDictName(String warehouse, String field, Config conf) {
		// -1 means no version is set, and the dictionary property is then left as configured. With
		// warehouse "w1", field "gist.pca" and version 2, the name is "w1/" plus the feature
		// type's name() plus "_v2.dict".
		int verion = conf.getInt("isimilar.index.dict.version", -1);
		if (verion != -1) {
			String dictName = String.format("%s/%s_v%d.dict", warehouse,
					parseFeatureType(field).name(), verion);
			conf.setProperty(DICT_FILE_NAME, dictName);
		}
	}

	public static Config getFieldConfig(String warehouse, String fieldName) throws IOException {
		// A field "GIST.PCA" maps to "index-gist.pca.properties", and the English locale keeps the
		// lowercasing the same on every default locale.
		String featConfFile = String.format("index-%s.properties", fieldName.toLowerCase(Locale.ENGLISH));
		return Configurations.getWarehouseConfig(warehouse, featConfFile);
	}

	public static Config getIndexConfig(String warehouse) throws IOException {
		return Configurations.getWarehouseConfig(warehouse, "index.properties");
	}

	public static ImageSearcher openSearcher(String field, Directory dir, Config conf)
			throws SimilarException, IOException {
		return createUnitSearcher(field, dir, conf);
	}

	private static UnitSearcher createUnitSearcher(String field, Directory dir, Config conf)
			throws SimilarException, IOException {
		String className = conf.getProperty(SEARCHER_CLASS);
		if (className == null) {
			throw new SimilarException.SearcherClassNotFoundException(field);
		}
		// As with indexers, the dictionary name is settled before the searcher is constructed with
		// this config.
		checkDictName(getIndexWarehouse(conf), field, conf);
		try {
			Class<? extends UnitSearcher> indexerClass = Class
					.forName(className, false, Thread.currentThread().getContextClassLoader())
					.asSubclass(UnitSearcher.class);
			Constructor<? extends UnitSearcher> c = indexerClass.getConstructor(String.class,
					Directory.class, Config.class);
			return c.newInstance(field, dir, conf);
		} catch (Exception e) {
			throw new RuntimeException("cannot create UnitSearcher for class " + className, e);
		}
	}

	public static void mergeIndex(Directory dir1, Directory dir2) throws SimilarException, IOException {
		IndexMeta meta1 = readIndexMeta(dir1);
		// dir2 is merged into dir1 in place, because the builder is opened on dir1 without
		// overwrite.
		IndexBuilder builder = IndexBuilder.open(meta1.warehouseName, dir1, false);
		builder.addIndex(dir2);
		builder.close();
	}

	public static void mergeIndex(Directory[] toMerges, Directory distDir)
			throws SimilarException, IOException {
		// A null or empty list does nothing, and a single directory is just copied to distDir.
		if ((toMerges == null) || (toMerges.length == 0)) {
			return;
		}
		if (toMerges.length == 1) {
			Directory.copyDirectory(toMerges[0], distDir);
			LOG.info("Merge dir " + toMerges[0].toString() + "successed");
			return;
		}
		// The first index is copied to become the base, and its meta and the warehouse's
		// index.properties drive the builder that adds the remaining directories one by one.
		Directory.copyDirectory(toMerges[0], distDir);
		IndexMeta meta = readIndexMeta(distDir);
		IndexBuilder builder = new IndexBuilder(meta, distDir, Indexes.getIndexConfig(meta.warehouseName));
		for (int i = 1; i < toMerges.length; i++) {
			builder.addIndex(toMerges[i]);
		}
		builder.close();
		System.out.println("Merge " + toMerges.length + " indexes in total");
	}

	public static void main(String[] args) throws SimilarException, IOException {
		// args[0] is the configuration root, args[1] a folder whose subdirectories are each an
		// index, and args[2] the destination. Plain files in args[1] are skipped, and the merge
		// follows listFiles order, which File does not guarantee to be sorted.
		Configurations.setRootUri(args[0]);
		if (!SimilarKeeper.isInited()) {
			SimilarKeeper.init(Configurations.getConfig("isimilar-core.properties"));
		}
		ArrayList<Directory> dirs = new ArrayList<Directory>();
		for (File dir : new File(args[1]).listFiles()) {
			if (dir.isDirectory()) {
				dirs.add(LocalFSDirectory.open(dir));
			}
		}
		mergeIndex(dirs.toArray(new Directory[dirs.size()]), LocalFSDirectory.open(new File(args[2])));
	}

}
