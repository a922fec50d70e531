/*
 * Lists a device's do-not-disturb time rules in a swipe list and lets an administrator add, edit,
 * delete or switch them. onCreate reads the admin flag from shared preferences and the week-day
 * names before building the views, because the adapter and its click handlers read both. initData
 * fetches the rules for mAck.sn and replaces the contents of mList, the list the adapter draws
 * from. Delete and switch each send one request, then update mList or the clicked item in place.
 * Adding and editing open EditStealthTimeActivity for a result, and any RESULT_OK reloads the
 * whole list.
 */
package com.quarirex.crutch.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.quarirex.crutch.BaseActivity;
import com.quarirex.crutch.R;
import com.quarirex.crutch.adapter.CommonAdapter;
import com.quarirex.crutch.adapter.ViewHolder;
import com.quarirex.crutch.entity.StealthTimeBean;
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
 * @ClassName: StealthTimeSetActivity
 * @Description: 设置勿扰时间页面
 */
public class StealthTimeSetActivity extends BaseActivity implements OnClickListener {

	/**
	 * Open-flag values of a rule. Any value other than FLAG_OPEN draws the closed icon, and
	 * tapping such a rule sets it to FLAG_OPEN.
	 */
	private static final String FLAG_OPEN = "1";
	private static final String FLAG_CLOSE = "2";
	private SwipeListView mSwipeListView;
	private CommonAdapter<StealthTimeBean> mAdapter;
	/**
	 * Read once in onCreate. It decides which controls initView shows and whether each click
	 * handler acts or only shows a toast.
	 */
	private boolean isAdmin = false;// false:非管理员;true：管理员
	/**
	 * Handed to the adapter, so it is only changed in place (clear, addAll, remove), each time
	 * followed by notifyDataSetChanged.
	 */
	private List<StealthTimeBean> mList = new ArrayList<StealthTimeBean>();
	/**
	 * getWeekName reads indexes 0 to 6, so the week_array resource must hold at least seven names.
	 */
	private String[] weekOfDays;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stealth_time_set);
		initTitleBar();
		// Must run before initView, because the visibility choices there and every click handler
		// read isAdmin.
		isAdmin = SPUtils.getBooleanValue(this, "isAdmin", false);
		weekOfDays = getResources().getStringArray(R.array.week_array);
		initView();
		initData();
	}

	/**
	 * @Title: initView
	 * @Description: TODO(初始化控件)
	 * @return void
	 */
	private void initView() {
		Button btnAddItem = (Button) fView(R.id.right_btn);
		btnAddItem.setBackgroundResource(R.drawable.ic_right_add);
		btnAddItem.setOnClickListener(this);
		TextView tvNoData = (TextView) fView(R.id.no_data_tv);
		mSwipeListView = (SwipeListView) findViewById(R.id.id_swipelistview);

		// Screen width minus 90dp, in pixels. For example, a 1080 px wide screen at density 3
		// gives 1080 - 270 = 810.
		int offsetLeft = DensityUtil.getScreenWidth(this) - DensityUtil.dip2px(this, 90);
		mSwipeListView.setOffsetLeft(offsetLeft);
		// Only admins get the add button and only non-admins get the no-data view, so an admin
		// with no rules sees a blank list.
		if (isAdmin) {
			btnAddItem.setVisibility(View.VISIBLE);
		} else {
			mSwipeListView.setEmptyView(tvNoData);
		}
		initAdapter();
		mSwipeListView.setAdapter(mAdapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.right_btn:// 添加
			jumpToEditStealthTime(null);
			break;

		default:
			break;
		}
	}

	/**
	 * @Title: initAdapter
	 * @Description: TODO(初始化ListView的适配器)
	 * @return void
	 */
	private void initAdapter() {
		mAdapter = new CommonAdapter<StealthTimeBean>(this, mList, R.layout.item_stealth_time_set) {
			@Override
			public void convert(ViewHolder holder, final StealthTimeBean item) {
				// A rule shows as "begin-end", followed by its days as built by getWeekName.
				holder.setTextView(R.id.time_tv, item.getBegintime() + "-" + item.getEndtime());
				holder.setTextView(R.id.week_tv, getWeekName(item.getWeeks()));
				holder.setImageView(R.id.switch_iv,
						FLAG_OPEN.equals(item.getOpenflag()) ? R.drawable.ic_stealth_time_open
								: R.drawable.ic_stealth_time_close);
				holder.getButton(R.id.del_btn).setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (isAdmin) {
							delStealthTime(item);
						} else {
							ToastUtils.showLong(StealthTimeSetActivity.this, R.string.non_admin_cannot_edit);
						}
						// 释放打开的item
						mSwipeListView.closeOpenedItems();
					}
				});

				holder.getImageView(R.id.switch_iv).setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (isAdmin) {
							// The flag is flipped on the item before the request so that
							// cutStealthTime sends the new value, and that method flips it back if
							// the server does not accept it. The icon is not redrawn until a
							// success calls notifyDataSetChanged.
							if (FLAG_OPEN.equals(item.getOpenflag())) {
								item.setOpenflag(FLAG_CLOSE);
								cutStealthTime(item);
							} else {
								item.setOpenflag(FLAG_OPEN);
								cutStealthTime(item);
							}
						} else {
							ToastUtils.showLong(StealthTimeSetActivity.this, R.string.non_admin_cannot_edit);
						}
					}
				});

				holder.getView(R.id.item_layout).setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// A tap from a non-admin does nothing here and shows no toast.
						if (isAdmin) {
							jumpToEditStealthTime(item);
						}
					}
				});

			}
		};
	}

	/**
	 * @Title: delStealthTime
	 * @Description: TODO(删除一个勿扰规则)
	 * @param @param item 勿扰规则实体
	 * @return void
	 */
	private void delStealthTime(final StealthTimeBean item) {
		CommonHelper.showProgress(this, "");
		// Only the rule id and the device sn are sent.
		NetWorkManager.getInstance().deleteStealthSet(item.getId(), mAck.sn, new NetResult() {

			@Override
			public void onResult(int callingId, int reNet, byte[] data) {
				CommonHelper.closeProgress();
				try {
					// A null response closes the progress and shows nothing.
					if (data != null) {
						JSONObject jo = new JSONObject(new String(data));
						// getString throws if retCode is missing, which lands in the catch and
						// shows delete_fail.
						String retCode = jo.getString("retCode");
						String message = jo.optString("message");
						if ("0".equals(retCode)) {// 网络请求成功
							if (TextUtils.isEmpty(message)) {
								ToastUtils.showLong(StealthTimeSetActivity.this, R.string.deleted_success);
							} else {
								ToastUtils.showLong(StealthTimeSetActivity.this, message);
							}
							// Removes the same bean this row was bound to and redraws, with no
							// reload from the server.
							mList.remove(item);
							mAdapter.notifyDataSetChanged();
						} else {
							if (TextUtils.isEmpty(message)) {
								ToastUtils.showLong(StealthTimeSetActivity.this, R.string.delete_fail);
							} else {
								ToastUtils.showLong(StealthTimeSetActivity.this, message);
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					ToastUtils.showLong(StealthTimeSetActivity.this, R.string.delete_fail);
				}
			}
		});

	}

	/**
	 * @Title: cutStealthTime
	 * @Description: TODO(修改勿扰开关状态)
	 * @param @param item
	 * @return void
	 */
	private void cutStealthTime(final StealthTimeBean item) {

		// The whole rule is sent again, and item already holds the flipped openflag.
		List<HttpParam> params = new ArrayList<HttpParam>();
		params.add(new HttpParam("userid", String.valueOf(mAck.userId)));
		params.add(new HttpParam("sn", mAck.sn));
		params.add(new HttpParam("openflag", item.getOpenflag()));
		params.add(new HttpParam("weeks", item.getWeeks()));
		params.add(new HttpParam("source", "1"));
		params.add(new HttpParam("begintime", item.getBegintime()));
		params.add(new HttpParam("endtime", item.getEndtime()));
		params.add(new HttpParam("id", item.getId()));
		CommonHelper.showProgress(this, getString(R.string.submitting_data));
		NetWorkManager.getInstance().updStealthSet(params, new NetResult() {

			@Override
			public void onResult(int callingId, int reNet, byte[] data) {
				CommonHelper.closeProgress();
				if (data != null) {
					try {
						JSONObject jo = new JSONObject(new String(data));
						if (jo != null) {
							String retCode = jo.getString("retCode");
							// Unlike the delete reply, message is required here. If it is missing,
							// the JSONException skips every toast and falls through to the revert
							// below, even when retCode is 0.
							String message = jo.getString("message");
							if ("0".equals(retCode)) {
								ToastUtils.showLong(StealthTimeSetActivity.this,
										getString(R.string.instruction_has_been_issued));
								// Redraws the switch with the new flag. Returning skips the revert
								// at the end.
								mAdapter.notifyDataSetChanged();
								return;
							} else if (!TextUtils.isEmpty(message)) {
								ToastUtils.showLong(StealthTimeSetActivity.this, message);
							} else {
								ToastUtils.showLong(StealthTimeSetActivity.this,
										getString(R.string.update_fail));
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					ToastUtils.showLong(StealthTimeSetActivity.this, getString(R.string.update_fail));
				}
				// Not accepted: the switch goes back to what the server still has.
				item.setOpenflag(FLAG_OPEN.equals(item.getOpenflag()) ? FLAG_CLOSE : FLAG_OPEN);
			}
		});

	}

	/**
	 * @Title: jumpToEditStealthTime
	 * @Description: TODO(跳转到编辑页面)
	 * @param @param bean 勿扰时间实体
	 * @return void
	 */
	private void jumpToEditStealthTime(StealthTimeBean bean) {
		// A null bean opens the editor for a new rule and an existing one opens it for editing.
		// The request code 1 is not checked in onActivityResult.
		Intent intent = new Intent(this, EditStealthTimeActivity.class);
		intent.putExtra("bean", bean);
		startActivityForResult(intent, 1);
	}

	/**
	 * Turns a seven-character week mask into day names, where '0' marks a selected day. Characters
	 * 1 to 6 map to weekOfDays[0] to [5] and character 0 maps to weekOfDays[6]. For example,
	 * "1010111" gives weekOfDays[0],weekOfDays[2]. All-'0' gives the everyday string, and all-'1',
	 * empty or null give the never string.
	 */
	public String getWeekName(String week) {
		String weekName;
		if ("0000000".equals(week)) {
			weekName = getString(R.string.everyday);
		} else if ("1000001".equals(week)) {
			// The general branch below would build the same names for "1000001", since characters
			// 1 to 5 select weekOfDays[0] to [4].
			weekName = new StringBuilder().append(weekOfDays[0]).append(",")
					.append(weekOfDays[1]).append(",").append(weekOfDays[2]).append(",").append(weekOfDays[3]).append(",")
					.append(weekOfDays[4]).toString();
		} else if ("0111110".equals(week)) {
			// For "0111110" the general branch would also give weekOfDays[5],weekOfDays[6].
			weekName = new StringBuilder().append(weekOfDays[5]).append(",").append(weekOfDays[6]).toString();
		} else if ("1111111".equals(week) || "".equals(week) || week == null) {
			weekName = getString(R.string.never);
		} else {
			// Any other mask needs at least seven characters and at least one '0' among the first
			// seven, otherwise charAt or the trailing substring throws.
			StringBuilder sbWeek = new StringBuilder();
			if (week.charAt(1) == '0') {
				sbWeek.append(weekOfDays[0]);
				sbWeek.append(",");
			}
			if (week.charAt(2) == '0') {
				sbWeek.append(weekOfDays[1]);
				sbWeek.append(",");
			}
			if (week.charAt(3) == '0') {
				sbWeek.append(weekOfDays[2]);
				sbWeek.append(",");
			}
			if (week.charAt(4) == '0') {
				sbWeek.append(weekOfDays[3]);
				sbWeek.append(",");
			}
			if (week.charAt(5) == '0') {
				sbWeek.append(weekOfDays[4]);
				sbWeek.append(",");
			}
			if (week.charAt(6) == '0') {
				sbWeek.append(weekOfDays[5]);
				sbWeek.append(",");
			}
			// Character 0 is checked last, so its day is listed after the other six.
			if (week.charAt(0) == '0') {
				sbWeek.append(weekOfDays[6]);
				sbWeek.append(",");
			}
			// Drops the comma left after the last name.
			weekName = sbWeek.substring(0, sbWeek.length() - 1);
		}
		return weekName;
	}

	/**
	 * @Title: initData
	 * @Description: TODO(初始化数据)
	 * @return void
	 */
	private void initData() {
		// Also called again from onActivityResult after an edit.
		CommonHelper.showProgress(this, getString(R.string.pulling_data));
		NetWorkManager.getInstance().queryStealthTime(mAck.sn, new NetResult() {

			@Override
			public void onResult(int callingId, int reNet, byte[] data) {
				CommonHelper.closeProgress();
				if (data != null) {
					try {
						JSONObject jo = new JSONObject(new String(data));
						if (jo != null) {
							String retCode = jo.getString("retCode");
							// message must be present even on success, otherwise the JSONException
							// leaves the list as it was.
							String message = jo.getString("message");
							if ("0".equals(retCode)) {
								List<StealthTimeBean> tempList = HttpResultParser.parseStealthTime(jo.getString("data"));
								// The server's rules replace those shown, an empty list too.
								mList.clear();
								if (tempList != null) {
									mList.addAll(tempList);
								}
								mAdapter.notifyDataSetChanged();
							} else if (!TextUtils.isEmpty(message)) {
								ToastUtils.showLong(StealthTimeSetActivity.this, message);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any request code counts. A result other than RESULT_OK leaves the list unchanged.
		if (resultCode == RESULT_OK) {
			initData();
		}
	}

	@Override
	protected void onDestroy() {
		// A request can still be pending when the activity goes away, so its progress indicator is
		// closed before teardown.
		CommonHelper.closeProgress();
		super.onDestroy();
	}

	/**
	 * @Title: initTitleBar
	 * @Description: TODO(初始化顶部TitleBar)
	 * @return void
	 */
	private void initTitleBar() {
		((TextView) findViewById(R.id.title_tv)).setText(R.string.undisturb_set);
		findViewById(R.id.left_back_btn).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}
}
