package com.midadex.isimilar.distributed;

import com.midadex.isimilar.Config;

import java.lang.reflect.Constructor;

/**
 * Lifecycle base. Start is allowed once, and join blocks until shutdown. A second start, or a
 * shutdown while stopped, throws IllegalStateException.
 */
public abstract class Server {
	private volatile boolean isRunning = false;
	private final Object lock = new Object();

	protected abstract void doStart() throws Exception;

	public final void start() throws Exception {
		synchronized (lock) {
			if (isRunning)
				throw new IllegalStateException("server is running...");
			// Set before doStart so a concurrent start fails. If doStart throws, the flag stays
			// true.
			isRunning = true;
			doStart();
		}
	}

	public boolean isRunning() {
		return isRunning;
	}

	public final void join() throws InterruptedException {
		synchronized (lock) {
			// Re-checked in a loop so only shutdown's notifyAll, with isRunning false, ends the
			// wait.
			while (isRunning)
				lock.wait();
		}
	}

	protected abstract void doStop();

	public final void shutdown() {
		synchronized (lock) {
			if (isRunning) {
				doStop();
				isRunning = false;
				lock.notifyAll();
			} else
				throw new IllegalStateException("Server is stoped");
		}
	}

	/**
	 * shutdown a second later in another thread: stopped in its RPC handler, a server can't answer the call
	 * that stops it
	 */
	protected final void shutdownLater() {
		new Thread() {
			@Override
			public void run() {
				try {
					sleep(1000);
				} catch (InterruptedException e) {
				}
				Server.this.shutdown();
			}
		}.start();
	}

	public static void run(Class<? extends Server> serverClass, Config conf) throws Exception {
		Constructor<? extends Server> serverConstructor = serverClass
				.getConstructor(Config.class);
		Server server = serverConstructor.newInstance(conf);
		server.start();
		try {
			server.join();
		} catch (InterruptedException e) {
			// An interrupt while waiting stops the server if it is still running.
			if (server.isRunning())
				server.shutdown();
		}
		System.out.println("server exit");
		// the reader threads of a stopped hadoop RPC server would keep the JVM
		System.exit(0);
	}

}
