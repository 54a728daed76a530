package com.midadex.isimilar.io.file;

import com.midadex.isimilar.io.kv.KeyValue;

import java.util.List;

/**
 * 合并 HFile 时, 把多个文件中同一个 key 的 KeyValue 合并为一个
 */
public interface ValueCombiner {

	/** kvs 按文件的顺序排列, key 都相同 */
	KeyValue combine(List<KeyValue> kvs);
}
