/*
 * Holds per-warehouse settings as strings keyed by WarehouseProp, storing only the keys set
 * explicitly and falling back to built-in defaults on read. Typed setters serialize tiny size, tag
 * groups and index features into that map, and the matching getters parse them back, with arrays
 * kept as comma-joined names.
 */
package com.midadex.isimilar.admin;

import com.midadex.isimilar.TagGroup;
import com.midadex.isimilar.feature.FeatureType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class WarehouseConfig {
	/**
	 * 仓库可以配置的参数
	 */
	public static enum WarehouseProp {
		/**
		 * 索引特征
		 */
		INDEX_FEATS,
		/**
		 * tiny的尺寸
		 */
		TINY_SIZE,
		/**
		 * tag group
		 */
		TAG_GROUPS
	}

	/**
	 * 默认情况下的属性
	 */
	private static final Map<WarehouseProp, String> DEFAULT_PROPS = new HashMap<WarehouseProp, String>();

	static {
		DEFAULT_PROPS.put(WarehouseProp.INDEX_FEATS, "sift,gist");
		DEFAULT_PROPS.put(WarehouseProp.TINY_SIZE, "200");
		DEFAULT_PROPS.put(WarehouseProp.TAG_GROUPS, "");
	}

	/**
	 * Only explicitly set keys live here, so size and setAll see just those, while the getters and
	 * toString also show defaults.
	 */
	private Map<WarehouseProp, String> props = new HashMap<WarehouseProp, String>();

	private String getProperty(WarehouseProp key) {
		String value = props.get(key);
		return value == null ? DEFAULT_PROPS.get(key) : value;
	}

	void setAll(WarehouseConfig conf) {
		// Keys present in conf overwrite this instance's values; keys absent there are left as
		// they were.
		props.putAll(conf.props);
	}

	public void setProperty(WarehouseProp key, String value) {
		props.put(key, value);
	}

	public void setTinySize(int size) {
		props.put(WarehouseProp.TINY_SIZE, String.valueOf(size));
	}

	public int getTinySize() {
		// Parses the stored text, with 200 as the default; a non-numeric value given through
		// setProperty fails here with NumberFormatException.
		return Integer.parseInt(getProperty(WarehouseProp.TINY_SIZE));
	}

	public void setTagGroups(TagGroup[] groups) {
		String value = null;
		if (groups == null || groups.length == 0) {
			value = "";
		} else {
			StringBuilder sb = new StringBuilder();
			sb.append(groups[0].name());
			for (int i = 1; i < groups.length; ++i) {
				sb.append(',').append(groups[i].name());
			}
			value = sb.toString();
		}
		props.put(WarehouseProp.TAG_GROUPS, value);
	}

	public TagGroup[] getTagGroups() {
		String str = getProperty(WarehouseProp.TAG_GROUPS);
		if (str.equals("")) {
			return new TagGroup[0];
		}
		String[] tmp = str.split(",");
		TagGroup[] results = new TagGroup[tmp.length];

		int count = 0;
		for (String groupName : tmp) {
			TagGroup group = TagGroup.get(groupName);
			if (group != null) {
				results[count++] = group;
			}
		}

		// Names for which TagGroup.get returns null are skipped and the array is trimmed: a,b,c
		// with b unknown fills two of three slots and returns [a, c].
		return tmp.length == count ? results : Arrays.copyOf(results, count);
	}

	public void setIndexFeatures(FeatureType[] feats) {
		props.put(WarehouseProp.INDEX_FEATS, features2String(feats));
	}

	public FeatureType[] getIndexFeatures() {
		return string2Features(getProperty(WarehouseProp.INDEX_FEATS));
	}

	private static FeatureType[] string2Features(String featList) {
		if (featList == null || featList.equals("")) {
			return new FeatureType[0];
		}

		// A set removes duplicates, so sift,sift yields one entry, but the returned order need not
		// follow the string.
		Set<FeatureType> algs = new HashSet<FeatureType>();
		for (String alg : featList.split(",")) {
			FeatureType extAlogrithm = FeatureType.valueOf(alg.trim());
			if (extAlogrithm == null)
				throw new IllegalStateException("Bad feature type " + alg);
			algs.add(extAlogrithm);
		}
		return algs.toArray(new FeatureType[algs.size()]);
	}

	private static String features2String(FeatureType[] feats) {
		// An explicit empty string is stored, so getIndexFeatures then returns an empty array
		// instead of the default sift,gist.
		if (feats == null || feats.length == 0) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		sb.append(feats[0].name());
		for (int i = 1; i < feats.length; ++i)
			sb.append(',').append(feats[i]);
		return sb.toString();
	}

	Map<WarehouseProp, String> data() {
		// Returns the live map, so changes made through it alter this config.
		return props;
	}

	public int size() {
		return props.size();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		WarehouseProp[] props = WarehouseProp.values();
		for (int i = 0; i < props.length; i++) {
			sb.append(props[i].name()).append(": ").append(getProperty(props[i])).append('\n');
		}
		return sb.toString();

	}
}
