/*
 * Holds the single per-JVM administration facade: init builds it once from a Config and chooses an
 * in-memory or a distributed implementation by the isimilar.admin.runmodel property. Mutating
 * calls go through a dynamic proxy over SimilarAdmin, while existence checks and descriptor reads
 * use the same implementation directly as a profiler. Public operations validate names, check
 * existence where needed and convert SimilarException into an OpStatus, logging the failure
 * instead of rethrowing it.
 */
package com.midadex.isimilar.admin;

import com.midadex.isimilar.Config;
import com.midadex.isimilar.SimilarException;
import com.midadex.isimilar.TagGroup;
import com.midadex.isimilar.distributed.DistributedKeeper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.apache.log4j.Logger;

/**
 * 相似的管理者类，维护相似的管理信息
 * <p>
 * 在一个JVM实例中必须以单例模式使用，否则会导致此JVM实例的一些信息不能正确更新
 * </p>
 */
public final class SimilarKeeper {

	public static final int DATA_VERSION = 2;

	public enum OpStatus {
		EXIST, SUCCESS, FAILED, PERMISSION_DENIED, NOT_EXIST
	}

	private static final Logger LOG = Logger.getLogger(SimilarKeeper.class);

	private Config conf = null;

	/**
	 * 单例实例，由 {@link #init(Config)} 创建
	 */
	private static volatile SimilarKeeper keeper = null;

	/**
	 * 内部管理实现类，存放真正的逻辑操作者
	 */
	private final SimilarAdmin admin;
	private final InternalProfiler profiler;

	/**
	 * 当前用户
	 */
	private final String user;

	/**
	 * 初始化管理员类
	 * <p>
	 * 必须调用这个方法才能真正初始化管理员类，否则以下的任何方法都无法正常使用，包括 {@link #getInstance()}
	 * 
	 * @param conf
	 */
	public static synchronized void init(Config conf) {
		// Later calls are ignored even with a different Config. A SimilarException ends the
		// process with status 1, while a null Config or an unknown run model throws unchecked and
		// propagates to the caller.
		if (keeper == null) {
			try {
				keeper = new SimilarKeeper(conf);
			} catch (SimilarException e) {
				LOG.error("Init similar keeper failed", e);
				System.exit(1);
			}
			LOG.info("Init Similar keeper");
		}
	}

	public static boolean isInited() {
		if (keeper != null) {
			return true;
		}
		return false;
	}

	/**
	 * Get the static instance of Keeper that initialized in last init
	 * operation.
	 * <p>
	 * 在使用此方法之前，你必须确保至少调用了一次 {@link #init(Config)}方法 <br>
	 * <b>本方法并不会重新创建类实例，而是会返回之前通过{@link #init(Config)}创建的实例</b>
	 * 
	 * @return 内存中的Keeper实例，如果之前没有调用过{@link #init(Config)}方法，则抛出NullPointerException
	 */
	public static SimilarKeeper getInstance() {
		if (keeper == null) {
			throw new NullPointerException("SimilarKeeper is not initialized");
		}
		return keeper;
	}

	/**
	 * 获取配置文件，注意，获取的是本JVM的启动配置，而不是程序动态配置
	 */
	public Config getConfig() {
		return conf;
	}

	/**
	 * 根据配置创建一个管理者对象
	 * 
	 * @param conf
	 */
	private SimilarKeeper(Config conf) throws SimilarException {
		if (conf == null) {
			throw new NullPointerException("Config cannot be null");
		}
		this.conf = conf;
		// Recorded as the creator in every warehouse and tag group descriptor this instance
		// builds; defaults to defaultuser.
		user = this.conf.getProperty("isimilar.user", "defaultuser");

		// Trimmed, so surrounding spaces in the property are tolerated; the match is otherwise
		// exact.
		String runModel = conf.getProperty("isimilar.admin.runmodel", "memory").trim();

		KeeperSpi similarAdmin = null;
		if (runModel.equals("memory")) {
			similarAdmin = new MemoryKeeper();
		} else if (runModel.equals("distributed")) {
			similarAdmin = new DistributedKeeper(conf);
		} else
			throw new IllegalArgumentException("Bad run model " + runModel);
		// The proxy exposes only SimilarAdmin, so the profiler queries below bypass the handler.
		admin = (SimilarAdmin) Proxy.newProxyInstance(similarAdmin.getClass().getClassLoader(),
				new Class<?>[] { SimilarAdmin.class }, new AdminHandler(similarAdmin));

		profiler = similarAdmin;

		LOG.info("Similar keeper inited, using run model " + runModel + ", current user is " + user);
	}

	/**
	 * 为一个{@link com.midadex.isimilar.TagGroup}添加一个标记
	 * 
	 * @param tagName
	 * @param group
	 */
	public OpStatus addTag(String tagName, TagGroup group) {
		if (group == null) {
			throw new NullPointerException("group can not be null");
		}
		checkName(tagName);

		try {
			admin.addTag(tagName, group);
		} catch (SimilarException e) {
			// Only an existing tag is reported as EXIST; any other SimilarException becomes
			// FAILED.
			if (e instanceof SimilarException.ImageTagExistException) {
				return OpStatus.EXIST;
			}
			return handleSimilarException("add tag", e);
		}
		return OpStatus.SUCCESS;
	}

