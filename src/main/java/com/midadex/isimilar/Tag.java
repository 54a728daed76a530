/*
 * Represents one named tag in a TagGroup. Instances are built only by package code such as
 * TagGroup's cache. equals is identity, so two tags match only when they are the same cached
 * object.
 */
package com.midadex.isimilar;

public final class Tag {

	private final String tagName;
	private final int hashCode;
	private final TagGroup group;

	Tag(String tagName, TagGroup group) {
		if (tagName == null || tagName.equals("")) {
			throw new IllegalArgumentException(
					"The tag name cannot be empty or null");
		}
		this.tagName = tagName;
		this.group = group;
		this.hashCode = this.tagName.hashCode() * 31 + group.hashCode();
	}

	public String name() {
		return tagName;
	}

	public static Tag get(TagGroup group, String tagName) {
		return group == null ? null : group.getTag(tagName);
	}

	/**
	 * Format: "TagGroup:TagName"
	 */
	public static Tag parse(String str) {
		// split drops trailing empty pieces, so "colors:" yields one piece and throws, and "a:b:c"
		// yields three and also throws. An unknown group returns null instead.
		String[] temps = str.split(":");
		if (temps.length != 2) {
			throw new IllegalArgumentException("Bad format for input string:"
					+ str);
		}
		TagGroup group = TagGroup.get(temps[0]);
		return group == null ? null : get(group, temps[1]);
	}

	public int hashCode() {
		return this.hashCode;
	}

	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		return false;
	}

	public String toString() {
		return String.format("Tag[%s:%s]", this.group.name(), this.tagName);
	}

	public TagGroup group() {
		return this.group;
	}

	public String fullName(){
		return String.format("%s:%s", group.name(), tagName);
	}
}
