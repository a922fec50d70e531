/*
 * Handles messages of listener type 1. It clears the service's isNeedLogin flag and rebroadcasts
 * the raw content inside this package as action_push_msg with type 1, leaving interpretation to
 * the receivers.
 */
package com.quarirex.crutch.receivemsglistener;

import android.content.Intent;

import com.quarirex.crutch.service.DataCenterService;
import com.torteren.datacenter.msgdistribute.MsgInfo;
import com.torteren.datacenter.utils.DataCenterLog;

public class ReceiveOfflineMsgListener extends BaseReceiveMsgListener {

	public ReceiveOfflineMsgListener(DataCenterService context) {
		super(context, 1);
	}

	@Override
	public void receive(MsgInfo msg) {
		DataCenterLog.i(TAG, "**********************offline msg start***********************");
		if (msg == null || context == null)
			return;
		// netError only calls login again while this flag is true.
		context.isNeedLogin = false;
		DataCenterLog.i(TAG, "msg:" + msg.content);
		Intent intent = new Intent("action_push_msg");
		intent.setPackage(context.getPackageName());
		intent.putExtra("type", 1);
		intent.putExtra("content", msg.content);
		context.sendBroadcast(intent);
	}

}
