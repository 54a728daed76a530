/*
 * Extends Image with a map of Tag to string values, serialized after the base fields as a count
 * followed by name and value pairs; readFields reads in the same order as write.
 */
package com.midadex.isimilar;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class TaggedImage extends Image {
	private Map<Tag, String> tags;

	public TaggedImage(byte[] imageBytes, Map<Tag, String> tags) {
		super(imageBytes);
		// The caller's map is kept by reference, so later changes to it show up here.
		this.tags = tags;
	}

	public TaggedImage(byte[] imageBytes) {
		super(imageBytes);
		this.tags = new HashMap<Tag, String>();
	}

	public TaggedImage() {
		this.tags = new HashMap<Tag, String>();
	}

	public String getTag(Tag type) {
		return this.tags.get(type);
	}

	public Map<Tag, String> getTags() {
		return this.tags;
	}

	public void readFields(DataInput in) throws IOException {
		super.readFields(in);
		this.tags.clear();
		int propSize = in.readInt();
		for (int i = 0; i < propSize; i++) {
			// The value is read even when the tag is unknown, so the stream stays aligned for the
			// next pair; unknown tags are dropped.
			Tag tag = Tag.parse(in.readUTF());
			String value = in.readUTF();
			if (tag != null) {
				this.tags.put(tag, value);
			}
		}
	}

	public void write(DataOutput out) throws IOException {
		super.write(out);
		int propSize = this.tags.size();
		out.writeInt(propSize);
		if (propSize > 0) {
			for (Map.Entry<Tag, String> entry : tags.entrySet()) {
				// The tag is written by fullName, which readFields turns back into a Tag through
				// Tag.parse.
				out.writeUTF(entry.getKey().fullName());
				out.writeUTF(entry.getValue());
			}
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(super.toString());
		sb.append('\n');
		if (this.tags.size() > 0) {
			for (Map.Entry<Tag, String> e : tags.entrySet()) {
				sb.append('*');
				sb.append(e.getKey().fullName());
				sb.append(" - {");
				sb.append(e.getValue());
				sb.append("}\n");
			}
		} else {
			sb.append("No tag");
		}
		return sb.toString();
	}
}
