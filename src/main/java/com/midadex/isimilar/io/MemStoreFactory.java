/*
 * Keeps images and their tags in process memory. Each call to openTaggedImageDatabase returns a
 * new MemDatabase whose ConcurrentHashMap maps an image id to an ImageEntity, which holds the
 * tiny-image bytes and a tag-to-value map. Writers create the entity on first use; readers return
 * null, or leave results untouched, for unknown ids. Tag-group lookups are flattened into plain
 * tag arrays before they reach the tag-array getTags. Scans go through MemSacnner, which walks an
 * iterator over the same map and reads only the tags chosen when it was built.
 */
package com.midadex.isimilar.io;

import com.midadex.isimilar.Config;
import com.midadex.isimilar.Image;
import com.midadex.isimilar.SimilarException;
import com.midadex.isimilar.Tag;
import com.midadex.isimilar.TagGroup;
import com.midadex.isimilar.TaggedImage;
import com.midadex.isimilar.admin.WarehouseConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An in-memory store factory, each opened database keeps
 * its images and tags in local memory.
 *
 */
public class MemStoreFactory extends StoreFactory {

	/**
	 * Per-image record. tinyBytes stays null until a tiny image is stored, so an entity created
	 * only by setting tags has no image.
	 */
	private static class ImageEntity {
		byte []tinyBytes = null;
		Map<Tag, String> tags = new HashMap<Tag, String>();
	}

	/**
	 * Scanner over one database's map. Callers call next() before reading each entry, since
	 * currImage is null until then.
	 */
	private static class MemSacnner implements ImageScanner {
		boolean tinyImage;
		Tag []tags;
		Iterator<Map.Entry<Long, ImageEntity>> data;
		Map.Entry<Long, ImageEntity> currImage = null;

		public MemSacnner(boolean tinyImage, Tag []tags,
				Map<Long, ImageEntity> store) {
			this.tinyImage = tinyImage;
			this.tags = tags;
			// The iterator is taken once here; ConcurrentHashMap iterators are weakly consistent,
			// so entries added during a scan may or may not be seen.
			this.data = store.entrySet().iterator();
		}

		@Override
		public void close() throws IOException {
			// Dropping the iterator makes every later next() return false, while currImage keeps
			// the last entry reached.
			this.data = null;
		}

		@Override
		public boolean next() throws IOException {
			final boolean next;
			next = this.data != null && this.data.hasNext();
			if(next) {
				this.currImage = data.next();
			}
			return next;
		}

		@Override
		public Image getImage() {
			// Returns null when the scanner was built without tiny images, or before the first
			// next().
			return (this.tinyImage && this.currImage != null) ? new Image(currImage.getValue().tinyBytes) : null;
		}


		@Override
		public long getImageId() {
			// -1 marks that no entry has been reached yet.
			return (this.currImage != null ? this.currImage.getKey() : -1);
		}

		@Override
		public Map<Tag, String> getTagValues() {
			Map<Tag, String> result = new HashMap<Tag,String>();
			this.getTagValues(result);
			return result;
		}

		@Override
		public void getTagValues(Map<Tag, String> result) {
			// Only the tags fixed at construction are copied, and tags with no value on the image
			// are left out, so the map can come back empty.
			for(Tag tag : this.tags) {
				String value = this.currImage.getValue().tags.get(tag);
				if(value != null) {
					result.put(tag, value);
				}
			}
		}
	}

	/**
	 * Each open gets its own instance with its own map, so two opens of the same name see separate
	 * data.
	 */
	private class MemDatabase implements TaggedImageDatabase {

		private ConcurrentHashMap<Long, ImageEntity> images =
				new ConcurrentHashMap<Long, ImageEntity>();

		@Override
		public TaggedImage getTaggedTiny(long imageId, Tag... tags)
				throws IOException {
			// The tiny image must exist; an image that has only tags yields null here.
			final Image tinyImage = this.getTiny(imageId);
			if(tinyImage == null) {
				return null;
			}

			final Map<Tag, String> results = new HashMap<Tag, String>();
			this.getTags(imageId, results, tags);
			return new TaggedImage(tinyImage.imageBytes(), results);
		}

		@Override
		public String getTag(long imageId, Tag tag) throws IOException {
			final ImageEntity entity = this.images.get(imageId);
			return ((entity == null) ? null : entity.tags.get(tag));
		}


		@Override
		public void getTags(long imageId, Map<Tag, String> results,
				Tag... tags) throws IOException {
			final ImageEntity entity = this.images.get(imageId);
			if(entity == null) {
				return;
			}

			// A null tag array means every tag of the image is copied.
			if(tags != null) {
				for(Tag tag : tags) {
					String value = entity.tags.get(tag);
					if(value != null) {
						results.put(tag, value);
					}
				}
			} else {
				results.putAll(entity.tags);
			}
		}

