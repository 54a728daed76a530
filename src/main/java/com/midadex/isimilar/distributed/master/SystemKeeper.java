/*
 * Looks up warehouse metadata stored as one znode per name under a fixed ZooKeeper path, either
 * deserializing it into a WarehouseDescriptor or only testing whether it exists.
 */
package com.midadex.isimilar.distributed.master;

import com.midadex.isimilar.admin.WarehouseDescriptor;
import com.midadex.isimilar.distributed.util.ZooKeeperFacade;
import com.midadex.isimilar.io.SerializeUtil;

import java.io.IOException;

import org.apache.log4j.Logger;

class SystemKeeper {
	private static final Logger LOG = Logger.getLogger(Master.class);

	private final ZooKeeperFacade zkFacade;

	public SystemKeeper(ZooKeeperFacade zkFacade) {
		this.zkFacade = zkFacade;
	}


	public WarehouseDescriptor warehouseDescriptor(String dbName) {
		String node = ZooKeeperFacade.joinPath("/isimilar_v2/warehouse", dbName);
		// Checking existence first makes a missing warehouse yield null without attempting a read.
		byte[] data = zkFacade.znodeExist(node, null) ? zkFacade.znodeData(
				node, null) : null;
		try {
			return data == null ? null : SerializeUtil
					.readWritableFromByteArray(new WarehouseDescriptor(), data);
		} catch (IOException e) {
			// Undecodable data is logged and also returned as null, so callers cannot tell it from
			// a missing warehouse.
			LOG.warn(new StringBuilder(
					"bad warehouseDescriptor raw data for warehouse ").append(
					dbName).toString());
			return null;
		}
	}

	public boolean warehouseExist(String name) {
		String node = ZooKeeperFacade.joinPath("/isimilar_v2/warehouse", name);
		return zkFacade.znodeExist(node, null);
	}
}
