/*
 * Feeds a fixed list of prebuilt home-screen pages to a ViewPager and wires click handlers onto
 * each page as it is attached. instantiateItem reads the view's tag to pick the Page1 or Page2
 * handler. Page1 turns taps into activity launches, some gated by device and admin checks that
 * show a toast when they fail. Every launch and toast goes through the MainActivity passed in,
 * whose mAck field decides whether a device is bound.
 */
package com.quarirex.crutch.adapter;

import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.quarirex.crutch.R;
import com.quarirex.crutch.activity.DrivedWayActivity;
import com.quarirex.crutch.activity.MainActivity;
import com.quarirex.crutch.activity.MonitorActivity;
import com.quarirex.crutch.activity.SecureFenceListActivity;
import com.quarirex.crutch.activity.WebViewActivity;
import com.quarirex.crutch.entity.UserBean;
import com.quarirex.crutch.utils.SPUtils;
import com.quarirex.crutch.utils.ToastUtils;

import java.util.List;

public class HomepageViewPagerAdapter extends PagerAdapter {
	
	/**
	 * Used as the Context for every Intent and toast; its mAck field is read on each device check.
	 */
	private MainActivity mActivity;
	
	/**
	 * The caller owns these views; the adapter only adds and removes the same instances and never
	 * inflates new ones.
	 */
	private List<View> viewLists;
	
	public HomepageViewPagerAdapter(MainActivity avtivity, List<View> viewLists) {
		mActivity = avtivity;
		this.viewLists = viewLists;
	}
	
	@Override
	public int getCount() {
		return viewLists.size();
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		// instantiateItem returns the page view itself as the key, so an identity check is enough.
		return arg0 == arg1;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object)// 销毁postion位置的界面
	{
		// Detaches the view from the pager only; it stays in the list so it can be added again
		// later.
		container.removeView(viewLists.get(position));
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position)// 初始化postion位置的界面
	{
		View view = viewLists.get(position);
		// String.valueOf turns a missing tag into "null", which takes the Page2 branch below.
		String page = String.valueOf(view.getTag());
		container.addView(viewLists.get(position));
		// Any tag other than "page1" gets a Page2 handler, and a new handler object is built each
		// time a page is re-attached.
		if ("page1".equals(page)){
			new Page1().loadView(view);
		} else{
			new Page2().loadView(view);
		}
		return view;
	}
	

	
	class Page1 implements View.OnClickListener {

		/**
		 * Each of these ids must exist in the page layout, otherwise findViewById returns null and
		 * the call throws.
		 */
		private void loadView(View v) {
			v.findViewById(R.id.home_location_tv).setOnClickListener(this);
			v.findViewById(R.id.home_track_tv).setOnClickListener(this);
			v.findViewById(R.id.home_fence_tv).setOnClickListener(this);
			v.findViewById(R.id.home_chat_tv).setOnClickListener(this);
			v.findViewById(R.id.home_callrecord_tv).setOnClickListener(this);
			v.findViewById(R.id.home_shop_tv).setOnClickListener(this);
			v.findViewById(R.id.home_help_tv).setOnClickListener(this);
			v.findViewById(R.id.home_health_manage_tv).setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.home_location_tv:
				// The checks run left to right, so with no device only the device toast appears
				// and the admin flag is never read.
				if (checkHaveDevice()) {
					startActivity(MonitorActivity.class);
				}
				break;
			case R.id.home_track_tv:
				if (checkHaveDevice()) {
					startActivity(DrivedWayActivity.class);
				}
				break;
			case R.id.home_fence_tv:
				if (checkHaveDevice() && checkIsAdmin()) {
					startActivity(SecureFenceListActivity.class);
				}
				break;
			case R.id.home_shop_tv:
				// The number is passed as the "type" extra of WebViewActivity.
				startWebViewActivity(1);
				break;
			case R.id.home_help_tv:
				startWebViewActivity(2);
				break;
			case R.id.home_health_manage_tv:
				startWebViewActivity(3);
				break;
			default:
				break;
			}
		}
		
	}
	
	class Page2 implements View.OnClickListener {

		private void loadView(View v) {
			v.findViewById(R.id.home_help_tv).setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.home_help_tv:
				break;
			default:
				break;
			}
		}

	}
	
	
	/**
	 * A null mAck counts the same as an empty sn: no device, toast, false.
	 */
	private boolean checkHaveDevice(){
		UserBean ack = mActivity.mAck;
		if(ack == null || TextUtils.isEmpty(ack.sn)) {    
			ToastUtils.showLong(mActivity, R.string.dont_have_device);
			return false;
		}
		return true;
	}
	
	/**
	 * 检查当前用户是否为管理员
	 */
	private boolean checkIsAdmin() {
		// The default of false means a missing key is treated as non-admin.
		if (SPUtils.getBooleanValue(mActivity, "isAdmin", false)) {
			return true;
		} else {
			ToastUtils.showLong(mActivity, R.string.non_admin_cannot_edit);
			return false;
		}
	}
	
	
	private void startActivity(Class<?> cls) {
		mActivity.startActivity(new Intent(mActivity, cls));
	}
	
	
	private void startWebViewActivity(int type) {
		Intent intent = new Intent(mActivity, WebViewActivity.class);
		intent.putExtra("type", type);
		// Unlike the plain startActivity helper above, this launch also sets
		// FLAG_ACTIVITY_NEW_TASK.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mActivity.startActivity(intent);
	}
	

}