		@Override
		public void setTag(long imageId, Tag tag, String value)
				throws IOException {
			ImageEntity entity = this.images.get(imageId);
			if(entity == null) {
				entity = new ImageEntity();
				this.images.put(imageId, entity);
			}
			// Locking the tag map keeps writers to the same image from updating the HashMap at the
			// same time.
			synchronized(entity.tags) {
				entity.tags.put(tag, value);
			}
		}

		@Override
		public void setTags(long imageId, Map<Tag, String> tags)
				throws IOException {
			ImageEntity entity = this.images.get(imageId);
			if(entity == null) {
				entity = new ImageEntity();
				this.images.put(imageId, entity);
			}
			synchronized(entity.tags) {
				entity.tags.putAll(tags);
			}
		}

		@Override
		public void close() throws IOException {
			// Removes every image and its tags; the same object can still take new writes
			// afterwards as an empty store.
			this.images.clear();
		}

		@Override
		public Image getTiny(long imageId) throws IOException {
			final ImageEntity entity = this.images.get(imageId);
			return ((entity == null || entity.tinyBytes == null )? null : new Image(entity.tinyBytes));

		}

		@Override
		public void putTiny(long imageId, Image tinyImage) throws IOException {
			ImageEntity entity = this.images.get(imageId);
			if(entity == null) {
				entity = new ImageEntity();
				this.images.put(imageId, entity);
			}
			entity.tinyBytes = tinyImage.imageBytes();
		}

		@Override
		public void getTags(long imageId, Map<Tag, String> results,
				TagGroup... tagGroups) throws IOException {

			// Zero or several groups are merged into one tag list. For example, groups listing
			// [a,b] and [c] call getTags(id, results, a, b, c). With zero groups the array is
			// empty and nothing is copied. A single group skips the copy.
			if(tagGroups.length != 1) {
				ArrayList<Tag> tags = new ArrayList<Tag>();
				for(TagGroup group : tagGroups) {
					tags.addAll(Arrays.asList(group.listAllTags()));
				}
				this.getTags(imageId, results, tags.toArray(new Tag[tags.size()]));
			} else {
				this.getTags(imageId, results, tagGroups[0].listAllTags());
			}
	  }

	  @Override
	  public TaggedImage getTaggedTiny(long imageId, TagGroup... tagGroups)
	      throws IOException {

	    final Image tinyImage = this.getTiny(imageId);
	    if(tinyImage == null) {
	      return null;
	    }

	    final Map<Tag, String> results = new HashMap<Tag, String>();
	    this.getTags(imageId, results, tagGroups);
	    // Unlike the Tag overload, the returned tag map is wrapped read-only.
	    return new TaggedImage(tinyImage.imageBytes(), Collections.unmodifiableMap(results));
	  }

		@Override
		public void putTaggedImage(long imageId, TaggedImage image)
				throws IOException {
			// The entity is put back after it is filled, which also inserts a new one. Existing
			// tags not in the image are kept, and tags with the same key are overwritten.
			ImageEntity entity = this.images.get(imageId);
			if(entity == null) {
				entity = new ImageEntity();
			}
			entity.tinyBytes = image.imageBytes();
			entity.tags.putAll(image.getTags());
			this.images.put(imageId, entity);

		}

		@Override
		public ImageScanner getSacnner(boolean tinyImage, TagGroup [] groups) {
			ArrayList<Tag> tags = new ArrayList<Tag>();
			for(TagGroup tagGroup : groups) {
				tags.addAll(Arrays.asList(tagGroup.listAllTags()));
			}
			return new MemSacnner(tinyImage, tags.toArray(new Tag[tags.size()])
					, this.images);
		}

	}

	public MemStoreFactory() {}

	@Override
	public TaggedImageDatabase openTaggedImageDatabase(String dbName,
	    WarehouseConfig conf)
	    throws SimilarException, IOException {
		// Each open builds a new, empty database; dbName and conf are not read.
		return new MemDatabase();
	}

	@Override
	protected void init(Config conf) throws SimilarException {
	}

	@Override
	public void close() throws SimilarException {
	}

	@Override
	public RawImageStorer openImageStorer(String path)
		throws SimilarException, IOException {
		// A new SimilarWarehouse.DefaultStorer is returned on each call; raw images are not kept
		// in this factory's maps.
		return new SimilarWarehouse.DefaultStorer();
	}
}
