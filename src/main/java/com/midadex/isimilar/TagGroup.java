/*
 * Keeps a process-wide registry of tag groups keyed by name, each holding a cache of its Tag
 * objects. get loads a group's Descriptor from the profiler on first request. getTag and
 * listAllTags refresh the tag cache from the profiler's name list. Because Tag compares by
 * identity, the cache only adds objects for missing names.
 */
package com.midadex.isimilar;

import com.midadex.isimilar.admin.InternalProfiler;
import com.midadex.isimilar.admin.SimilarKeeper;
import com.midadex.isimilar.util.CopyOnWriteMap;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.io.Writable;

public final class TagGroup {

	public static class Descriptor implements Writable {

		public String owner;
		public long createTime;
		public String description;

		public long getCreateTime() {
			return this.createTime;
		}

		public String getDescription() {
			return this.description;
		}

		public Descriptor(String owner, long createTime, String description) {
			this.createTime = createTime;
			this.description = description;
			this.owner = owner;
		}

		/**
		 * owner stays null here, and writeUTF rejects null, so set owner before writing such an
		 * instance.
		 */
		public Descriptor() {
			this.createTime = 0;
			this.description = "";
		}

		@Override
		public void readFields(DataInput in) throws IOException {
			this.createTime = in.readLong();
			this.description = in.readUTF();
			this.owner = in.readUTF();
		}

		@Override
		public void write(DataOutput out) throws IOException {
			out.writeLong(this.createTime);
			out.writeUTF(this.description);
			out.writeUTF(this.owner);
		}
	}

	private static Map<String, TagGroup> groups = new CopyOnWriteMap<String, TagGroup>();

	private final Tag[] EMPTY_TAGS = new Tag[0];
	private final String groupName;
	private final Descriptor meta;
	private final int hashCode;
	private final Map<String, Tag> tags;


	private TagGroup(String groupName, Descriptor meta) {
		this.tags = new CopyOnWriteMap<String, Tag>();
		this.groupName = groupName;
		this.meta = meta;
		this.hashCode = groupName.hashCode() * 31;
		this.update();
	}

	public static TagGroup get(String groupName) {
		TagGroup group = groups.get(groupName);
		// A profiler IOException is printed and treated as an unknown group, so null is returned
		// and nothing is cached.
		if (group == null) {
			Descriptor descriptor = null;
			try {
				descriptor = ((InternalProfiler) SimilarKeeper.getInstance()
						.getProfiler()).tagGroupDescriptor(groupName);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (descriptor != null) {
				group = new TagGroup(groupName, descriptor);
				groups.put(groupName, group);
			}
		}
		return group;
	}

	public int hashCode() {
		return this.hashCode;
	}

	public String name() {
		return this.groupName;
	}

	public String description() {
		return this.meta.getDescription();
	}

	public Tag getTag(String tagName) {
		Tag tag = this.tags.get(tagName);
		if (tag == null) {
			update();
			tag = this.tags.get(tagName);
		}
		return tag;
	}

	synchronized private void update() {
		List<String> tagNames = null;
		try {
			tagNames = ((InternalProfiler) SimilarKeeper.getInstance()
					.getProfiler()).getTagNames(this);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Refreshes only when the counts differ. For example, with 3 cached and 4 listed, only the
		// new name gets a Tag, and existing objects are kept.
		if (tagNames != null && tagNames.size() != this.tags.size()) {
			Map<String, Tag> tmp = new HashMap<String, Tag>();
			for (String tagName : tagNames) {
				if (!this.tags.containsKey(tagName)) {
					Tag tag = new Tag(tagName, this);
					tmp.put(tagName, tag);
				}
			}
			this.tags.putAll(tmp);
		}
	}

	public Tag[] listAllTags() {
		this.update();
		// toArray on the zero-length array returns a new array sized to the map.
		return this.tags.size() == 0 ? this.EMPTY_TAGS : this.tags.values()
				.toArray(this.EMPTY_TAGS);
	}

	@Override
	public String toString() {
		return String.format("Tag group %s: %s", groupName, description());
	}
}
