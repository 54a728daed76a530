/*
 * Holds a field name and a collection of keys, serialized as the field, a key count, the first
 * key's class name once, then each key's own data. On reading, every key is instantiated from that
 * one class, so all keys are expected to share the first key's type. Rewriting keeps the query
 * only for a searcher on the same field.
 */
package com.midadex.isimilar.search;

import com.midadex.isimilar.index.Key;
import com.midadex.isimilar.io.ClassHelper;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * A query will search on the given field with the given keys
 */
public class FieldQuery extends Query {
	/**
	 * The field to search
	 */
	private String field;
	/**
	 * Stays null after the no-argument or one-argument constructor until addKey or readFields
	 * creates a list.
	 */
	private Collection<Key> keys;

	public FieldQuery(String field, Collection<Key> keys) {
		this.field = field;
		this.keys = keys;
	}

	public FieldQuery() {
	}

	public FieldQuery(String field) {
		this(field, null);
	}

	public String getField() {
		return field;
	}

	public void addKey(Key key) {
		if (keys == null) {
			keys = new ArrayList<Key>();
		}
		keys.add(key);
	}

	public Collection<Key> getKeys() {
		// Read-only view over the live list, so later addKey calls still show through it.
		return Collections.unmodifiableCollection(keys);
	}

	@Override
	public void readFields(DataInput in) throws IOException {
		this.field = in.readUTF();
		int count = in.readInt();
		this.keys = new ArrayList<Key>(count);
		if (count > 0) {
			// The class name is present only when count is above zero, matching write.
			@SuppressWarnings("unchecked")
			Class<Key> keyType = (Class<Key>) ClassHelper.getClassThrow(in
					.readUTF());
			for (int i = 0; i < count; ++i) {
				Key key;
				try {
					// Needs a public no-argument constructor; reflection failures are rethrown
					// unchecked.
					key = keyType.newInstance();
					key.readFields(in);
					keys.add(key);
				} catch (InstantiationException e) {
					throw new RuntimeException(e);
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
			}
		}
	}

	@Override
	public void write(DataOutput out) throws IOException {
		out.writeUTF(field);
		int count = keys.size();
		out.writeInt(count);
		if (count > 0) {
			boolean writeClass = true;
			for (Key key : keys) {
				if (writeClass) {
					// Only the first key's class is written, so a mixed collection would be read
					// back entirely as that type.
					ClassHelper.writeClassName(key.getClass(), out);
					writeClass = false;
				}
				key.write(out);
			}
		}
	}

	@Override
	public FieldQuery rewrite(UnitSearcher unitSearcher) {
		// A searcher on another field gets null, meaning this query does not apply there.
		return unitSearcher.field().equals(field) ? this : null;
	}
}
