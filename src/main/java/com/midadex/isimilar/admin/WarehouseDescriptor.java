/*
 * Holds a warehouse's id, owner, creation time, permission bits and user configuration, and
 * serializes them as a Hadoop Writable. write emits a version short, then id, owner, permission
 * and create time, then the configuration as a vint count followed by pairs of property ordinal
 * (vint) and UTF value; readFields consumes exactly that order and rejects any other version. The
 * package-private constructor assigns a random id and the current time, while the public no-arg
 * one only creates an empty config for readFields to fill.
 */
package com.midadex.isimilar.admin;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Calendar;
import java.util.Map;

import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableUtils;

/**
 * A set of meta info describes how the warehouse exists
 * 
 */
public class WarehouseDescriptor implements Writable {
    private static final short VERSION = 2;
    private int id;
    private String owner;
    private long createTime;
    /**
     * 0xf sets all four DBPrems bits, so a new descriptor starts with ALL.
     */
    private int permission = 0xf;// permissions
    private WarehouseConfig conf;// user defined configurations;

    public WarehouseDescriptor() {
	this.conf = new WarehouseConfig();
    }

    WarehouseDescriptor(String owner, WarehouseConfig conf) {
	// Math.random() is in [0,1), so the id falls in 0 to Integer.MAX_VALUE - 1 and is never
	// negative.
	this.id = (int) (Math.random() * Integer.MAX_VALUE);
	this.conf = conf;
	this.owner = owner;
	this.createTime = System.currentTimeMillis();
    }

    /**
     * Returns the id of the warehouse
     */
    public int id() {
	return this.id;
    }

    /**
     * Returns the owner of the warehouse
     */
    public String getOwner() {
	return this.owner;
    }

    public long getCreateTime() {
	return this.createTime;
    }

    void id(int id) {
	this.id = id;
    }

    @Override
    public void readFields(DataInput in) throws IOException {
	int v = in.readShort();
	// Readers and writers must agree on the version, and the field order below must mirror write
	// exactly.
	if (v != VERSION) {
	    throw new RuntimeException(String.format(
		    "Warehouse version mismatch, required %d, got %d",
		    VERSION, v));
	}
	this.id = in.readInt();
	this.owner = in.readUTF();
	this.permission = in.readInt();
	this.createTime = in.readLong();

	readConf(in);
    }

    private void readConf(DataInput in) throws IOException {
	int num = WritableUtils.readVInt(in);
	// Stored ordinals are mapped back by index into this array, so the meaning of saved data
	// depends on the declaration order of WarehouseProp.
	WarehouseConfig.WarehouseProp[] props = WarehouseConfig.WarehouseProp.values();
	int tmp;
	for (int i = 0; i < num; i++) {
	    tmp = WritableUtils.readVInt(in);
	    // Properties are added to the config this descriptor already holds rather than to a fresh
	    // one.
	    conf.setProperty(props[tmp], in.readUTF());
	}
    }

    @Override
    public void write(DataOutput out) throws IOException {
	out.writeShort(VERSION);
	out.writeInt(this.id);
	out.writeUTF(this.owner);
	out.writeInt(this.permission);
	out.writeLong(this.createTime);

	saveConf(out);
    }

    private void saveConf(DataOutput out) throws IOException {
	WritableUtils.writeVInt(out, conf.size());
	for (Map.Entry<WarehouseConfig.WarehouseProp, String> entry : conf.data().entrySet()) {
	    // The enum ordinal, not its name, is stored.
	    WritableUtils.writeVInt(out, entry.getKey().ordinal());
	    out.writeUTF(entry.getValue());
	}
    }

    @Override
    public String toString() {
	StringBuilder sb = new StringBuilder();
	sb.append("id: ");
	sb.append(id);
	sb.append("\towner: ");
	sb.append(this.owner);
	sb.append("\tcreate time:");
	Calendar c = Calendar.getInstance();
	c.setTimeInMillis(createTime);
	sb.append(c.getTime());
	sb.append('\n');
	sb.append(this.conf);
	return sb.toString();
    }

    public boolean checkPermission(int toCheck) {
	// Every requested bit must be present: with permission 0x3 (READ|INSERT), a check for 0x1 or
	// 0x3 passes but 0x5 fails; toCheck 0 always passes.
	if ((permission & toCheck) == toCheck) {
	    return true;
	}
	return false;
    }

    public int getPermission() {
	return permission;
    }

    void setPermission(int permission) {
	this.permission = permission;
    }

    public WarehouseConfig getConf() {
	return conf;
    }

    void setConf(WarehouseConfig conf) {
	this.conf = conf;
    }

    /**
     * User's DB level permission
     * 
     */
    public static interface DBPrems {
	/**
	 * Values are single bits meant to be OR-ed together; ALL is READ|INSERT|DELETE|CLEAR.
	 */
	int NONE = 0;
	int READ = 0x1;
	int INSERT = 0x1 << 1;
	int DELETE = 0x1 << 2;
	int CLEAR = 0x1 << 3;
	int ALL = 0xF;
    }
}
