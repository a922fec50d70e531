/*
 * Handles messages of listener type 30. Their content is JSON with a command string and a details
 * string that is itself JSON holding the device sn. watch_record_end becomes an immediate
 * action_sound_record broadcast. watch_offline and watch_repair_network become
 * action_device_repair_fail and action_device_repair_succ carrying the sn, sent five seconds
 * later. app_checkFlow is only logged, and every other command is forwarded raw as action_push_msg
 * with type 30.
 */
package com.quarirex.crutch.receivemsglistener;

import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.quarirex.crutch.service.DataCenterService;
import com.torteren.datacenter.msgdistribute.MsgInfo;
import com.torteren.datacenter.utils.DataCenterLog;

import org.json.JSONException;
import org.json.JSONObject;

public class ReceivePassiveMsgListener extends BaseReceiveMsgListener {

	public ReceivePassiveMsgListener(DataCenterService context) {
		super(context, 30);
	}

	@Override
	public void receive(MsgInfo msg) {
		DataCenterLog.i(TAG, "**********************msg start***********************");
		if (context == null) {
			DataCenterLog.i(TAG, "service == null");
			return;
		}
		DataCenterLog.i(TAG, "msg:" + msg.content);
		String command = null;
		String details = null;
		String sn = null;
		// Parse errors are only printed. If the outer JSON fails, command stays null and the
		// message is forwarded raw. If only details fails, for example a missing details key makes
		// optString return an empty string, command survives but sn stays null.
		try {
			JSONObject jo = new JSONObject(msg.content);
			command = jo.optString("command");
			details = jo.optString("details");
			JSONObject detailJo = new JSONObject(details);
			if (detailJo != null) {
				detailJo.optInt("retCode", -1);
				sn = detailJo.optString("sn");
				detailJo.optString("userId");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if ("watch_record_end".equals(command)) {
			context.sendBroadcast(new Intent("action_sound_record").setPackage(context.getPackageName()));
		} else if ("watch_offline".equals(command)) {
			final Intent intent = new Intent("action_device_repair_fail").setPackage(context.getPackageName()).putExtra("sn", sn);
			// new Handler() binds to the calling thread's Looper, so receive must run on a thread
			// that has one; the intent is final so the Runnable can capture it.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					context.sendBroadcast(intent);
				}
			}, 5 * 1000);
		} else if ("watch_repair_network".equals(command)) {
			final Intent intent = new Intent("action_device_repair_succ").setPackage(context.getPackageName()).putExtra("sn", sn);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					context.sendBroadcast(intent);
				}
			}, 5 * 1000);
		} else if ("app_checkFlow".equals(command)) {
			Log.d("taxi", "收到消息");
		} else {
			// Unrecognised commands, including content that failed to parse, go out unchanged so
			// receivers can interpret them.
			Intent intent = new Intent("action_push_msg");
			intent.setPackage(context.getPackageName());
			intent.putExtra("type", 30);
			intent.putExtra("content", msg.content);
			context.sendBroadcast(intent);
		}

	}

}
