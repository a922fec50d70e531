/*
 * Edits a list of Linkman phone entries (alias, number, grade) for the device mAck.sn. It loads
 * the entries from the server with queryWhiteList, shows them in a SwipeListView through a
 * CommonAdapter, and sends the whole list back as JSON with updWhiteList. The isAdmin flag, read
 * from SPUtils, decides who may change anything: only admins get the confirm and add buttons and
 * can edit or delete rows. mList is the shared state. The dialog and delete code change it
 * directly and then notify the adapter, and after a load it is padded with blank entries to at
 * least MIN_SIZE rows. saveData sends whatever _id the load left.
 */
package com.quarirex.crutch.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quarirex.crutch.BaseActivity;
import com.quarirex.crutch.R;
import com.quarirex.crutch.adapter.CommonAdapter;
import com.quarirex.crutch.adapter.ViewHolder;
import com.quarirex.crutch.entity.Linkman;
import com.quarirex.crutch.networkmanager.HttpResultParser;
import com.quarirex.crutch.networkmanager.NetResult;
import com.quarirex.crutch.networkmanager.NetWorkManager;
import com.quarirex.crutch.utils.CommonHelper;
import com.quarirex.crutch.utils.DensityUtil;
import com.quarirex.crutch.utils.SPUtils;
import com.quarirex.crutch.utils.ToastUtils;
import com.quarirex.crutch.view.swipelistview.SwipeListView;
import com.google.gson.Gson;
import com.torteren.datacenter.aidl.HttpParam;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WhiteListActivity extends BaseActivity implements View.OnClickListener {

	private Button btnConfirm, btnAddItem;
	private SwipeListView mSwipeListView;
	private List<Linkman> mList = new ArrayList<>();
	private CommonAdapter<Linkman> mAdapter;
	/**
	 * Read once in onCreate. The button visibility and every row click handler check it.
	 */
	private boolean isAdmin = false;
	/**
	 * The record id taken from the first element of the server's data array and sent back as "id"
	 * when saving.
	 */
	private String _id = "";

	/**
	 * The least number of rows shown after a load; missing rows are filled with blank entries.
	 */
	private static final int MIN_SIZE = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_white_list);
		initTitleBar();

		// This must be read before initView, which sets the button visibility from it.
		isAdmin = SPUtils.getBooleanValue(this, "isAdmin", false);

		initView();
		initData();
	}

	private void initView() {
		btnConfirm = (Button) fView(R.id.confirm_btn);
		if (isAdmin)
			btnConfirm.setVisibility(View.VISIBLE);
		else
			btnConfirm.setVisibility(View.GONE);
		btnConfirm.setOnClickListener(this);

		btnAddItem = (Button) fView(R.id.right_btn);
		btnAddItem.setBackgroundResource(R.drawable.ic_right_add);
		btnAddItem.setOnClickListener(this);
		// The add button is only ever made visible here, so non-admins keep the layout's own
		// visibility.
		if (isAdmin)
			btnAddItem.setVisibility(View.VISIBLE);

		mSwipeListView = (SwipeListView) findViewById(R.id.id_swipelistview);
		// The left offset is the screen width less 90 dp in pixels, so it grows with the screen
		// while 90 dp is left over.
		int offset = DensityUtil.getScreenWidth(this) - DensityUtil.dip2px(this, 90);
		mSwipeListView.setOffsetLeft(offset);
		initAdapter();
		mSwipeListView.setAdapter(mAdapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.confirm_btn:
			saveData();
			break;
		case R.id.right_btn:
			showEditLinkman(null);
			break;
		}
	}

	private void initAdapter() {
		// The adapter shares the mList reference, so every change to mList followed by
		// notifyDataSetChanged refreshes the rows.
		mAdapter = new CommonAdapter<Linkman>(this, mList, R.layout.item_linkman) {
			@Override
			public void convert(final ViewHolder holder, final Linkman item) {

				holder.setTextView(R.id.name_tv, item.alias);
				holder.setTextView(R.id.phone_tv, item.number);
				Button btnDel = holder.getButton(R.id.del_btn);
				btnDel.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Only admins can delete, but open swiped rows are closed in both cases.
						if (isAdmin) {
							delLinkman(item);
							mSwipeListView.closeOpenedItems();
						} else {
							ToastUtils.showLong(WhiteListActivity.this, R.string.non_admin_cannot_edit);
						}
						mSwipeListView.closeOpenedItems();
					}
				});
				holder.getTextView(R.id.name_tv).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (isAdmin) {
							showEditLinkman(item);
						}
					}
				});
				holder.getTextView(R.id.phone_tv).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (isAdmin) {
							showEditLinkman(item);
						}
					}
				});
			}
		};
	}

	/**
	 * 删除
	 */
	private void delLinkman(Linkman item) {
		mList.remove(item);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * 添加或编辑
	 */
	private void showEditLinkman(final Linkman bean) {
		// Serves both adding (bean is null) and editing. The fields are prefilled only when
		// editing, and on confirm the existing object is changed in place or a new one is
		// appended.
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_edit_linkman, null);
		final EditText etName = (EditText) view.findViewById(R.id.name_et);
		final EditText etPhone = (EditText) view.findViewById(R.id.phone_et);

		Button btnConfirm = (Button) view.findViewById(R.id.dialog_ok_btn);
		if (bean != null) {
			etName.setText(bean.alias);
			etPhone.setText(bean.number);
		}

		Button btnCancel = (Button) view.findViewById(R.id.dialog_cancel_btn);
		final AlertDialog dialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).setView(view).create();
		btnConfirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String name = etName.getText().toString();
				String phone = etPhone.getText().toString();

				// The checks run in this order: name, then phone, then duplicate. The first
				// failure shows a toast and leaves the dialog open.
				if (TextUtils.isEmpty(name)) {
					ToastUtils.showLong(WhiteListActivity.this, R.string.entry_name);
					return;
				}
				if (TextUtils.isEmpty(phone)) {
					ToastUtils.showLong(WhiteListActivity.this, R.string.entry_phone_num);
					return;
				}
				// an edited entry keeping its own number is not a duplicate
				boolean samePhone = bean != null && phone.equals(bean.number);
				if (!samePhone && checkRepeatPhoneNum(phone)) {
					ToastUtils.showLong(WhiteListActivity.this, R.string.exist_repeat_phone_num);
					return;
				}

				if (bean != null) {
					bean.alias = name;
					bean.number = phone;
				} else {
					Linkman newBean = new Linkman();
					newBean.alias = name;
					// Grades are one-based, as the padding gives them, so a new entry gets the
					// grade after the last row.
					newBean.grade = mList.size() + 1;
					newBean.number = phone;
					mList.add(newBean);
				}
				mAdapter.notifyDataSetChanged();
				dialog.dismiss();
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * 判断重复添加手机号
	 */
	private boolean checkRepeatPhoneNum(String phone) {
		// A linear scan with an exact string match over every row, the edited row included. For
		// example, "123" and "123 " do not count as a repeat.
		boolean isRepeat = false;
		for (Linkman item : mList) {
			if (phone.equals(item.number)) {
				isRepeat = true;
				break;
			}
		}
		return isRepeat;
	}

	/**
	 * 从服务端拉去数据
	 */
	private void initData() {
		// The progress dialog stays up until the callback closes it, whatever the outcome.
		CommonHelper.showProgress(this, getString(R.string.pulling_data));
		NetWorkManager.getInstance().queryWhiteList(mAck.sn, new NetResult() {

			@Override
			public void onResult(int callingId, int reNet, byte[] data) {
				CommonHelper.closeProgress();
				if (data != null) {
					try {
						JSONObject obj = new JSONObject(new String(data));
						if (obj != null) {
							String retCode = obj.getString("retCode");
							String message = obj.getString("message");
							// _id is read from the first data element before retCode is checked.
							// It is sent back unchanged in saveData. A missing or empty array
							// leaves it as it was.
							JSONArray array = obj.optJSONArray("data");
							if (array != null && array.length() > 0) {
								_id = array.getJSONObject(0).getString("id");
							}

							// On a "0" code, mList is replaced only when the parsed list is not
							// empty, so an empty server list leaves the current rows in place.
							if ("0".equals(retCode)) {
								// The parser receives the data array as its raw JSON string.
								List<Linkman> tempList = HttpResultParser.parseLinkMam(obj.optString("data"));
								if (tempList != null && tempList.size() > 0) {
									mList.clear();
									mList.addAll(tempList);
								}
							} else {
								ToastUtils.showLong(WhiteListActivity.this, message);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				// Padding runs even when data is null or parsing fails. For example, a size of 1
				// adds blank entries with grades 2, 3 and 4 to reach four rows; a size of 4 or
				// more adds none.
				int size = mList.size();
				if (size < MIN_SIZE) {
					for (int i = 0; i < MIN_SIZE - size; i++) {
						Linkman bean = new Linkman();
						bean.grade = i + 1 + size;
						mList.add(bean);
					}
				}

				mAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * 保存
	 */
	private void saveData() {
		List<HttpParam> params = new ArrayList<HttpParam>();
		params.add(new HttpParam("userid", String.valueOf(mAck.userId)));
		params.add(new HttpParam("sn", mAck.sn));
		params.add(new HttpParam("remark", ""));
		params.add(new HttpParam("id", _id));

		// Gson serializes every entry in mList, including blank padded ones with their grades.
		String phone = new Gson().toJson(mList);
		params.add(new HttpParam("phone", phone));

		CommonHelper.showProgress(this, getString(R.string.submitting_data));
		NetWorkManager.getInstance().updWhiteList(params, new NetResult() {

			@Override
			public void onResult(int callingId, int reNet, byte[] data) {
				CommonHelper.closeProgress();
				if (data != null) {
					try {
						JSONObject jo = new JSONObject(new String(data));
						if (jo != null) {
							String retCode = jo.getString("retCode");
							String message = jo.getString("message");
							// Only a "0" code shows the success toast and closes the screen. Any
							// other code shows the server message, or the generic failure text
							// when the message is empty.
							if ("0".equals(retCode)) {
								ToastUtils.showLong(WhiteListActivity.this, R.string.instruction_has_been_issued);
								finish();
							} else {
								if (!TextUtils.isEmpty(message)) {
									ToastUtils.showLong(WhiteListActivity.this, message);
								} else {
									ToastUtils.showLong(WhiteListActivity.this, R.string.save_fail);
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						ToastUtils.showLong(WhiteListActivity.this, R.string.save_fail);
					}
				} else {
					ToastUtils.showLong(WhiteListActivity.this, R.string.save_fail);
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Closing here keeps the progress dialog from outliving the activity if it is destroyed
		// while a request is still pending.
		CommonHelper.closeProgress();
		super.onDestroy();
	}

	private void initTitleBar() {
		((TextView) findViewById(R.id.title_tv)).setText(R.string.fm_mobile_num);

		findViewById(R.id.left_back_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

}
