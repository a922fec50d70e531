/*
 * Shows the timed reminders for the device and user in mAck. They are fetched from the server into
 * mList, which the adapter displays in a swipe list. Only an admin, as read from preferences on
 * create, can delete a row, flip its on/off switch or open it for editing. The add button is shown
 * only to an admin while the list holds fewer than MAX_SIZE entries. Adding and editing go through
 * EditRemindSetActivity, and a RESULT_OK return reloads the list. A switch change is written to
 * the bean before the update request and flipped back if the server does not accept it.
 */
package com.quarirex.crutch.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quarirex.crutch.BaseActivity;
import com.quarirex.crutch.R;
import com.quarirex.crutch.adapter.CommonAdapter;
import com.quarirex.crutch.adapter.ViewHolder;
import com.quarirex.crutch.entity.RemindSetBean;
import com.quarirex.crutch.networkmanager.HttpResultParser;
import com.quarirex.crutch.networkmanager.NetResult;
import com.quarirex.crutch.networkmanager.NetWorkManager;
import com.quarirex.crutch.utils.CommonHelper;
import com.quarirex.crutch.utils.DensityUtil;
import com.quarirex.crutch.utils.SPUtils;
import com.quarirex.crutch.utils.ToastUtils;
import com.quarirex.crutch.view.swipelistview.SwipeListView;
import com.torteren.datacenter.aidl.HttpParam;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: 定时提醒 
 *
 */
public class RemindSetActivity extends BaseActivity {
	
	/**
	 * Values of a reminder's openFlag and of the "isopen" request field: "1" means on and "2"
	 * means off.
	 */
	private static final String FLAG_CLOSE = "2";
	private static final String FLAG_OPEN = "1";
	/**
	 * With a value of 1, at most one reminder can be added; the add button and its click both
	 * check this limit.
	 */
	private static final int MAX_SIZE = 1;
	
