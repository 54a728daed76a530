/*
 * Links a site to one remote site and keeps the message exchanged with it, starting from a new
 * Message of the default dimension.
 */
package com.mitabex.inference.prob;

public class Neighbor {

	Site remoteSite;
	Message msg;
	
	
	public Neighbor(Site site) {
		this.remoteSite = site;
		msg = new Message( Message.MESSAGE_DIM);
	}
	public Site getRemoteSite() {
		return remoteSite;
	}
	public void setRemoteSite(Site siteB) {
		this.remoteSite = siteB;
	}
	public Message getMsg() {
		return msg;
	}
	public void setMsg(Message msg) {
		this.msg = msg;
	}

}
