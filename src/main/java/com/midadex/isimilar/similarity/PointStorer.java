/*
 * Defines a point store addressed by long ids; openStorer picks the concrete store, a
 * DefaultPointStorer that is wrapped when read-only.
 */
package com.midadex.isimilar.similarity;

import com.midadex.isimilar.Config;
import com.midadex.isimilar.io.Directory;
import com.midadex.isimilar.io.MemoryDirectory;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class PointStorer implements Closeable {

	public abstract Point get(long id) throws IOException;

	/** 批量获取 不存在的点会被跳过 */
	public Point[] get(long[] ids) throws IOException {
		// Missing ids are dropped, so positions no longer match ids: for ids {1, 2, 3} with 2
		// absent, the result holds the points for 1 and 3.
		List<Point> points = new ArrayList<>();
		for (int i = 0; i < ids.length; i++) {
			Point p = get(ids[i]);
			if (p != null) points.add(p);
		}

		return points.toArray(new Point[points.size()]);
	}
	

	public abstract void add(long id, Point point) throws IOException;

	public abstract void remove(long id) throws IOException;


	public abstract PointAccesser openAccesser();


	@Override
	public abstract void close() throws IOException;
	
	public static PointStorer openStorer(Directory dir,
			Class<? extends Point> pointClass, boolean readOnly, Config conf)
			throws IOException {
		PointStorer storer = DefaultPointStorer.open(dir, pointClass,
				readOnly, conf);
		// 只读时包装为内存存取器或带缓存的存取器
		if (readOnly) {
			if (dir instanceof MemoryDirectory) {
				// MemoryStorer只是加载数据到内存 不是缓存
				storer = new MemoryStorer(storer);
			} else {
				storer = new BufferedStorer(storer);
			}
		}

		// When readOnly is false the DefaultPointStorer is returned as is, so add and remove work
		// on it.
		return storer;
	}
}
