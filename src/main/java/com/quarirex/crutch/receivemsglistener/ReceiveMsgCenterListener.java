/*
 * Handles messages of listener type 2. It parses the content into a MsgInfoDetail and broadcasts
 * action_has_new_msg within this package. It then posts a notification titled with the message's
 * category name. Categories come from MsgUtil.categoryInfo when it is set; otherwise they are
 * queried over the network with the serial number from the service's login ack, and the
 * notification is posted from that callback.
 */
package com.quarirex.crutch.receivemsglistener;

import android.content.Intent;
import android.util.Log;

import com.quarirex.crutch.activity.MainActivity;
import com.quarirex.crutch.entity.MsgInfoDetail;
import com.quarirex.crutch.entity.WearnSetsInfo;
import com.quarirex.crutch.networkmanager.HttpResultParser;
import com.quarirex.crutch.networkmanager.NetResult;
import com.quarirex.crutch.networkmanager.NetWorkManager;
import com.quarirex.crutch.service.DataCenterService;
import com.quarirex.crutch.utils.MsgUtil;
import com.torteren.datacenter.msgdistribute.MsgInfo;
import com.torteren.datacenter.utils.DataCenterLog;

public class ReceiveMsgCenterListener extends BaseReceiveMsgListener {
	
	public ReceiveMsgCenterListener(DataCenterService context) {
		super(context, 2);
	}

	@Override
	public void receive(MsgInfo msg) {
		DataCenterLog.i(TAG, "**********************msg center start***********************");
		// context.ack supplies the sn for the category query, so before a login has succeeded
		// nothing happens, not even the broadcast.
		if (msg == null || context == null || context.ack == null)
			return;
		// final so the network callback can still read it after receive has returned.
		final MsgInfoDetail detail = new MsgInfoDetail();
		HttpResultParser.paserMsgInfoDetail(detail, msg.content);
		context.sendBroadcast(new Intent("action_has_new_msg").setPackage(context.getPackageName()));
		if (MsgUtil.categoryInfo == null) {
			//查询消息种类
			NetWorkManager.getInstance().queryWearningCatagory(context.ack.sn, new NetResult() {
				@Override
                public void onResult(int callingId, int reNet, byte[] data) {
					// On a failed query (null data) no notification is posted. The fetched
					// categories are not stored in MsgUtil.categoryInfo here, so each message
					// takes this network path again while that field stays null.
					if (data != null) {// 如果查询消息种类成功
						WearnSetsInfo categoryInfo = HttpResultParser
								.paserWearningCategory(new String(data));
						Log.d("taxi","datacenterService里的类型分类为："+categoryInfo.data);
						sendNitification(2, MsgUtil.getMsgCategoryName(detail.msgType, categoryInfo),
								detail.msgContent, MainActivity.class);
					} 
                }
			});
		} else {
			sendNitification(2, MsgUtil.getMsgCategoryName(detail.msgType, MsgUtil.categoryInfo),
					detail.msgContent, MainActivity.class);
		}
	}

}
