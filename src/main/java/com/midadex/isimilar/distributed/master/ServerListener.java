package com.midadex.isimilar.distributed.master;

import com.midadex.isimilar.distributed.protocol.ServerLoad;

/**
 * Listener callback interface to be notified when servers are added,
 * report their load or are removed.
 */
interface ServerListener {
    
    /**
     * Called when a server is started
     */
    public void serverStartup(String name);

    /**
     * Called when a server reports its load
     */
    public void serverReport(String name, ServerLoad load);

    /**
     * Called when a server is shutdown
     */
    public void serverShutdown(String name, ServerLoad load);
}
