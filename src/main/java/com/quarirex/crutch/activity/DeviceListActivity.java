/*
 * Lists the signed-in user's bound devices in a swipe list with two tabs: devices where the user's
 * role is 0, shown as admin, and all other devices. initData fetches the devices, stores them in
 * CurDeviceInfo, splits them into manageList and attentionList, and copies the checked tab's list
 * into list, which the adapter renders; onCheckedChanged refills list from the other tab. Each row
 * can make its device the current one, open its details, or unbind it. When the server answers an
 * unbind with retCode 4022, the code loads the device's guardians, lets the user pick one in a
 * dialog, transfers admin to that guardian, then unbinds again with role 1. The current device's
 * sn is kept in mAck.sn and CurDeviceInfo and announced by broadcasts.
 */
package com.quarirex.crutch.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.quarirex.crutch.BaseActivity;
import com.quarirex.crutch.R;
import com.quarirex.crutch.adapter.CommonAdapter;
import com.quarirex.crutch.adapter.ViewHolder;
import com.quarirex.crutch.bitmapmanager.BitmapCacheManager;
import com.quarirex.crutch.database.MsgDBOper;
import com.quarirex.crutch.entity.CurDeviceInfo;
import com.quarirex.crutch.entity.DeviceInfoBean;
import com.quarirex.crutch.entity.GuardianInfo;
import com.quarirex.crutch.networkmanager.HttpResultParser;
import com.quarirex.crutch.networkmanager.NetResult;
import com.quarirex.crutch.networkmanager.NetWorkManager;
import com.quarirex.crutch.utils.CommonHelper;
import com.quarirex.crutch.utils.DensityUtil;
import com.quarirex.crutch.utils.SPUtils;
import com.quarirex.crutch.utils.ToastUtils;
import com.quarirex.crutch.view.swipelistview.SwipeListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceListActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {
	/**
	 * Values for the restore argument of unBindDevice; showUnBindDialog sends RESET_DEVICE only
	 * for an admin whose checkbox is ticked.
	 */
	private static final String RESET_DEVICE = "1";
	private static final String UNRESET_DEVICE = "2";
	private Context context = this;
	private Button btnAddDevice;
	private RadioGroup mRadioGroup;
	private SwipeListView mSwipeListView;
	private TextView tvNoData;
	private CommonAdapter<DeviceInfoBean> adapter;
	/**
	 * deviceList keeps every device from the last load in server order, list backs the adapter and
	 * holds a copy of the shown tab, and manageList and attentionList split deviceList by role.
	 */
	private List<DeviceInfoBean> deviceList = new ArrayList<DeviceInfoBean>();
	private List<DeviceInfoBean> list = new ArrayList<DeviceInfoBean>();
	private List<DeviceInfoBean> manageList = new ArrayList<DeviceInfoBean>();
	private List<DeviceInfoBean> attentionList = new ArrayList<DeviceInfoBean>();
	private List<GuardianInfo> guardianList = new ArrayList<GuardianInfo>();

	/**
	 * Set while a device list request is in flight, so the onResume that runs right after onCreate
	 * does not start a second load.
	 */
	private boolean isLoading = false;
	/**
	 * mCurPage is only ever set to 1, so each request asks for the first page of up to mPageSize
	 * devices.
	 */
	private int mCurPage = 1;
	private int mPageSize = 50;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_list);
		initTitleBar();
		mRadioGroup = (RadioGroup) fView(R.id.radio_group);
		mRadioGroup.setOnCheckedChangeListener(this);
		mSwipeListView = (SwipeListView) fView(R.id.id_swipelistview);
		// Uses the screen width minus 90dp as the swipe offset; for example, a 1080px screen at
		// density 3 gives 1080 - 270 = 810px.
		int px = DensityUtil.getScreenWidth(context) - DensityUtil.dip2px(context, 90);
		mSwipeListView.setOffsetLeft(px);
		tvNoData = (TextView) fView(R.id.id_nodata);
		mSwipeListView.setEmptyView(tvNoData);
		btnAddDevice = (Button) fView(R.id.add_device_btn);
		btnAddDevice.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(context, BindDeviceActivity.class));
			}
		});

		// The adapter must exist before initData runs, because the load callback calls
		// notifyDataSetChanged on it.
		setAdapter();
		initData(mCurPage);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads each time the screen returns to the front, for example after BindDeviceActivity
		// closes, unless a load is already running.
		if (!isLoading)
			initData(mCurPage);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Refills the same list object the adapter was built around instead of swapping in a new
		// list, so notifyDataSetChanged shows the new tab.
		switch (checkedId) {
			case R.id.manage_rb:
				list.clear();
				list.addAll(manageList);
				adapter.notifyDataSetChanged();
				break;
			case R.id.attention_rb:
				list.clear();
				list.addAll(attentionList);
				adapter.notifyDataSetChanged();
				break;
		}
	}

	private void setAdapter() {
		// Binds one row; a role of 0 on the bean makes the row an admin row and decides which
		// restore options its unbind dialog may send.
		adapter = new CommonAdapter<DeviceInfoBean>(context, list, R.layout.item_device_list) {
			@Override
			public void convert(final ViewHolder holder, final DeviceInfoBean item) {
				boolean isAdmin;
				if (item.getRole() == 0) {
					isAdmin = true;
				} else {
					isAdmin = false;
				}
				Log.i(TAG, "sex:" + item.getSex());
				// The row's view may be bound to another device before its picture arrives.
				holder.getImageView(R.id.head_icon_iv).setTag(item.getHeadIconPath());
				if (!TextUtils.isEmpty(item.getHeadIconPath())) {
					BitmapCacheManager.getInstance(context).loadImage(item.getHeadIconPath(), new BitmapCacheManager.RetrieveBitmapListener() {

						@Override
						public void onBitmapRetrieve(Bitmap bitmap, String imagePath) {
							if (!item.getHeadIconPath().equals(holder.getImageView(R.id.head_icon_iv).getTag())) {
								return;
							}
							if (bitmap != null) {
								holder.getImageView(R.id.head_icon_iv).setImageBitmap(bitmap);
							} else {
								if (1 == item.getSex()) {
									holder.getImageView(R.id.head_icon_iv).setImageResource(R.drawable.terminal);
								} else {
									holder.getImageView(R.id.head_icon_iv).setImageResource(R.drawable.terminal);
								}
							}
						}
					});
				} else {
					if (1 == item.getSex())
						holder.getImageView(R.id.head_icon_iv).setImageResource(R.drawable.terminal);
					else
						holder.getImageView(R.id.head_icon_iv).setImageResource(R.drawable.terminal);
				}
				holder.setTextView(R.id.relation_tv, item.getNickName());
				holder.setTextView(R.id.imei_tv, item.getPhoneNum());
				// When this admin row is also the current device, the isAdmin preference is set to
				// true here; transferAdmin is where it is set back to false.
				if (item.getRole() == 0) {
					if (item.getSn().equals(mAck.sn)) {
						SPUtils.setBooleanValue(context, "isAdmin", true);
					}
					holder.setTextView(R.id.role_tv, "(" + getString(R.string.admin) + ")");

				} else {
					holder.setTextView(R.id.role_tv, "(" + getString(R.string.guardian) + ")");
				}
				Log.i(TAG, "ack.sn" + mAck.sn);
				Log.i(TAG, "item.getSn()" + item.getSn());
				// The current device's row shows a badge with no text, and its click does nothing;
				// every other row shows the cut label, and tapping it calls cutDevice and closes
				// this screen.
				if (mAck.sn.equals(item.getSn())) {
					holder.getTextView(R.id.mark_tv).setBackgroundResource(R.drawable.ic_gurad_admin);
					holder.setTextView(R.id.mark_tv, null);
				} else {
					holder.getTextView(R.id.mark_tv).setText(R.string.cut);
					holder.getTextView(R.id.mark_tv).setBackgroundResource(R.drawable.btn_guard_unbind);
				}
				holder.getTextView(R.id.mark_tv).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!mAck.sn.equals(item.getSn())) {
							cutDevice(true, item);
						}
					}
				});

				// Copies isAdmin into a final local so the unbind click listener can capture it.
				final boolean finalIsAdmin = isAdmin;
				holder.getButton(R.id.item_unbind).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showUnBindDialog(item, finalIsAdmin);
						mSwipeListView.closeOpenedItems();
					}
				});
				// Opens details with request code 0; onActivityResult reloads the list only when
				// that screen returns RESULT_OK.
				holder.getView(R.id.item_layout).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context, DeviceDetailActivity.class);
						intent.putExtra("sn", item.getSn());
						intent.putExtra("role", item.getRole());
						startActivityForResult(intent, 0);
					}
				});
			}
		};
		mSwipeListView.setAdapter(adapter);
	}

	/**
	 * Asks the server to make item the current device. On retCode "0" it updates mAck.sn and
	 * CurDeviceInfo, sends both broadcasts, and finishes when toFinish is set. Other codes show
	 * the server message. Null data or bad JSON shows nothing.
	 */
	private void cutDevice(final boolean toFinish, final DeviceInfoBean item) {
		NetWorkManager.getInstance().changeDevice(item.getSn(), "0", mAck.userId, new NetResult() {
			@Override
			public void onResult(int callingId, int reNet, byte[] data) {
				if (data != null) {
					try {
						JSONObject jo = new JSONObject(new String(data));
						if (jo != null) {
							String retCode = jo.getString("retCode");
							String message = jo.getString("message");
							if ("0".equals(retCode)) {
								sendBroadcast(new Intent("action_device_repair_succ"));
								mAck.sn = item.getSn();
								CurDeviceInfo.getInstance().initData(item);
								sendBroadcast(new Intent("action_change_sn"));
								if (toFinish)
									finish();
							} else {
								ToastUtils.showLong(context, message);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

			}
		});
	}

	/**
	 * Builds the confirm dialog; the device is unbound only from its confirm button, and cancel
	 * just dismisses it.
	 */
	private void showUnBindDialog(final DeviceInfoBean item, final boolean isAdmin) {
		View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_unbind, null);
		TextView tvMessage = (TextView) dialogView.findViewById(R.id.dialog_title);
		final CheckBox cbox = (CheckBox) dialogView.findViewById(R.id.cbox);
		Button btnConfir = (Button) dialogView.findViewById(R.id.dialog_ok_btn);
		Button btnCancel = (Button) dialogView.findViewById(R.id.dialog_cancel_btn);
		tvMessage.setText(R.string.unbind_content);
		cbox.setVisibility(View.GONE);
		final AlertDialog dialog = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT).setView(dialogView).create();
		btnConfir.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isAdmin) {
					unBindDevice(item, cbox.isChecked() ? RESET_DEVICE : UNRESET_DEVICE);
				} else
					unBindDevice(item, UNRESET_DEVICE);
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

	private void unBindDevice(final DeviceInfoBean deviceInfo, String restore) {
		// The user id, role and restore flag are all sent as strings; the role sent is the bean's
		// current role, which transferAdmin changes to 1 before it calls this method.
		NetWorkManager.getInstance().unBindDevice(String.valueOf(mAck.userId), deviceInfo.getSn(), "1", String.valueOf(deviceInfo.getRole()), restore, new NetResult() {
			@Override
			public void onResult(int callingId, int reNet, byte[] data) {
				if (data != null) {
					try {
						JSONObject obj = new JSONObject(new String(data));
						if (obj != null) {
							String retCode = obj.getString("retCode");
							String msg = obj.getString("message");
							if ("0".equals(retCode)) {
								// On success, removes the device's local messages and drops the
								// bean from all four lists. List.remove(Object) matches by equals
								// and removes only the first match.
								MsgDBOper.getInstance(context).deleteBySn(mAck.userId, deviceInfo.getSn());
								mSwipeListView.closeOpenedItems();
								ToastUtils.showLong(context, getString(R.string.unbind_success));
								list.remove(deviceInfo);
								deviceList.remove(deviceInfo);
								manageList.remove(deviceInfo);
								attentionList.remove(deviceInfo);
								CurDeviceInfo.getInstance().delDevice(deviceInfo.getSn());
								// If the unbound device was current, the first remaining entry of
								// deviceList becomes current; for example, unbinding A from [A, B,
								// C] makes B current. With none left, the current device fields
								// are cleared and the screen closes.
								if (mAck.sn.equals(deviceInfo.getSn())) {
									sendBroadcast(new Intent("action_device_repair_succ"));
									if (deviceList.size() > 0) {
										CurDeviceInfo.getInstance().initData(deviceList.get(0));
										mAck.sn = CurDeviceInfo.getInstance().getSn();
									} else {
										mAck.sn = null;
										CurDeviceInfo.getInstance().setSn(null);
										CurDeviceInfo.getInstance().setHeadIconPath(null);
										CurDeviceInfo.getInstance().setNickName(null);
										finish();
									}
								}
								adapter.notifyDataSetChanged();
								sendBroadcast(new Intent("action_change_sn"));
							} else {
								ToastUtils.showLong(context, msg);
								// retCode 4022 starts the admin handover: guardian list, then
								// transfer dialog, then transferAdmin, which unbinds again.
								if ("4022".equals(retCode))
									initGuardianList(deviceInfo);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					// A null response is reported as a failed unbind; a JSON error only prints its
					// stack trace.
					ToastUtils.showLong(context, R.string.unbind_fail);
				}
			}
		});
	}

	private void initData(final int curPage) {
		// isLoading and the progress dialog are both cleared at the top of the callback, before
		// parsing, so a failed or bad response cannot leave later loads blocked.
		isLoading = true;
		CommonHelper.showProgress(this, getString(R.string.loading_device_list));
		NetWorkManager.getInstance().queryDeviceList(mAck.userId, curPage, mPageSize, new NetResult() {
					@Override
					public void onResult(int callingId, int reNet, byte[] data) {
						CommonHelper.closeProgress();
						isLoading = false;
						try {
							if (data != null) {
								JSONObject jo = new JSONObject(new String(data));
								if (jo != null) {
									String retCode = jo.getString("retCode");
									if ("0".equals(retCode)) {
										List<DeviceInfoBean> tempList = HttpResultParser.parseDeviceList(jo.getString("data"));
										// The parsed list goes to CurDeviceInfo before the local
										// lists are rebuilt, even when it is null or empty.
										CurDeviceInfo.getInstance().setDeviceList(tempList);
										// An empty or null result empties the lists and rows.
										deviceList.clear();
										list.clear();
										manageList.clear();
										attentionList.clear();
										if (tempList != null && tempList.size() > 0) {
											for (DeviceInfoBean bean : tempList) {
												if (bean.getRole() == 0) {
													manageList.add(bean);
												} else
													attentionList.add(bean);
											}
											deviceList.addAll(tempList);
											// The attention tab is filled whenever the manage
											// button is not the checked one, including when no
											// button is checked.
											if (mRadioGroup.getCheckedRadioButtonId() == R.id.manage_rb) {
												list.addAll(manageList);
												adapter.notifyDataSetChanged();
											} else {
												list.addAll(attentionList);
												adapter.notifyDataSetChanged();
											}
										} else {
											adapter.notifyDataSetChanged();
										}
									}
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
		);
	}

	/**
	 * Loads the first page of the device's guardians. The transfer dialog opens only when that
	 * list is non-empty; an empty list ends the handover silently, and a JSON error shows a
	 * failure toast.
	 */
	private void initGuardianList(final DeviceInfoBean deviceInfo) {
		CommonHelper.showProgress(this, getString(R.string.pulling_data));
		NetWorkManager.getInstance().loadGuardianList(deviceInfo.getSn(), 1, mPageSize, new NetResult() {
			@Override
			public void onResult(int callingId, int reNet, byte[] data) {
				CommonHelper.closeProgress();
				if (data != null) {
					try {
						JSONObject obj = new JSONObject(new String(data));
						if (obj != null) {
							String retCode = obj.getString("retCode");
							String message = obj.getString("message");
							if ("0".equals(retCode)) {
								List<GuardianInfo> mList = HttpResultParser.parseGuardian(obj.getString("data"));
								if (mList != null && mList.size() > 0) {
									guardianList.clear();
									guardianList.addAll(mList);
									showTransferAdminDialog(deviceInfo);
								}
							} else {
								ToastUtils.showLong(DeviceListActivity.this, message);
							}
						}
					} catch (JSONException e) {
						ToastUtils.showLong(DeviceListActivity.this, R.string.guardian_list_upload_fail);
					}
				}
			}
		});
	}

	private void showTransferAdminDialog(final DeviceInfoBean deviceInfo) {
		View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_transfer_admin, null);
		final RadioGroup radioGroup = (RadioGroup) dialogView.findViewById(R.id.guardian_rg);
		Button btnConfirm = (Button) dialogView.findViewById(R.id.dialog_ok_btn);
		Button btnCancel = (Button) dialogView.findViewById(R.id.dialog_cancel_btn);
		// Each radio button's id is the guardian's index in guardianList
		for (int i = 0; i < guardianList.size(); i++) {
			GuardianInfo info = guardianList.get(i);
			// Guardians whose role is the string "0" get no button, mirroring role 0 marking an
			// admin in the device rows.
			if ("0".equals(info.getRole()))
				continue;
			RadioButton radioButton = new RadioButton(context);
			radioButton.setButtonDrawable(R.drawable.check_btn_s);
			radioButton.setText(new StringBuilder(String.valueOf(info.getRelation())).append("(").append(info.getMobileno()).append(")").toString());
			radioButton.setTextColor(Color.rgb(0x00, 0x00, 0x00));
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(context, 40));
			radioButton.setLayoutParams(params);
			// Because the id is the index in guardianList, id 0 is valid here and
			// getCheckedRadioButtonId maps straight back to a guardian.
			radioButton.setId(i);
			radioGroup.addView(radioButton);
			// A divider follows every added button except the one for the list's last entry; for
			// example, with three guardians, dividers follow indexes 0 and 1.
			if (i < guardianList.size() - 1) {
				ImageView line = new ImageView(context);
				RadioGroup.LayoutParams pm = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, 1);
				line.setBackgroundColor(Color.rgb(0xA9, 0xA9, 0xA9));
				line.setLayoutParams(pm);
				radioGroup.addView(line);
			}
		}
		final AlertDialog dialog = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT).setView(dialogView).create();
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// getCheckedRadioButtonId returns -1 when nothing is picked, so the dialog just
				// closes without a transfer.
				int index = radioGroup.getCheckedRadioButtonId();
				if (index >= 0) {
					GuardianInfo info = guardianList.get(index);
					transferAdmin(deviceInfo, info);
				}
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
	 * Hands admin of the device to the chosen guardian. On success, setRole(1) must come before
	 * unBindDevice, which sends the bean's role, so the second unbind goes out with role 1 and
	 * UNRESET_DEVICE.
	 */
	private void transferAdmin(final DeviceInfoBean deviceInfo, GuardianInfo info) {
		CommonHelper.showProgress(this, getString(R.string.changeing_admin));
		NetWorkManager.getInstance().transferAdmin(deviceInfo.getSn(), info.getUserId(), mAck.userId, new NetResult() {
			@Override
			public void onResult(int callingId, int reNet, byte[] data) {
				CommonHelper.closeProgress();
				if (data != null) {
					try {
						JSONObject jo = new JSONObject(new String(data));
						if (jo != null) {
							String retCode = jo.getString("retCode");
							String message = jo.getString("message");
							if ("0".equals(retCode)) {
								deviceInfo.setRole(1);
								// Clears the isAdmin preference that the adapter sets while
								// binding the current device's admin row.
								SPUtils.setBooleanValue(DeviceListActivity.this, "isAdmin", false);
								ToastUtils.showLong(DeviceListActivity.this, R.string.transfer_success);
								sendBroadcast(new Intent("action_change_sn"));
								unBindDevice(deviceInfo, UNRESET_DEVICE);
							} else {
								if (!TextUtils.isEmpty(message))
									ToastUtils.showLong(DeviceListActivity.this, message);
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
		// Any other result leaves the list as it was.
		if (resultCode == RESULT_OK) {
			mCurPage = 1;
			initData(mCurPage);
		}
	}

	@Override
	protected void onDestroy() {
		// Closes a progress dialog that a pending request may still be showing, so it does not
		// outlive this screen.
		CommonHelper.closeProgress();
		super.onDestroy();
	}

	private void initTitleBar() {
		((TextView) findViewById(R.id.title_tv)).setText(R.string.device_list);
		// The back button only finishes this screen and sets no result.
		findViewById(R.id.left_back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

}
