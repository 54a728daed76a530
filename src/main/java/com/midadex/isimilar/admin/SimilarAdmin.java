package com.midadex.isimilar.admin;

import com.midadex.isimilar.SimilarException;
import com.midadex.isimilar.TagGroup;

/**
 * 相似的管理接口，管理相似的仓库和公共属性
 * <p>
 * 此接口的所有实现类都必须是线程安全的！
 * </p>
 */
interface SimilarAdmin {

	/**
	 * 创建一个相似的仓库，如果给定的名称对应的仓库已经存在，将抛出异常
	 * <p>
	 * 
	 * @param name
	 *            仓库的名称
	 * @param metaData
	 *            仓库的元数据
	 * @throws SimilarException
	 *             如果给定名称的仓库已经存在
	 */
	void createWarehouse(String name, WarehouseDescriptor metaData) throws SimilarException;

	/**
	 * 
	 * 移除一个相似的仓库
	 * <p>
	 * 
	 * @param name
	 *            仓库的名称
	 * @throws SimilarException
	 *             移除失败时
	 */
	void removeWarehouse(String name) throws SimilarException;

	/**
	 * 为{@link com.midadex.isimilar.TagGroup}增加一个tag
	 * <p>
	 * 
	 * @param tagName
	 *            tag的名称
	 * @param group
	 *            指定加入到哪一个{@link com.midadex.isimilar.TagGroup}中
	 * @throws SimilarException
	 *             当给定tag名称已经存在时抛出异常
	 */
	void addTag(String tagName, TagGroup group) throws SimilarException;

	void addTagGroup(String groupName, TagGroup.Descriptor descriptor) throws SimilarException;

	void removeTagGroup(String groupName) throws SimilarException;

	void updateWarehouseDescriptor(String warehouseName, WarehouseDescriptor descriptor) throws SimilarException;

	void disableWarehouse(String warehouseName) throws SimilarException;

	void enableWarehouse(String warehouseName) throws SimilarException;

	long allocateUniqueID(String name) throws SimilarException;

}
