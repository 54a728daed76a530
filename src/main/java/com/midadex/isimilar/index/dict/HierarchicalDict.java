/*
 * Visual-word dictionary backed by a DictTree. load builds the tree from the stream through
 * DictTreeBuilder and must run before any lookup, because dictTree stays null until then. Each
 * query vector is converted to a double array and mapped to the node that lookup returns.
 */
package com.midadex.isimilar.index.dict;

import com.midadex.isimilar.index.VWDict;
import com.midadex.isimilar.index.VisWord;
import com.midadex.isimilar.util.PrimitiveArrayUtil;

import java.io.IOException;
import java.io.InputStream;

public class HierarchicalDict extends VWDict
{
	private DictTree dictTree;
	
	@Override
	protected void load(InputStream in) throws IOException
	{
		DictTreeBuilder dtb = new DictTreeBuilder();
		dtb.loadDict(in);
		dictTree = dtb.getDictTree();
	}

	/**
	 * maxDist plays no part, so the result is the same as with the one-argument form.
	 */
	@Override
	public VisWord getVisWord(Object vector, double maxDist)
	{
		return getVisWord(vector);
	}

	@Override
	public VisWord getVisWord(Object vector)
	{
		DictNode node = dictTree.lookup(PrimitiveArrayUtil.toDoubleArray(vector));
		return new VisWord(node.nodeID, node.word, 0);
	}

	@Override
	public int wordCount()
	{
		return dictTree.getTreeSize();
	}

	@Override
	protected void close()
	{
	}

}
