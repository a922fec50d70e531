package com.torteren.datacenter.msgdistribute;

/**
 * Receives the push messages of one type, on the main looper.
 */
public abstract class ReceiveMessageListener {

	public final int type;

	public ReceiveMessageListener(int type) {
		this.type = type;
	}

	public abstract void receive(MsgInfo msg);
}
