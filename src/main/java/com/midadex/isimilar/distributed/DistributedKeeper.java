/*
 * Keeps warehouse descriptors, tag groups and tags, warehouse disable markers and named ID
 * counters as ZooKeeper znodes under "/isimilar_v2". Each warehouse is a child of
 * "/isimilar_v2/warehouse" holding its serialized descriptor. Each tag group is a child of
 * "/isimilar_v2/tags" holding its descriptor, and each tag is an empty child znode of its group. A
 * warehouse counts as disabled while a znode of its name exists under
 * "/isimilar_v2/warehouse_disable". Creates turn NodeExistsException into specific
 * SimilarException subtypes, deletes of missing nodes are ignored, and other failures are logged
 * and rethrown by warpException.
 */
package com.midadex.isimilar.distributed;

import com.midadex.isimilar.Config;
import com.midadex.isimilar.SimilarException;
import com.midadex.isimilar.TagGroup;
import com.midadex.isimilar.admin.KeeperSpi;
import com.midadex.isimilar.admin.WarehouseDescriptor;
import com.midadex.isimilar.distributed.util.ZooKeeperFacade;
import com.midadex.isimilar.io.SerializeUtil;
import com.midadex.isimilar.util.BytesUtil;
import com.midadex.isimilar.util.ImmutableBytes;

import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;

public class DistributedKeeper implements KeeperSpi{
        
    private static Logger LOG=Logger.getLogger(DistributedKeeper.class);
    
    /**
     * Zero-length payload for marker znodes, such as tags and disable flags, where only the node's
     * existence matters.
     */
    private static final byte[] EMPTY_BYTES=new byte[0];
    
    public DistributedKeeper(Config conf){
        zkFacade=new ZooKeeperFacade(conf);
    }
    
    /**
     * Instance initializers run before the constructor body, so this null is replaced by the
     * facade the constructor builds.
     */
    private ZooKeeperFacade zkFacade=null;
    
    public void createWarehouse(String name,WarehouseDescriptor descriptor)throws SimilarException{
        String zkPath=ZooKeeperFacade.joinPath("/isimilar_v2/warehouse",name);
        
        try {
            // If the warehouse znode already exists at this check, the method returns quietly and
            // leaves its descriptor unchanged. Only a node created by another client between the
            // check and the create raises WarehouseExistException.
            if(getZooKeeper().exists(zkPath, false)==null){
                ImmutableBytes wrapper=SerializeUtil.writeWritableToByteArray(descriptor);
                getZooKeeper().create(zkPath, wrapper.copyData(), ZooDefs.Ids.OPEN_ACL_UNSAFE,CreateMode.PERSISTENT);
            }
        } catch (KeeperException.NodeExistsException e) {
            throw new SimilarException.WarehouseExistException(name);
        }catch (Exception e) {
            warpException("create warehouse failed", e);
        }
    }
    public void addTag(String tagName,TagGroup tagGroup)throws SimilarException{
        String tagGroupPath=ZooKeeperFacade.joinPath("/isimilar_v2/tags",tagGroup.name());
        String tagPath=ZooKeeperFacade.joinPath(tagGroupPath,tagName);
        
        try {
            // The group znode must already exist. Otherwise ZooKeeper fails the create with
            // NoNodeException, which goes through the generic branch.
            getZooKeeper().create(tagPath, EMPTY_BYTES, ZooDefs.Ids.OPEN_ACL_UNSAFE,CreateMode.PERSISTENT);
        } catch (KeeperException.NodeExistsException e) {
            throw new SimilarException.ImageTagExistException(tagGroup.name()+':'+tagName);
        } catch (Exception e) {
            warpException("create tag failed", e);
        }
    }
    /**
     * Always throws, so a caller's catch block that ends here never falls through to a normal
     * return.
     */
    private static void warpException(String reason,Exception e)throws SimilarException{
        SimilarException e2=new SimilarException(reason,e);
        LOG.error(reason,e2);
        throw e2;
    }
    public WarehouseDescriptor warehouseDescriptor(String dbName){
        // Null data gives null, and unreadable bytes are only logged before returning null.
        // Callers therefore cannot tell a missing descriptor from a corrupt one.
        byte[] data=zkFacade.znodeData(ZooKeeperFacade.joinPath("/isimilar_v2/warehouse", dbName), null);
        try {
            return data==null?null:SerializeUtil.readWritableFromByteArray(new WarehouseDescriptor(), data);
        } catch (IOException e) {
            LOG.warn("bad warehouseDescriptor raw data for warehouse "+dbName);
            return null;
        }
    }
    public void updateWarehouseDescriptor(String dbName,WarehouseDescriptor imageMeta)throws SimilarException{
        try {
            // Version -1 matches any znode version, so the last writer wins. A missing warehouse
            // node fails with NoNodeException and is wrapped.
            getZooKeeper().setData(ZooKeeperFacade.joinPath("/isimilar_v2/warehouse", dbName)
                    , SerializeUtil.writeObjectToByteArray(imageMeta).copyData(),-1);
        } catch (Exception e) {
            warpException("Update warehouse descriptor failed", e);
        }
    }
    public void removeWarehouse(String name)throws SimilarException{
        try {
            // A missing node is treated as already removed, which makes repeated removal harmless.
            getZooKeeper().delete(ZooKeeperFacade.joinPath("/isimilar_v2/warehouse", name), -1);
        } catch (KeeperException.NoNodeException e) {
            return;
        }catch (Exception e) {
            warpException("Remove warehouse failed", e);
        }
    }
    public long allocateUniqueID(String name)throws SimilarException{
        String uidZnode=ZooKeeperFacade.joinPath("/isimilar_v2/uid",name);
        try {
            // The counter znode is created lazily with null data. The first allocation then reads
            // null and hands out 1.
            if(getZooKeeper().exists(uidZnode, false)==null){
                getZooKeeper().create(uidZnode, null, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
            }
        } catch (Exception e) {
            // NodeExistsException here means another client won the race to create the counter, so
            // allocation continues.
            if(e instanceof KeeperException.NodeExistsException){
                // created concurrently by another client
            }else{
                throw new SimilarException("Allocate Unique id failed",e);
            }
        }
        
        // The lock is a child of the counter znode, so each name has its own lock.
        final String lockPath=ZooKeeperFacade.joinPath(uidZnode, "/lock");
        
        long newId;
        while(true){
            try {
                // Only one client can create the lock. Because it is ephemeral, ZooKeeper removes
                // it if the holder's session ends.
                getZooKeeper().create(lockPath, null, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);
                byte[] raw=getZooKeeper().getData(uidZnode, null, null);
                // For example, stored bytes for 41 give 42, which is written back. Null data gives
                // 1.
                newId=raw==null?1:BytesUtil.bytes2Long(raw)+1;
                getZooKeeper().setData(uidZnode, BytesUtil.long2Bytes(newId),-1);
                // The lock is released only after the new value is written, so the next holder
                // reads the updated count.
                getZooKeeper().delete(lockPath, -1);
                
                break;
            } catch (Exception e) {
                // NodeExistsException can only come from the lock create, meaning another holder.
                // The loop sleeps 10 ms and retries with no attempt limit.
                if(e instanceof KeeperException.NodeExistsException){
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e1) {
                        // An interrupted wait surfaces as an unchecked RuntimeException rather
                        // than SimilarException.
                        throw new RuntimeException(e1);
                    }
                    continue;
                }else{
                    throw new SimilarException("Allocate Unique id failed",e);
                }
            }
        }
        return newId;
    }
    public List<String> listWarehouses(){
        return zkFacade.znodeChildren("/isimilar_v2/warehouse", null);
    }
    
