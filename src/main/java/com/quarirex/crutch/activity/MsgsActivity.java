/*
 * Shows the device's alert messages as a list grouped under date headers, with a picker that
 * filters them by alert type. On each resume it loads the type list if only the "all" entry
 * exists, then fetches alerts from the server. Fetched alerts are stored in the local database
 * through MsgDBOper and their serviceIds are reported back to the server as read. The visible list
 * is then rebuilt from the database for the selected type. A private "action_has_new_msg"
 * broadcast triggers the same fetch, and opening a message or returning with RESULT_OK refreshes
 * the list.
 */
package com.quarirex.crutch.activity;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.quarirex.crutch.BaseActivity;
import com.quarirex.crutch.R;
import com.quarirex.crutch.adapter.MsgTypeAdapter;
import com.quarirex.crutch.adapter.MsgsAdapter;
import com.quarirex.crutch.database.MsgDBOper;
import com.quarirex.crutch.entity.MsgInfoDetail;
import com.quarirex.crutch.entity.UserBean;
import com.quarirex.crutch.entity.WearnSetsInfo;
import com.quarirex.crutch.networkmanager.HttpResultParser;
import com.quarirex.crutch.networkmanager.NetResult;
import com.quarirex.crutch.networkmanager.NetWorkManager;
import com.quarirex.crutch.utils.ContextUtil;
import com.quarirex.crutch.utils.CommonHelper;
import com.quarirex.crutch.utils.MsgUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息界面
 */

public class MsgsActivity extends BaseActivity implements AdapterView.OnItemClickListener{
	private static final String TAG = "MsgsActivity";
	LayoutInflater inflater;
	ListView listview;
	/**
	 * The adapter keeps this exact list object, so initDatas clears and refills it in place rather
	 * than replacing it.
	 */
	List<MsgInfoDetail> datas = new ArrayList<MsgInfoDetail>();
	private MsgsAdapter adapter;//消息适配器
	MsgTypeAdapter typeAdapter;//消息类型适配器
	View vMsgType;//消息类型布局
	ListView lvMsgType;//消息类型ListView
	private Button rightBtn;
	/**
	 * Positions in the type picker map one-to-one onto this list; index 0 holds 0, which means all
	 * types.
	 */
	private List<Integer> typeIds = new ArrayList<Integer>();//消息类型
	/**
	 * 0 selects queryAllMsg; any other value is passed to queryMsgByType as a string.
	 */
	private int curMsgType = 0;//当前选择类型
	
	SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");  
	/**
	 * Parses the server's full timestamp; timeFormat and dateFormat then split it into the
	 * hour/minute label and the day used for grouping.
	 */
	SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");  
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_msgs);
		Log.d(TAG, "onCreate()");
		initTitleBar();
		TextView no_msg = (TextView) findViewById(R.id.no_msg);
		inflater = getLayoutInflater();
		listview = (ListView) findViewById(R.id.listview);
		listview.setEmptyView(no_msg);
		listview.setOnItemClickListener(this);
		adapter = new MsgsAdapter(this, datas);
		listview.setAdapter(adapter);
		vMsgType = findViewById(R.id.msg_type_layout);
		vMsgType.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				vMsgType.setVisibility(View.GONE);
			}
		});
		lvMsgType = (ListView)findViewById(R.id.msg_type_listview);
		typeAdapter = new MsgTypeAdapter(this, typeIds);
		lvMsgType.setAdapter(typeAdapter);
		lvMsgType.setOnItemClickListener(typeItemClick);
		// Seeding 0 makes the size exactly 1, so onResume keeps requesting categories until the
		// server has supplied at least one.
		typeIds.add(0);
		initReceiver();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(mAck != null){
			// A size of 1 means only the seeded "all" entry is present and no categories have
			// loaded yet.
			if(typeIds.size() <= 1){
				getWarnType(mAck.sn);	
			}
			qryDeviceAlertUserList(mAck);
		}
		hideNotification();
	}

	private void getWarnType(String sn){
		NetWorkManager.getInstance().queryWearningCatagory(sn
				,new NetResult(){
			@Override
			public void onResult(int callingId, int reNet, byte[] data) {
				if(data != null){
					WearnSetsInfo wearnSetsInfo = HttpResultParser.paserWearningCategory(new String(data));
					// An empty or unparsable reply leaves the current type list and
					// MsgUtil.categoryInfo unchanged.
					if(wearnSetsInfo != null && wearnSetsInfo.data.size() > 0){
						MsgUtil.categoryInfo = wearnSetsInfo;
						typeIds.clear();
						typeIds.add(0);
						for(int i = 0; i < wearnSetsInfo.data.size();i ++){
							int typeId = (int) wearnSetsInfo.data.get(i).typeId;
							// Type id 101014 is left out of the picker.
							if(101014 != typeId){
								typeIds.add(typeId);
							}
						}
					}
				}
				// Runs even when data is null, so the picker always redraws after the reply.
				typeAdapter.notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * 调接口，把告警消息列表拿回来
	 */
	private void qryDeviceAlertUserList(final UserBean ack){
		NetWorkManager.getInstance().qryDeviceAlertUserList(ack.sn
				, ack.userId ,new NetResult(){
			@Override
			public void onResult(int callingId, int reNet, byte[] data) {
				if(data != null){
					try {
						JSONObject jo = new JSONObject(new String(data));
						String retCode = jo.getString("retCode");
						if("0".equals(retCode)){
							List<MsgInfoDetail> tempList = HttpResultParser.paserMsgInfoDetails(jo.getString("data"));
							// Database insert and the read report run only when the reply carries
							// at least one alert.
							if(tempList != null && tempList.size() > 0){
								//更新到本地数据库
								MsgDBOper.getInstance(MsgsActivity.this).insertMsgs(ack, tempList);
								//更新到服务器
								updDeviceAlertUser(tempList);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Reached on network failure, bad JSON or a non-zero retCode too, so the list
				// still shows whatever the database already holds.
				initDatas(curMsgType);
			}
		});
	}
	
	/**
	 * 更新告警消息为已读
	 */
	private void updDeviceAlertUser(List<MsgInfoDetail> infos){
		// Joins serviceIds with commas and no trailing separator, e.g. ids 7, 9, 12 become
		// "7,9,12".
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < infos.size(); i ++){
			if(i == 0){
				sb.append(infos.get(i).serviceId);
			}else{
				sb.append(",");
				sb.append(infos.get(i).serviceId);
			}
		}
		NetWorkManager.getInstance().updDeviceAlertUser(sb.toString(), new NetResult(){
			@Override
			public void onResult(int callingId, int reNet, byte[] data) {
				if(data != null){
					try {
						JSONObject jo = new JSONObject(new String(data));
						String retCode = jo.getString("retCode");
						if("0".equals(retCode)){
							Log.d(TAG, "告警消息状态更新成功");
						}else{
							Log.d(TAG, "告警消息状态更新失败");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * item 点击事件
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		hideNotification();
		MsgInfoDetail temp  = datas.get(position);
		// Entries without both coordinates do nothing on tap; date header rows built in
		// getGroupDatas never get lat or lng set here.
		if(TextUtils.isEmpty(temp.lat) || TextUtils.isEmpty(temp.lng))
			return ;
		Intent intent = new Intent(this,MsgDetailActivity.class);
		intent.putExtra("id", temp.id);
		intent.putExtra("type", temp.msgType);
		intent.putExtra("lat", temp.lat);
		intent.putExtra("lng", temp.lng);
		intent.putExtra("time", temp.time);
		intent.putExtra("content", temp.msgContent);
		intent.putExtra("address", temp.address);
		// onActivityResult reloads the current type only when the detail screen returns RESULT_OK.
		startActivityForResult(intent,0);
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK){
			initDatas(curMsgType);
		}
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration made by initReceiver in onCreate.
		unRegistReceiver();
	}
	/**
	 * 注册receiver
	 */
	private void initReceiver(){
		IntentFilter filter = new IntentFilter();
		filter.addAction("action_has_new_msg");
		ContextUtil.registerPrivateReceiver(this, receiver, filter);
	}
	/**
	 * 注销receiver
	 */
	private void unRegistReceiver(){
		unregisterReceiver(receiver);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		CommonHelper.closeProgress();
		// Closes the type picker so it is not left open when the screen returns.
		vMsgType.setVisibility(View.GONE);
	}
	/**
	 * 获取数据库中数据，并显示到列表
	 */
	private void initDatas(int msgType){
		if(mAck != null){
			datas.clear();
			Log.i(TAG, "initDatas MsgType="+msgType);
			List<MsgInfoDetail> tempList;
			if(msgType == 0){
				tempList = MsgDBOper.getInstance(this).queryAllMsg(mAck);
			}else{
				tempList = MsgDBOper.getInstance(this).queryMsgByType(mAck, String.valueOf(msgType));
			}
			if(tempList != null){
				for(MsgInfoDetail item:getGroupDatas(tempList)){
					datas.add(item);
				}
			}
			// Notifies even when the query returned null, leaving datas empty and the empty view
			// visible.
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * 按日期将消息加入分组里面
	 */
	private List<MsgInfoDetail> getGroupDatas(List<MsgInfoDetail> tempList){
		List<MsgInfoDetail> msgList = new ArrayList<MsgInfoDetail>();
		for(MsgInfoDetail item:tempList){
			// Sets date and locTime on the queried objects themselves; an unparsable time gives ""
			// for both.
			item.date = getDate(item.time);
			item.locTime = getTime(item.time);
			msgList.add(item);
		}
		// Row rules: flag 0 is a date header, flag 1 a message. lineFlag 0 marks the first message
		// of a multi-message day, 1 a middle one, 2 the last, and 3 a day's only message. Only
		// neighbours are compared, so a day that reappears after another day gets a second header.
		// Example with dates A, A, B: header A, message (0), message (2), header B, message (3).
		List<MsgInfoDetail> groupedList = new ArrayList<MsgInfoDetail>();
		int length = msgList.size();
		// A single message needs its own branch because the loop below reads msgList.get(i + 1) at i
		// == 0. An empty list falls through to the loop, which does nothing and returns an empty
		// list.
		if(length == 1){
			MsgInfoDetail info = msgList.get(0);
			MsgInfoDetail date = new MsgInfoDetail();
			date.flag = 0;
			date.date = info.date;
			groupedList.add(date);
			info.flag = 1;
			info.lineFlag = 3;
			groupedList.add(info);
		}else{
			for(int i = 0; i < length;i ++){
				if(i == 0){
					MsgInfoDetail curInfo = msgList.get(i);
					MsgInfoDetail nextInfo = msgList.get(i + 1);
					MsgInfoDetail date = new MsgInfoDetail();
					date.flag = 0;
					date.date = curInfo.date;
					groupedList.add(date);
					curInfo.flag = 1;
					if(curInfo.date.equals(nextInfo.date)){
						curInfo.lineFlag = 0;
					}else{
						curInfo.lineFlag = 3;
					}
					groupedList.add(curInfo);
				}else if(i + 1 < length){
					MsgInfoDetail lastInfo = msgList.get(i - 1);
					MsgInfoDetail curInfo = msgList.get(i);
					MsgInfoDetail nextInfo = msgList.get(i + 1);
					if(lastInfo.date.equals(curInfo.date)){
						curInfo.flag = 1;
						if(curInfo.date.equals(nextInfo.date)){
							curInfo.lineFlag = 1;
						}else{
							curInfo.lineFlag = 2;
						}
						groupedList.add(curInfo);
					}else{
						MsgInfoDetail date = new MsgInfoDetail();
						date.flag = 0;
						date.date = curInfo.date;
						groupedList.add(date);
						curInfo.flag = 1;
						if(curInfo.date.equals(nextInfo.date)){
							curInfo.lineFlag = 0;
						}else{
							curInfo.lineFlag = 3;
						}
						groupedList.add(curInfo);
					}
				} else {
					MsgInfoDetail lastInfo = msgList.get(i - 1);
					MsgInfoDetail curInfo = msgList.get(i);
					if(lastInfo.date.equals(curInfo.date)){
						curInfo.flag = 1;
						curInfo.lineFlag = 2;
						groupedList.add(curInfo);
					}else{
						MsgInfoDetail date = new MsgInfoDetail();
						date.flag = 0;
						date.date = curInfo.date;
						groupedList.add(date);
						curInfo.flag = 1;
						curInfo.lineFlag = 3;
						groupedList.add(curInfo);
					}
				}
			}
		}
		return groupedList;
	}
	
	private String getTime(String time){
		String timeStr = "";
		try {
			// A null or malformed time is caught here and yields "", so all such messages share
			// one "" date group.
			Date date = simpleDateFormat.parse(time); 
			timeStr = timeFormat.format(date);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return timeStr;
	}
	
	
	private String getDate(String time){
		String dateStr = "";
		try {
			Date date = simpleDateFormat.parse(time); 
			dateStr = dateFormat.format(date);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dateStr;
	}
	
	/**
	 * 取消通知栏
	 */
	private void hideNotification(){
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears the status-bar notification posted under id 2.
		manager.cancel(2);
	}
	
	class MsgReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Any other action that reaches the receiver is ignored.
			if("action_has_new_msg".equals(action)){
				hideNotification();
				// Logs true when no user is set, in which case no fetch is made.
				Log.d(TAG, "MsgReceiver--------ack = "+String.valueOf(mAck == null));
				if(mAck != null){
					qryDeviceAlertUserList(mAck);
				}
			}
		}
	}
	
	/**
	 * Created with the activity instance, so it already exists when onCreate registers it.
	 */
	private MsgReceiver receiver = new MsgReceiver();
	
	private void initTitleBar(){
		TextView title = (TextView)findViewById(R.id.title_tv);
		title.setText(R.string.msg_center);
		//右侧按钮
		rightBtn = (Button) fView(R.id.right_btn);
		rightBtn.setBackgroundResource(R.drawable.icon_msg_type_select);
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The right title button toggles the picker; tapping the picker's backdrop or
				// choosing a type closes it.
				if(vMsgType.getVisibility() == View.GONE){
					vMsgType.setVisibility(View.VISIBLE);
				}else{
					vMsgType.setVisibility(View.GONE);
				}
			}
		});
		//返回
		findViewById(R.id.left_back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				MsgsActivity.this.finish();
			}
		});
		
	}
	
	AdapterView.OnItemClickListener typeItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Keeps the chosen type so later refreshes from the network, receiver or detail screen
			// reuse the same filter.
			curMsgType = typeIds.get(position);
			initDatas(curMsgType);
			vMsgType.setVisibility(View.GONE);
		}
	};
}