	public OpStatus addTagGroup(String groupName, String description) {
		checkName(groupName);

		try {
			admin.addTagGroup(groupName, new TagGroup.Descriptor(user, System.currentTimeMillis(), description));
		} catch (SimilarException e) {
			if (e instanceof SimilarException.TagGroupExistException) {
				return OpStatus.EXIST;
			}
			return handleSimilarException("add tag group", e);
		}
		return OpStatus.SUCCESS;
	}

	private static void checkName(String name) {
		if (name == null || name.equals("")) {
			throw new IllegalArgumentException("name is null or empty string");
		}
		// Commas are excluded because WarehouseConfig stores tag group names as one comma-joined
		// string; a name like a,b would read back as two groups.
		if (name.contains(":") || name.contains(",")) {
			throw new IllegalArgumentException("bad input for name:" + name);
		}
	}

	public OpStatus createWarehouse(String name, WarehouseConfig conf) {
		checkName(name);

		// A duplicate name returns EXIST without calling the implementation, and a null config
		// becomes a WarehouseConfig that yields the built-in defaults.
		if (warehouseExist(name)) {
			return OpStatus.EXIST;
		}

		WarehouseDescriptor descriptor = new WarehouseDescriptor(user, conf == null ? new WarehouseConfig() : conf);
		try {
			admin.createWarehouse(name, descriptor);
		} catch (SimilarException e) {
			return handleSimilarException("create warehouse", e);
		}
		return OpStatus.SUCCESS;
	}

	public OpStatus disableWarehouse(String warehouseName) {
		if (!warehouseExist(warehouseName)) {
			return OpStatus.NOT_EXIST;
		}
		try {
			admin.disableWarehouse(warehouseName);
		} catch (SimilarException e) {
			return handleSimilarException("disable warehouse", e);
		}
		return OpStatus.SUCCESS;
	}

	public OpStatus enableWarehouse(String warehouseName) {
		if (!warehouseExist(warehouseName)) {
			return OpStatus.NOT_EXIST;
		}
		try {
			admin.enableWarehouse(warehouseName);
		} catch (SimilarException e) {
			return handleSimilarException("enable warehouse", e);
		}
		return OpStatus.SUCCESS;
	}

	public OpStatus removeWarehouse(String name) {
		// No existence check or name validation here; a missing warehouse is reported only if the
		// implementation throws, and then as FAILED.
		try {
			admin.removeWarehouse(name);
		} catch (SimilarException e) {
			return handleSimilarException("remove warehouse", e);
		}
		return OpStatus.SUCCESS;
	}

	public OpStatus updateWarehouseConfig(String name, WarehouseConfig conf) {
		if (conf == null) {
			throw new IllegalArgumentException("WarehouseConfig cannot be null");
		}
		WarehouseDescriptor descriptor = profiler.warehouseDescriptor(name);
		if (descriptor == null) {
			return OpStatus.NOT_EXIST;
		}
		// Merges rather than replaces: only keys set in conf overwrite the stored ones, all others
		// keep their earlier values, and the whole descriptor is then written back.
		descriptor.getConf().setAll(conf);
		try {
			admin.updateWarehouseDescriptor(name, descriptor);
		} catch (SimilarException e) {
			return handleSimilarException("update warehouse config", e);
		}
		return OpStatus.SUCCESS;
	}

	public OpStatus clearWarehouse(String name) {
		WarehouseDescriptor descriptor = profiler.warehouseDescriptor(name);
		if (descriptor == null) {
			return OpStatus.NOT_EXIST;
		}
		// The only change written is a fresh random id from 0 to Integer.MAX_VALUE minus one; for
		// example, Math.random() returning 0.5 gives 1073741823.
		descriptor.id((int) (Math.random() * Integer.MAX_VALUE));
		try {
			admin.updateWarehouseDescriptor(name, descriptor);
		} catch (SimilarException e) {
			return handleSimilarException("clear warehouse", e);
		}
		return OpStatus.SUCCESS;
	}

	private static OpStatus handleSimilarException(String action, SimilarException e) {
		// Logged as action--message, such as create warehouse--followed by the exception text, and
		// reported as FAILED.
		LOG.warn(String.format("%s--%s", action, e.getMessage()));
		return OpStatus.FAILED;
	}

	/**
	 * 为给定名称分配一个唯一ID
	 * 
	 * @param name
	 * @return 分配的ID，失败时返回-1
	 */
	public long getUniqueID(String name) {
		try {
			return admin.allocateUniqueID(name);
		} catch (SimilarException e) {
			LOG.error(e.getMessage(), e);
			// Callers must treat -1 as failure; the cause is only logged.
			return -1;
		}
	}

	/**
	 * Gives read access to the same implementation the admin proxy forwards to.
	 */
	public SimilarProfiler getProfiler() {
		return profiler;
	}

	public boolean warehouseExist(String warehouseName) {
		return profiler.warehouseExist(warehouseName);
	}

	private final class AdminHandler implements InvocationHandler {

		private final SimilarAdmin admin;

		public AdminHandler(SimilarAdmin admin) {
			super();
			this.admin = admin;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			try {
				// Reflection wraps the implementation's exceptions in InvocationTargetException.
				// Rethrowing the cause lets callers catch SimilarException and test its subtype;
				// otherwise it would arrive wrapped in UndeclaredThrowableException.
				return method.invoke(admin, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		}

	}
}
