/*
 * Read-only queries about warehouses and tag groups, returned by SimilarKeeper.getProfiler and
 * backed by the configured keeper implementation.
 */
package com.midadex.isimilar.admin;

import java.util.List;

public interface SimilarProfiler {
	WarehouseDescriptor warehouseDescriptor(String warehouseName);

	boolean warehouseExist(String warehouseName);

	boolean isWarehouseDisable(String warehouseName);

	List<String> listWarehouses();

	List<String> listTagGroups();

}
