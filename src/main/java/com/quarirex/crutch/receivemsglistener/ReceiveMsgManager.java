/*
 * Attaches the three message listeners (types 2, 30 and 1) for a given service to the
 * MsgDistribute singleton, and calls unregisterMsgListen on it. DataCenterService calls these from
 * onCreate and onDestroy.
 */
package com.quarirex.crutch.receivemsglistener;

import com.quarirex.crutch.service.DataCenterService;
import com.torteren.datacenter.msgdistribute.MsgDistribute;

public class ReceiveMsgManager {

	public static void registerReceiveMsgListener(DataCenterService context) {
		MsgDistribute.getInstance().registerMsgListen(new ReceiveMsgCenterListener(context));
		MsgDistribute.getInstance().registerMsgListen(new ReceivePassiveMsgListener(context));
		MsgDistribute.getInstance().registerMsgListen(new ReceiveOfflineMsgListener(context));
	}

	public static void unregisterReceiveMsgListener() {
		MsgDistribute.getInstance().unregisterMsgListen();
	}

}