	/**
	 * Read from the "isAdmin" preference, with false as the default; it gates every edit action in
	 * the list.
	 */
	private boolean isAdmin = false;
	private SwipeListView mSwipeListView;
	private Button btnAddItem;
	private CommonAdapter<RemindSetBean> mAdapter;
	private List<RemindSetBean> mList = new ArrayList<RemindSetBean>();
	/**
	 * Day names indexed by position 0 to 6 in the alertdate mask, so getWeekName needs at least
	 * seven entries.
	 */
	private String[] weekOfDays;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_remind_set);
		
		initTitleBar();
		isAdmin = SPUtils.getBooleanValue(this, "isAdmin", false);
		weekOfDays = getResources().getStringArray(R.array.week_array);
		initView();
	}
	
	private void initView() {
		btnAddItem = (Button) fView(R.id.right_btn);
		btnAddItem.setBackgroundResource(R.drawable.ic_right_add);
		btnAddItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The click re-checks the limit, so the add button does nothing once a reminder
				// exists, even if it is still visible.
				if(mList.size() < MAX_SIZE) {
					jumpToEditRemindSet(null);
				}
			}
		});
		
		TextView tvNoData = (TextView) fView(R.id.no_data_tv);
		mSwipeListView = (SwipeListView) findViewById(R.id.id_swipelistview);
		// Example: a screen 1080 px wide at density 3 gives 1080 − 270 = 810 px.
		int px = DensityUtil.getScreenWidth(this) - DensityUtil.dip2px(this, 90);
		mSwipeListView.setOffsetLeft(px);
		// The no-data text is shown while mList is empty.
		mSwipeListView.setEmptyView(tvNoData);
		initAdapter();
		mSwipeListView.setAdapter(mAdapter);
		getDatas();
	}
	
	private void initAdapter() {
		mAdapter = new CommonAdapter<RemindSetBean>(this,mList, R.layout.item_remind_set) {
			@Override
			public void convert(ViewHolder holder, final RemindSetBean item) {
				holder.setTextView(R.id.time_tv, item.alerttime);
				holder.setTextView(R.id.week_tv, getWeekName(item.alertdate));
				holder.setTextView(R.id.hint_tv, item.remark);
				holder.setImageView(R.id.switch_iv, FLAG_OPEN.equals(item.openFlag) ? R.drawable.ic_stealth_time_open : R.drawable.ic_stealth_time_close);
				holder.getButton(R.id.del_btn).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(isAdmin) {
							delRemind(item);
						} else {
							ToastUtils.showLong(RemindSetActivity.this, R.string.non_admin_cannot_edit);
						}
						// The swiped row is closed whether or not the delete was allowed.
						mSwipeListView.closeOpenedItems();
					}
				});
				holder.getImageView(R.id.switch_iv).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(isAdmin) {
							// 打开
							if(FLAG_OPEN.equals(item.openFlag)) {
								item.openFlag = FLAG_CLOSE;
								updateRemind(item);
							} else {
								item.openFlag = FLAG_OPEN;
								updateRemind(item);
							}
						} else {
							ToastUtils.showLong(RemindSetActivity.this, R.string.non_admin_cannot_edit);
						}
					}
				});
				
				holder.getView(R.id.item_layout).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A click from a non-admin does nothing and shows no message.
						if(isAdmin) {
							jumpToEditRemindSet(item);
						}
					}
				});
			}
		};
	}
	
	private void getDatas() {
		CommonHelper.showProgress(this, getString(R.string.isLoading));
		NetWorkManager.getInstance().queryRemind(mAck.sn, mAck.userId, new NetResult() {
			@Override
			public void onResult(int callingId, int reNet, byte[] data) {
				CommonHelper.closeProgress();
				if(data != null) {
					try {
						JSONObject jo = new JSONObject(new String(data));
						String retCode = jo.getString("retCode");
						String message = jo.getString("message");
						// On success, the contents of the same list object that was given to the
						// adapter are replaced, instead of assigning a new list.
						if ("0".equals(retCode)) {
							mList.clear();
							List<RemindSetBean> tempList = HttpResultParser
									.parseRemindSet(jo.optString("data"));
							for (RemindSetBean bean : tempList) {
								mList.add(bean);
							}
						} else {
							if(TextUtils.isEmpty(message)) {
								ToastUtils.showLong(RemindSetActivity.this, R.string.data_request_fail);
							} else {
								ToastUtils.showLong(RemindSetActivity.this, message);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						ToastUtils.showLong(RemindSetActivity.this, R.string.data_request_fail);
					}
				}
				
				// This runs after every reply, including null data and errors. For example, with
				// one reminder, 1 < 1 is false, so the add button is hidden.
				if(mList.size() < MAX_SIZE && isAdmin) {
					btnAddItem.setVisibility(View.VISIBLE);
				} else {
					btnAddItem.setVisibility(View.GONE);
				}
				
				mAdapter.notifyDataSetChanged();
			}
		});
	}
	
	private void delRemind(final RemindSetBean bean) {
		// No progress dialog is shown, and a null reply shows no message.
		NetWorkManager.getInstance().deleteRemind(mAck.userId, mAck.sn, bean.id, new NetResult() {
			@Override
			public void onResult(int callingId, int reNet, byte[] data) {
				try {
					if(data != null) {
						JSONObject jo = new JSONObject(new String(data));
						String retCode = jo.getString("retCode");
						// optString means a missing message falls back to the resource strings
						// below; a missing retCode throws and is reported as delete_fail.
						String message = jo.optString("message");
						if ("0".equals(retCode)) {
							if(TextUtils.isEmpty(message)) {
								ToastUtils.showLong(RemindSetActivity.this, R.string.deleted_success);
							} else {
								ToastUtils.showLong(RemindSetActivity.this, message);
							}
							// The row is dropped locally after the server confirms, without
							// fetching the list again.
							mList.remove(bean);
							if(mList.size() < MAX_SIZE && isAdmin) {
								btnAddItem.setVisibility(View.VISIBLE);
							} else {
								btnAddItem.setVisibility(View.GONE);
							}
							mAdapter.notifyDataSetChanged();
						} else {
							if(TextUtils.isEmpty(message)) {
								ToastUtils.showLong(RemindSetActivity.this, R.string.delete_fail);
							} else {
								ToastUtils.showLong(RemindSetActivity.this, message);
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					ToastUtils.showLong(RemindSetActivity.this, R.string.delete_fail);
				}
			}
		});
	}
	
	private void updateRemind(final RemindSetBean bean) {
		CommonHelper.showProgress(this, R.string.submitting_data);
		// Every field of the bean is sent back along with the new isopen value, so the server
		// receives the whole reminder.
		List<HttpParam> params = new ArrayList<HttpParam>();
		params.add(new HttpParam("id",bean.id));
		params.add(new HttpParam("sn",mAck.sn));
		params.add(new HttpParam("userid", String.valueOf(mAck.userId)));
		params.add(new HttpParam("alerttime",bean.alerttime));
		params.add(new HttpParam("alertdate",bean.alertdate));
		params.add(new HttpParam("remark",bean.remark));
		params.add(new HttpParam("isopen",bean.openFlag));
		NetWorkManager.getInstance().updateRemind(params, new NetResult() {
			@Override
			public void onResult(int callingId, int reNet, byte[] data) {
				CommonHelper.closeProgress();
				if(data != null) {
					try {
						JSONObject jo = new JSONObject(new String(data));
						String retCode = jo.getString("retCode");
						String msg = jo.getString("message");
						if("0".equals(retCode)) {
							if(TextUtils.isEmpty(msg)) {
								ToastUtils.showLong(RemindSetActivity.this, R.string.save_success);
							} else {
								ToastUtils.showLong(RemindSetActivity.this, msg);
							}
							mAdapter.notifyDataSetChanged();
							// Returning here skips the revert below. Every other path (error code,
							// parse failure, null data) falls through to it.
							return;
						} else {
							if(TextUtils.isEmpty(msg)) {
								ToastUtils.showLong(RemindSetActivity.this, R.string.save_fail);
							} else {
								ToastUtils.showLong(RemindSetActivity.this, msg);
							}
						}
					} catch (JSONException e) {
						ToastUtils.showLong(RemindSetActivity.this, R.string.save_fail);
						e.printStackTrace();
					}
				} else {
					ToastUtils.showLong(RemindSetActivity.this, R.string.save_fail);
				}
				// Not accepted: the switch goes back to what the server still has.
				bean.openFlag = FLAG_OPEN.equals(bean.openFlag) ? FLAG_CLOSE : FLAG_OPEN;
			}
		});
	}
	
	private void jumpToEditRemindSet(RemindSetBean bean){
		Intent intent = new Intent(this, EditRemindSetActivity.class);
		// A null bean opens the editor for a new reminder. onActivityResult checks only the result
		// code, not request code 1.
		intent.putExtra("bean", bean);
		startActivityForResult(intent, 1);
	}
	
	/**
	 * Each of the seven characters stands for one day, and '0' includes that day. For example,
	 * "0000011" gives the first five names, "1111100" the last two, and "0101111" gives
	 * weekOfDays[0] and weekOfDays[2]. Null is safe here because each equals call is made on a
	 * constant, so null reaches the week == null test and returns "never".
	 */
	public String getWeekName(String week){
		String weekdays = "";
		if("0000000".equals(week) ){
			weekdays = getString(R.string.everyday);
		}else if("0000011".equals(week)){
			weekdays = weekOfDays[0]+","+weekOfDays[1]+","+weekOfDays[2]+","
					+weekOfDays[3]+","+weekOfDays[4];
		}else if("1111100".equals(week)){
			weekdays = weekOfDays[5]+","+weekOfDays[6];
		}else if("1111111".equals(week) || "".equals(week) || week == null){
			weekdays = getString(R.string.never);
		}else{
			StringBuilder sb = new StringBuilder();
			if(week.charAt(0) == '0'){
				sb.append(weekOfDays[0]);
				sb.append(",");
			}
			if(week.charAt(1) == '0'){
			    sb.append(weekOfDays[1]);
			    sb.append(",");
			}
			if(week.charAt(2) == '0'){
				sb.append(weekOfDays[2]);
				sb.append(",");
			}
			if(week.charAt(3) == '0'){
				sb.append(weekOfDays[3]);
				sb.append(",");
			}
			if(week.charAt(4) == '0'){
				sb.append(weekOfDays[4]);
				sb.append(",");
			}
			if(week.charAt(5) == '0'){
				sb.append(weekOfDays[5]);
				sb.append(",");
			}
			if(week.charAt(6) == '0'){
				sb.append(weekOfDays[6]);
				sb.append(",");
			}
			// Drops the comma added after the last included day.
			weekdays = sb.substring(0, sb.length()-1);
		}
		return weekdays;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reloads from the server only when the editor reports RESULT_OK; a cancelled edit leaves
		// the list as it is.
		if(resultCode == RESULT_OK) {
			getDatas();
		}
	}
	
	@Override
	protected void onDestroy() {
		CommonHelper.closeProgress();
		super.onDestroy();
	}
	
	private void initTitleBar() {
		((TextView)findViewById(R.id.title_tv)).setText(R.string.remind_set);
		this.findViewById(R.id.left_back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}
}
