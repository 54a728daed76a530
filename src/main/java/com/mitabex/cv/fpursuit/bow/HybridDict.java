/*
 * Maps a patch feature to a word index; map2Word returns 0 for any feature.
 */
package com.mitabex.cv.fpursuit.bow;

public class HybridDict {
	
	
	int map2Word(PatchBasedFeature fea)
	{
		
		
		
		return 0;
	}

}
