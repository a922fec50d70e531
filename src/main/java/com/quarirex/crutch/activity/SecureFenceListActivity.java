/*
 * Shows the fences of the current device in a swipe list and lets the user add, edit, delete and
 * switch them on or off. initFence asks the server for the fences of mAck.sn (mAck is inherited
 * and used as a UserBean), fills fenceList and refreshes SucureFenceAdapter, which draws each row
 * from that list. Adding and editing both open AddFenceActivity with request code 1, and any
 * RESULT_OK that comes back triggers a fresh load. Deleting and toggling send their own requests
 * and only change fenceList after the server replies with retCode 0.
 */
package com.quarirex.crutch.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.quarirex.crutch.BaseActivity;
import com.quarirex.crutch.R;
import com.quarirex.crutch.entity.FenceAck;
import com.quarirex.crutch.entity.FenceBaseInfo;
import com.quarirex.crutch.entity.FenceInfo;
import com.quarirex.crutch.entity.UserBean;
import com.quarirex.crutch.networkmanager.HttpResultParser;
import com.quarirex.crutch.networkmanager.NetResult;
import com.quarirex.crutch.networkmanager.NetWorkManager;
import com.quarirex.crutch.utils.CommonHelper;
import com.quarirex.crutch.utils.DensityUtil;
import com.quarirex.crutch.utils.ToastUtils;
import com.quarirex.crutch.view.swipelistview.SwipeListView;
import com.torteren.datacenter.aidl.HttpParam;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 安全围栏列表界面
 * 
 */
public class SecureFenceListActivity extends BaseActivity {
	
	//-1默认类型，无电子围栏，传入-1添加电子围栏
	protected static final int DEFAULT_FENCEID = -1;
	/**
	 * Reminder type given to a newly created fence before AddFenceActivity opens.
	 */
	protected static final int DEFAULT_MINDTYPE = 0;
	//默认半径
	protected static final int DEFAULT_RADIUS = 300;
	
	/**
	 * Intent extra key that carries a FenceBaseInfo to AddFenceActivity. A new fence carries
	 * fenceId -1, while an edited fence carries its real id.
	 */
	public static final String BASE_CHAGE_INFO = "base_change_info";
	
	/**
	 * The add button opens the editor only while fewer than this many fences are listed. At 5 it
	 * shows a limit toast instead.
	 */
	private static final int MAX_SIZE = 5;
	
	/**
	 * Backing list for the adapter. initFence replaces its contents, a delete removes one entry
	 * and a toggle changes status values in place. Each of these changes is followed by
	 * notifyDataSetChanged.
	 */
	private List<FenceInfo> fenceList = new ArrayList<FenceInfo>();
	private SucureFenceAdapter mAdapter;
	private SwipeListView mSwipeListView;

