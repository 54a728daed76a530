/*
 * Keeps warehouse descriptors, tag groups with their tag names, per-name ID counters and the names
 * of disabled warehouses in concurrent in-memory maps and sets. Tags can only be added to a group
 * first registered through addTagGroup, and removing a group drops its tags with it. Disabling
 * only marks a warehouse that is currently in the warehouse map.
 */
package com.midadex.isimilar.admin;

import com.midadex.isimilar.SimilarException;
import com.midadex.isimilar.TagGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

public class MemoryKeeper implements KeeperSpi {

	/**
	 * Pairs a group's descriptor with its tag names; addTag is synchronized because the backing
	 * HashSet is not thread-safe.
	 */
	private static class TagGroupStruct {
		final TagGroup.Descriptor descriptor;
		final Set<String> tag = new HashSet<String>();

		TagGroupStruct(TagGroup.Descriptor descriptor) {
			this.descriptor = descriptor;
		}

		/**
		 * Returns false for a name already present, which the outer addTag turns into
		 * ImageTagExistException.
		 */
		synchronized boolean addTag(String tagName) {
			return tag.add(tagName);
		}
	}

	private final ConcurrentMap<String, TagGroupStruct> tagGroups = new ConcurrentHashMap<String, TagGroupStruct>();
	/**
	 * One counter per name for allocateUniqueID, whose first returned value is 1.
	 */
	private final ConcurrentMap<String, AtomicLong> ids = new ConcurrentHashMap<String, AtomicLong>();

	private final Map<String, WarehouseDescriptor> warehouses = new ConcurrentHashMap<String, WarehouseDescriptor>();

	private final Set<String> disabledWarehouses = Collections.synchronizedSet(new HashSet<String>());

	@Override
	public void addTag(String tagName, TagGroup group) throws SimilarException {
		// Groups are keyed by group.name(); a group never added through addTagGroup gets
		// IllegalStateException, not a SimilarException.
		TagGroupStruct struct = tagGroups.get(group.name());
		if (struct == null) {
			throw new IllegalStateException(group + "is not exist in this admin");
		}
		if (!struct.addTag(tagName)) {
			throw new SimilarException.ImageTagExistException(group.name() + ':' + tagName);
		}
	}

	@Override
	public long allocateUniqueID(String name) throws SimilarException {
		// If putIfAbsent loses a race, the existing counter is incremented instead; for example,
		// two threads asking for a new name get 1 and 2.
		AtomicLong tmp = ids.get(name);
		if (tmp != null) {
			return tmp.incrementAndGet();
		}
		tmp = ids.putIfAbsent(name, new AtomicLong(1));
		return tmp == null ? 1 : tmp.incrementAndGet();
	}

	@Override
	public void createWarehouse(String name, WarehouseDescriptor descriptor) throws SimilarException {
		// A duplicate name throws ImageWarehouseExistException and keeps the existing descriptor.
		if (warehouses.containsKey(name)) {
			throw new SimilarException.ImageWarehouseExistException(name);
		}
		warehouses.put(name, descriptor);

	}

	@Override
	public void removeWarehouse(String name) throws SimilarException {
		warehouses.remove(name);
	}

	@Override
	public void updateWarehouseDescriptor(String dbName, WarehouseDescriptor imageMeta) throws SimilarException {
		// Writes without checking for the name, so an unknown name is added as a new warehouse.
		warehouses.put(dbName, imageMeta);
	}

	@Override
	public List<String> listWarehouses() {
		return new ArrayList<String>(warehouses.keySet());
	}

	@Override
	public WarehouseDescriptor warehouseDescriptor(String dbName) {
		return warehouses.get(dbName);
	}

	@Override
	public List<String> getTagNames(TagGroup group) {
		TagGroupStruct groupStruct = tagGroups.get(group.name());
		// An unknown group yields an empty list; otherwise the caller gets a copy of the tag names
		// in set order.
		return groupStruct == null ? Collections.EMPTY_LIST : new ArrayList<String>(groupStruct.tag);
	}

	@Override
	public TagGroup.Descriptor tagGroupDescriptor(String tagGroup) {
		TagGroupStruct group = tagGroups.get(tagGroup);
		return group == null ? null : group.descriptor;
	}

	@Override
	public void addTagGroup(String groupName, TagGroup.Descriptor descriptor) throws SimilarException {
		// The early lookup avoids building a struct, while putIfAbsent repeats the check
		// atomically so that only one of two concurrent adds succeeds.
		TagGroupStruct group = tagGroups.get(groupName);
		if (group != null) {
			throw new SimilarException.TagGroupExistException(groupName);
		}
		group = new TagGroupStruct(descriptor);
		if (tagGroups.putIfAbsent(groupName, group) != null) {
			throw new SimilarException.TagGroupExistException(groupName);
		}
	}

	@Override
	public void removeTagGroup(String groupName) throws SimilarException {
		tagGroups.remove(groupName);
	}

	@Override
	public void disableWarehouse(String warehouseName) throws SimilarException {
		// Unknown names are ignored without an exception.
		if (warehouses.containsKey(warehouseName)) {
			disabledWarehouses.add(warehouseName);
		}
	}

	@Override
	public void enableWarehouse(String warehouseName) throws SimilarException {
		disabledWarehouses.remove(warehouseName);
	}

	@Override
	public boolean isWarehouseDisable(String warehouseName) {
		return disabledWarehouses.contains(warehouseName);
	}

	@Override
	public List<String> listTagGroups() {
		return new ArrayList<String>(tagGroups.keySet());
	}

	@Override
	public boolean warehouseExist(String warehouseName) {
		return warehouses.containsKey(warehouseName);
	}

}
