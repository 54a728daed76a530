/*
 * Declares a callback contract through which protocol Action objects are processed.
 */
package com.midadex.isimilar.distributed.server;

import com.midadex.isimilar.distributed.protocol.Action;

public interface ActionHandler {
	/**
	 * Any exception may propagate, so callers must catch or declare Exception.
	 */
	public void handle(Action action) throws Exception;
}
