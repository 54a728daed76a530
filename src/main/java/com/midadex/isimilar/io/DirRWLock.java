/*
 * Lock contract: obtain takes a shared or exclusive hold, optionally limited by a timeout, and
 * reports success; release gives the hold up.
 */
package com.midadex.isimilar.io;

public interface DirRWLock {

	public boolean obtain(boolean exclusive);
	public boolean obtain(boolean exclusive, long timeout);
	public void release();
}