    ZooKeeper getZooKeeper(){
        return zkFacade.getZooKeeper();
    }
    @Override
    public TagGroup.Descriptor tagGroupDescriptor(String tagGroup)throws IOException{
        try {
            // A missing group gives null. Any other ZooKeeper or deserialization error is wrapped
            // in IOException.
            byte[] raw=getZooKeeper().getData(ZooKeeperFacade.joinPath("/isimilar_v2/tags", tagGroup), false,null);
            return SerializeUtil.readWritableFromByteArray(new TagGroup.Descriptor(),raw);
        } catch (Exception e) {
            if(e instanceof KeeperException.NoNodeException){
                return null;
            }else{
                throw new IOException("get tag descriptor failed",e);
            }
        }
    }
    @Override
    public List<String> getTagNames(TagGroup tagGroup)throws java.io.IOException{
        String path=ZooKeeperFacade.joinPath("/isimilar_v2/tags", tagGroup.name());
        // Children of the group znode are the tag names, as created by addTag.
        return zkFacade.znodeChildren(path, null);
    }
    @Override
    public void addTagGroup(String groupName,
            com.midadex.isimilar.TagGroup.Descriptor tagGroup)
            throws SimilarException{
        String zkPath=ZooKeeperFacade.joinPath("/isimilar_v2/tags",groupName);
        
        try {
            ImmutableBytes wrapper=SerializeUtil.writeWritableToByteArray(tagGroup);
            // There is no existence check first, so an existing group always yields
            // TagGroupExistException.
            getZooKeeper().create(zkPath, wrapper.copyData(), ZooDefs.Ids.OPEN_ACL_UNSAFE,CreateMode.PERSISTENT);
        } catch (KeeperException.NodeExistsException e) {
            throw new SimilarException.TagGroupExistException(groupName);
        }catch (Exception e) {
            warpException("create warehouse failed", e);
        }
    }
    @Override
    public void removeTagGroup(String groupName) throws SimilarException{
        try {
            // ZooKeeper refuses to delete a znode that still has children. A group with tags
            // therefore fails through the generic branch.
            getZooKeeper().delete(ZooKeeperFacade.joinPath("/isimilar_v2/tags", groupName), -1);
        } catch (KeeperException.NoNodeException e) {
            return;
        }catch (Exception e) {
            warpException("Remove warehouse failed", e);
        }
    }
    @Override
    public void disableWarehouse(String warehouseName)throws SimilarException{
        String path=ZooKeeperFacade.joinPath("/isimilar_v2/warehouse_disable", warehouseName);
        try {
            // Disabling an already disabled warehouse raises NodeExistsException, which is wrapped
            // as a failure. Enabling, by contrast, tolerates a missing marker.
            getZooKeeper().create(path,EMPTY_BYTES, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        } catch (Exception e) {
            warpException("create tag failed", e);
        }
    }
    @Override
    public void enableWarehouse(String warehouseName) throws SimilarException{
        String path=ZooKeeperFacade.joinPath("/isimilar_v2/warehouse_disable", warehouseName);
        try {
            getZooKeeper().delete(path,-1);
        } catch(KeeperException.NoNodeException e){
            //normal
        } catch (Exception e) {
            warpException("create tag failed", e);
        }
    }
    
    @Override
    public boolean isWarehouseDisable(String warehouseName) {
        String path=ZooKeeperFacade.joinPath("/isimilar_v2/warehouse_disable", warehouseName);
        return zkFacade.znodeExist(path, null);
    }
    @Override
    public List<String> listTagGroups() {
        return zkFacade.znodeChildren("/isimilar_v2/tags", null);
    }
    @Override
    public boolean warehouseExist(String warehouseName) {
        return zkFacade.znodeExist(ZooKeeperFacade.joinPath("/isimilar_v2/warehouse", warehouseName), null);
    }
}