	/**
	 * Status codes as stored in baseInfo.status and sent in the "status" request parameter.
	 */
	private static final int STATUS_OPEN =0;//开启
	private static final int STATUS_CLOSE =1;//关闭
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_secure_fence_list);
		initTitleBar();
		
		Button btnRight = (Button) fView(R.id.right_btn);
		btnRight.setVisibility(View.VISIBLE);
		btnRight.setBackgroundResource(R.drawable.ic_right_add);
		btnRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The limit uses the size from the last load, so a load that failed leaves the old
				// count in force.
				if(fenceList.size() < MAX_SIZE){
				Intent intent = new Intent(SecureFenceListActivity.this,AddFenceActivity.class);
				FenceBaseInfo info = new FenceBaseInfo();
				info.fenceId = DEFAULT_FENCEID;
				info.radius = DEFAULT_RADIUS;
				info.mindType = DEFAULT_MINDTYPE;
				intent.putExtra(BASE_CHAGE_INFO, info);
				// onActivityResult does not check this request code; any RESULT_OK reloads the
				// list.
				startActivityForResult(intent, 1);
				}else {
					ToastUtils.showLong(SecureFenceListActivity.this, R.string.fs_add_limit);
				}
				
			}
		});
		mSwipeListView = (SwipeListView) fView(R.id.id_swipelistview);
		// Left offset is the screen width minus 90 dp in pixels. For example, a 1080-pixel screen
		// where dip2px(90) returns 270 gives 810.
		int screenW = DensityUtil.getScreenWidth(this);
		int dp = DensityUtil.dip2px(this, 90);
		mSwipeListView.setOffsetLeft(screenW - dp);
		mAdapter = new SucureFenceAdapter();
		mSwipeListView.setAdapter(mAdapter);
		
		initFence();
	}

	private void initFence() {
		// With no serial number no request is sent, and the list keeps whatever it held before.
		if (TextUtils.isEmpty(mAck.sn))
			ToastUtils.showLong(this, R.string.unbind_device);
		else {
			NetWorkManager.getInstance().searchFence(mAck.sn, new NetResult() {
				@Override
				public void onResult(int callingId, int reNet, byte[] data) {
					if (data != null) {
						String json = new String(data);
						FenceAck ack = HttpResultParser.paserSearchFence(json);
						// The list is cleared and refilled only on retCode 0. On null data or
						// another code the old rows stay, although notifyDataSetChanged still
						// runs.
						if (ack.retCode == 0) {
							List<FenceInfo> list = ack.data;
							fenceList.clear();
							if (list != null) {
								for(FenceInfo info : list){
									// Each fence gets its ll point built from its own baseInfo
									// latitude and longitude before it is added.
									info.ll =new LatLng(info.baseInfo.lat, info.baseInfo.lon);
									fenceList.add(info);
								}
							}
						}
					}
					mAdapter.notifyDataSetChanged();
				}
			});
		}
	}
	
	/**
	 * Sends the user id, the fence id and the user's sn. On success the same FenceInfo object is
	 * removed from fenceList.
	 */
	private void delSucureFence(UserBean user,final FenceInfo bean) {
		CommonHelper.showProgress(this, getString(R.string.fs_deling_area));
		NetWorkManager.getInstance().deleteFence(user.userId,
				bean.baseInfo.fenceId,user.sn ,
				new NetResult() {
					@Override
					public void onResult(int callingId, int reNet, byte[] data) {
						// The progress dialog is closed before the reply is examined, so it goes
						// away on success, failure and parse errors alike.
						CommonHelper.closeProgress();
						if (data != null) {
							String json = new String(data);
							try {
								JSONObject jo = new JSONObject(json);
								if (jo != null) {
									// A reply without "retCode" throws JSONException, which shows
									// the failure toast below.
									String retCode = jo.getString("retCode");
									if ("0".equals(retCode)) {
										ToastUtils.showLong(SecureFenceListActivity.this,
												R.string.deleted_success);
										fenceList.remove(bean);
										mAdapter.notifyDataSetChanged();
									}else {
										ToastUtils.showLong(SecureFenceListActivity.this, R.string.fs_del_area_fail);
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
								ToastUtils.showLong(SecureFenceListActivity.this, R.string.fs_del_area_fail);
							}
							
						}else {
							ToastUtils.showLong(SecureFenceListActivity.this, R.string.fs_del_area_fail);
						}
					}
				});
	}
	
	/*
	 * 改变围栏状态
	 */
	private void changeFenceStatus(final FenceInfo bean) {
		// Every field of the fence is sent again, and only the status differs from what is stored
		// locally.
		List<HttpParam> params = new ArrayList<HttpParam>();
		params.add(new HttpParam("fenceType", "0"));
		 params.add(new HttpParam("source", "2"));
		params.add(new HttpParam("desc", bean.baseInfo.desc));
		params.add(new HttpParam("mindType", String.valueOf(bean.baseInfo.mindType)));
		params.add(new HttpParam("lon", String.valueOf(bean.baseInfo.lon)));
		params.add(new HttpParam("lat", String.valueOf(bean.baseInfo.lat)));
		params.add(new HttpParam("radius", String.valueOf(bean.baseInfo.radius)));
		params.add(new HttpParam("sn", mAck.sn));
		params.add(new HttpParam("timeType", "0"));
		params.add(new HttpParam("mapType", String.valueOf(bean.baseInfo.mapType)));
		params.add(new HttpParam("fenceId", String.valueOf(bean.baseInfo.fenceId)));

		// mapType 0 sends the Baidu address; any other value sends the Google address.
		if (bean.baseInfo.mapType == 0) {
			params.add(new HttpParam("baiduAddress", bean.baseInfo.baidu_address));
		}else {
			params.add(new HttpParam("googleAddress", bean.baseInfo.google_address));
		}
		
		// The request asks for the opposite of the current status. The local status stays
		// unchanged until the server answers with 0.
		if (bean.baseInfo.status == STATUS_OPEN) {
			params.add(new HttpParam("status", String.valueOf(STATUS_CLOSE)));
		} else {// 开启
			params.add(new HttpParam("status", String.valueOf(STATUS_OPEN)));
		}
		CommonHelper.showProgress(this, getString(R.string.fs_upding_area));
		NetWorkManager.getInstance().updateFence(params, new NetResult() {
			@Override
			public void onResult(int callingId, int reNet, byte[] data) {
				CommonHelper.closeProgress();
				if (data != null) {
					String json = new String(data);
					try {
						JSONObject jo = new JSONObject(json);
						int retCode = jo.getInt("retCode");
						if (retCode == 0) {
							// bean still holds its old status at this point. If it was closed,
							// every fence is set closed and then this one is opened, so at most
							// one fence shows as open. Example: A is open and B is closed; tapping
							// B leaves A closed and B open.
							if (bean.baseInfo.status != STATUS_OPEN) {// 开启其他关闭
								for (FenceInfo item : fenceList) {
									item.baseInfo.status = STATUS_CLOSE;
								}
								bean.baseInfo.status = STATUS_OPEN;
							} else {
								bean.baseInfo.status = STATUS_CLOSE;
							}
							mAdapter.notifyDataSetChanged();
						} else {
							// Shows the server's "message" when present, otherwise the generic
							// update-failed text.
							ToastUtils.showLong(SecureFenceListActivity.this, jo.optString("message", getString(R.string.update_fail)));
						}
					} catch (JSONException e) {
						e.printStackTrace();
						ToastUtils.showLong(SecureFenceListActivity.this, R.string.update_fail);
					}
				}else {
					ToastUtils.showLong(SecureFenceListActivity.this, R.string.request_error);
				}

			}
		});
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Covers both add and edit, because both start the editor with the same request code.
		if (resultCode == Activity.RESULT_OK) {
			initFence();
		}
	}

	@Override
	protected void onDestroy() {
		// Dismisses a progress dialog that a pending delete or update may still be showing.
		CommonHelper.closeProgress();
		super.onDestroy();
	}
	
	private void initTitleBar() {
		((TextView) findViewById(R.id.title_tv)).setText(R.string.position_tab_fence);
		findViewById(R.id.left_back_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
	}

	/**
	 * Rows map one-to-one onto fenceList positions, and the position doubles as the item id.
	 */
	class SucureFenceAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return fenceList.size();
		}

		@Override
		public Object getItem(int position) {
			return fenceList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final FenceInfo bean = fenceList.get(position);
			MyViewHolder holder;
			// Recycled rows reuse the MyViewHolder stored in the view's tag, so findViewById runs
			// only when a row is inflated.
			if (convertView == null) {
				convertView  = LayoutInflater.from(SecureFenceListActivity.this).inflate(R.layout.item_securefencelist, null);
				holder = new MyViewHolder(convertView);
				convertView.setTag(holder);
			}else {
				holder = (MyViewHolder) convertView.getTag();
			}
			holder.tv_name.setText(bean.baseInfo.desc);
			holder.tv_radius.setText(getString(R.string.item_sucurefencelist_raduis, bean.baseInfo.radius));
			// The address shown is always baidu_address, whatever the fence's mapType is.
			String address = bean.baseInfo.baidu_address;
			holder.tv_addr.setText(address);
			// Listeners are set again on every bind so that a recycled row acts on its current
			// fence rather than the one it showed before.
			holder.btn_del.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mAck != null) {
						// A fence whose id is -1 is never sent for deletion.
						if (bean.baseInfo != null  && bean.baseInfo.fenceId != DEFAULT_FENCEID) {
							delSucureFence(mAck, bean);
						}
					}
					// The swiped row closes whether or not a delete request went out.
					mSwipeListView.closeOpenedItems();
				}
			});
			holder.iv_switch.setImageResource((bean.baseInfo.status == STATUS_OPEN) ? R.drawable.ic_stealth_time_open
					: R.drawable.ic_stealth_time_close);
			holder.iv_switch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mAck != null) {
						if (bean.baseInfo != null && bean.baseInfo.fenceId != DEFAULT_FENCEID) {
							changeFenceStatus(bean);
						}
					}
				}
			});
			// Tapping the front of a row opens the editor with this fence's own baseInfo, so the
			// editor receives a real fenceId rather than -1.
			holder.ll_id_front.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FenceBaseInfo info = bean.baseInfo;
					Intent intent = new Intent(SecureFenceListActivity.this,AddFenceActivity.class);
					intent.putExtra(BASE_CHAGE_INFO, info);
					startActivityForResult(intent, 1);
				}
			});
			return convertView;
		}
		
		/**
		 * Holds the row's views so that getView can rebind them without looking them up again.
		 */
		class MyViewHolder{
			TextView tv_name,tv_radius,tv_addr;
			Button btn_del;
			ImageView iv_switch;
			View ll_id_front;
			public MyViewHolder(View view) {
				tv_name = (TextView) view.findViewById(R.id.tv_item_sucurelist_name);
				tv_radius = (TextView) view.findViewById(R.id.tv_item_sucurelist_arearadius);
				tv_addr = (TextView) view.findViewById(R.id.tv_item_sucurelist_address);
				btn_del = (Button) view.findViewById(R.id.item_unbind);
				iv_switch = (ImageView) view.findViewById(R.id.switch_iv);
				ll_id_front = view.findViewById(R.id.fornt_content_layout);
			}
		}
	}
}
