/*
 * Shows the current device on the home screen of MainActivity: its nickname and head icon, battery
 * level, last location time and address, and temperature. It also offers three actions: open the
 * device list, dial the device, or ask the device to call a listening number. onAttach keeps the
 * host as MainActivity, onCreateView inflates the root view, and onActivityCreated binds the child
 * views from that root and sets up a one-page ViewPager, so the views exist only after that third
 * step. The public setters are called from outside, and each one checks its views for null, so a
 * call that arrives before binding does nothing. The listen flow reads the user id and serial from
 * the host's mAck and saves the last accepted number for each user and device pair in preferences.
 */
package com.quarirex.crutch.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quarirex.crutch.BaseFragment;
import com.quarirex.crutch.R;
import com.quarirex.crutch.activity.DeviceListActivity;
import com.quarirex.crutch.activity.MainActivity;
import com.quarirex.crutch.adapter.HomepageViewPagerAdapter;
import com.quarirex.crutch.bitmapmanager.BitmapCacheManager;
import com.quarirex.crutch.entity.CurDeviceInfo;
import com.quarirex.crutch.networkmanager.NetResult;
import com.quarirex.crutch.networkmanager.NetWorkManager;
import com.quarirex.crutch.utils.SPUtils;
import com.quarirex.crutch.utils.ToastUtils;
import com.quarirex.crutch.utils.ValidationUtils;
import com.quarirex.crutch.view.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 首页
 * 
 */
public class HomeFragment extends BaseFragment implements View.OnClickListener{

	/**
	 * Root view returned by onCreateView. onActivityCreated finds every child view inside it, so
	 * it must be set before that step runs.
	 */
	private View mView;
	private ViewPager mViewPager;

    /**
     * Bound in onActivityCreated and null until then; the public setters test these fields before
     * touching them.
     */
    private TextView tvDeviceName;
    private TextView tvPower;
    private TextView tvLocationTime;
    private TextView tvLocationAddress;
    private TextView tvWeather;
    private CircleImageView ivHeadIcon;
    /**
     * Container of the device info block. showDeviceInfo switches it between VISIBLE and
     * INVISIBLE, and INVISIBLE keeps its space in the layout while hidden.
     */
    private RelativeLayout rlDeviceInfo;

	/**
	 * Host cast once in onAttach, so a host that is not a MainActivity throws ClassCastException
	 * there. Its mAck supplies the userId and sn used by the listen request.
	 */
	private MainActivity activity;
	/**
	 * Tag values for ViewPager pages; initViewPager tags its only page with PAGE_1.
	 */
	public static final String PAGE_1 = "page1";
	public static final String PAGE_2 = "page2";
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = (MainActivity) activity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mView = inflater.inflate(R.layout.fragment_home, null);
		return mView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Child views are looked up from mView, which onCreateView has already set, because the
		// fragment's own view is only reachable through that field here.
		this.ivHeadIcon = (CircleImageView)mView.findViewById(R.id.head_icon_iv);
        this.rlDeviceInfo = (RelativeLayout)mView.findViewById(R.id.device_info_layout);
        this.tvDeviceName = (TextView)mView.findViewById(R.id.home_devicename);
        this.tvPower = (TextView)mView.findViewById(R.id.home_power);
        this.tvLocationTime  = (TextView)mView.findViewById(R.id.home_locationtime);
        this.tvLocationAddress = (TextView)mView.findViewById(R.id.home_locationaddress);
        this.tvWeather = (TextView)mView.findViewById(R.id.home_weather);
		mView.findViewById(R.id.more_layout).setOnClickListener(this);
		mView.findViewById(R.id.call_layout).setOnClickListener(this);
		mView.findViewById(R.id.listener_layout).setOnClickListener(this);
		
		mViewPager = (ViewPager)mView.findViewById(R.id.vPager);
		
		mViewPager.setOnPageChangeListener(pageChangeListener);
		
		initViewPager();

	}
	
	/**
	 * Builds the ViewPager with a single page inflated from layout_home_page1; the adapter
	 * receives the host activity and this one-element list.
	 */
	private void initViewPager(){
		
		View view1 = LayoutInflater.from(getActivity()).inflate(R.layout.layout_home_page1, null);
		view1.setTag(PAGE_1);
		
		List<View> vList = new ArrayList<View>();
		vList.add(view1);//设置首页的页面
		
		HomepageViewPagerAdapter adapter = new HomepageViewPagerAdapter(activity,vList);
		mViewPager.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		// Dispatches taps on the three action areas registered in onActivityCreated; any other id
		// is ignored.
		switch (v.getId()) {
		case R.id.more_layout:
			startActivity(new Intent(getActivity(),DeviceListActivity.class));
			break;
			
		case R.id.call_layout:
			callDeviceMobileNo();
			break;
			
		case R.id.listener_layout:
			// With no mAck the tap does nothing at all. With an mAck but an empty sn, the user is
			// told no device is bound instead of seeing the dialog.
			if (activity.mAck != null) {
				if (!TextUtils.isEmpty(activity.mAck.sn)) {
					showListenDialog();
				}else {
					ToastUtils.showLong(getActivity(), R.string.unbind_device);
				}
			}
			break;

		default:
			break;
		}
	}
	
	/**
	 * 是否显示信息
	 * @param show
	 */
	public void showDeviceInfo(boolean show){
		if (rlDeviceInfo != null) {
			if (show) {
				rlDeviceInfo.setVisibility(View.VISIBLE);
			}else {
				rlDeviceInfo.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * 设置电量
	 */
	public void setPower(int elec){
		if (tvPower != null) {
			// For elec 80 this builds "80%", which is then inserted into the power1 format string.
			String elecStr = elec + "%";
			tvPower.setText(getString(R.string.power1, elecStr));
		}
	}
	
	/**
	 * 定位时间
	 * @param time
	 */
	public void setLocationTime(String time){
		if (tvLocationTime != null) {
			tvLocationTime.setText(getString(R.string.time1, time));
		}
	}
	
	/**
	 * 设备地址
	 * @param address
	 */
	public void setLocationAddress(String address){
		if (tvLocationAddress != null) {
			tvLocationAddress.setText(getString(R.string.address1, address));
		}
	}

    /**
     * Clears both location texts, but only when both views are bound; if either is still null,
     * neither view is touched.
     */
    public void unknownCurPosition(){
        if (null != tvLocationTime && null != tvLocationAddress) {
            tvLocationTime.setText(null);
            tvLocationAddress.setText(null);
        }
    }
	
	/**
	 * 设置天气
	 * @param weatherType
	 */
	public void setWeather(String temperature,String weatherType){
		if (tvWeather != null) {
			tvWeather.setText(getString(R.string.weather1, temperature));
		}
		
	}
	
	/**
	 * 设置设备信息
	 */
	public void setDeviceInfo(){
		// Reveals the info block first; showDeviceInfo has its own null check, so this is harmless
		// before binding.
		showDeviceInfo(true);
		if (tvDeviceName != null && ivHeadIcon != null) {
			tvDeviceName.setText(getString(R.string.nick_name1, CurDeviceInfo.getInstance().getNickName()));
			String path = CurDeviceInfo.getInstance().getHeadIconPath();
			// An empty icon path shows the default terminal drawable. Otherwise the image is
			// loaded through BitmapCacheManager and set in its callback, falling back to the same
			// drawable when the bitmap comes back null.
			if (TextUtils.isEmpty(path)) {
				ivHeadIcon.setImageResource(R.drawable.terminal);
			}else {
				BitmapCacheManager.getInstance(getActivity()).loadImage(path,new BitmapCacheManager.RetrieveBitmapListener(){  
					  
		            @Override
		            public void onBitmapRetrieve(Bitmap bitmap,String path){  
		                if (bitmap!=null) {
		                	ivHeadIcon.setImageBitmap(bitmap);
						}else {
							ivHeadIcon.setImageResource(R.drawable.terminal);
						}
		            }  
		        });  
			}
		}
	}
	
	/**
	 * 拨打设备的号码
	 */
	private void callDeviceMobileNo(){
		// ACTION_DIAL opens the system dialer with the number filled in. The user still has to
		// press call, so no call permission is needed.
		String phoneNum = CurDeviceInfo.getInstance().getPhoneNum();
		Intent intent = new Intent(Intent.ACTION_DIAL);
		
		intent.setData(Uri.parse("tel:" + phoneNum));
		//开启系统拨号器
		startActivity(intent);
	}
	

	private void showListenDialog() {
		View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_edittext, null);
		final EditText editText = (EditText) dialogView.findViewById(R.id.dialog_edit);
        // The preference key joins user id and device serial; for example, user 12 with serial AB
        // gives "12:AB". Each user and device pair therefore keeps its own last listening number,
        // which prefills the field below.
        final String key = activity.mAck.userId+":"+activity.mAck.sn;
		String value = SPUtils.getStringValue(getActivity(), key);
		editText.setHint(R.string.entry_listen_mobile_num_hint);
		editText.setText(value);
		Button btnConfirm = (Button) dialogView.findViewById(R.id.dialog_ok_btn);
		Button btnCancel = (Button) dialogView.findViewById(R.id.dialog_cancel_btn);
		final AlertDialog dialog = new AlertDialog.Builder(getActivity(),AlertDialog.THEME_HOLO_LIGHT)
		.setView(dialogView)
		.create();
		// Confirm sends the request only when the text is non-empty and passes
		// ValidationUtils.isMobileNO. Otherwise a toast explains the problem and the dialog stays
		// open for correction.
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String phoneNum = editText.getText().toString();
				if (!TextUtils.isEmpty(phoneNum)) {
					if (ValidationUtils.isMobileNO(phoneNum)) {
						// The dialog closes as soon as the request is issued, before the server
						// answers; the outcome arrives later as a toast from listen.
						listen(key, phoneNum);
						dialog.dismiss();
					}else {
						ToastUtils.showLong(getActivity(), R.string.entry_correct_phone_num);
					}
				}else {
					ToastUtils.showLong(getActivity(), R.string.entry_listen_mobile_num_hint);
				}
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
	 * Asks the server, through NetWorkManager.monitorDevice, to have the bound device call
	 * phoneNum, and reports the JSON reply to the user.
	 */
	private void listen(final String key,final String phoneNum){
		NetResult monitorRe = new NetResult() {
			
			@Override
			public void onResult(int callingId, int reNet, byte[] data) {
				// retCode "0" confirms the instruction and saves phoneNum under key, so the next
				// dialog prefills it. "1014" gets its own toast, and any other code shows the
				// server's message, which optString returns as an empty string when absent. A null
				// body or unparsable JSON shows request_error.
				if (data != null) {
					try {
						JSONObject obj = new JSONObject(new String(data));
		    			String retCode = obj.optString("retCode");
		    			String message = obj.optString("message");
		    			if ("0".equals(retCode)) {//监听成功
		    				ToastUtils.showLong(getActivity(), R.string.instruction_has_been_issued);
		    				SPUtils.setStringValue(getActivity(), key, phoneNum);
						}else if ("1014".equals(retCode)) {//监听号码未设置为SOS号码
							ToastUtils.showLong(getActivity(), R.string.not_is_sos_num);
						}else {
							ToastUtils.showLong(getActivity(), message);
						}
					} catch (Exception e) {
						ToastUtils.showLong(getActivity(), R.string.request_error);
					}
				}else {
					ToastUtils.showLong(getActivity(), R.string.request_error);
				}
			}
		};
		NetWorkManager.getInstance().monitorDevice(activity.mAck.userId, activity.mAck.sn, phoneNum, monitorRe);
	}
	
	
	private Drawable getPowerDrawble(int elec) {
		final int powerCount = 5;
		
		Drawable powerDrawable;
		if (elec <= 100 && elec > (100 * (powerCount - 1) / powerCount)) {
			powerDrawable = getResources().getDrawable(R.drawable.battery_100);
		}
		else if (elec <= (100 * (powerCount - 1) / powerCount) 
				&& elec > (100 * (powerCount - 2) / powerCount)) {
			powerDrawable = getResources().getDrawable(R.drawable.battery_75);
		}
		else if (elec <= (100 * (powerCount - 2) / powerCount) 
				&& elec > (100 * (powerCount - 3) / powerCount)) {
			powerDrawable = getResources().getDrawable(R.drawable.battery_50);
		}
		else if (elec <= (100 * (powerCount - 3) / powerCount) 
				&& elec > (100 * (powerCount - 4) / powerCount)) {
			powerDrawable = getResources().getDrawable(R.drawable.battery_20);
		}
		else {
			powerDrawable = getResources().getDrawable(R.drawable.battery_charging);
		}
		
		return powerDrawable;
	}
	
	 /**
	  * Maps a weather description to an icon by substring tests. It returns null for a null or
	  * empty description, and for any text that matches no case.
	  */
	 public Drawable getWeatherDrawble(String weatherType) {
		 Drawable weatherDrawable = null;
		 if (!TextUtils.isEmpty(weatherType)) {
			
			 // 先判断"A转B"形式的组合天气，再判断单一天气；较长的名称须先于其包含的较短名称判断
             if (weatherType.contains("雷阵雨") && weatherType.contains("冰雹")) {
                 weatherDrawable = getResources().getDrawable(R.drawable.leizhenyu_bingbao);
             }else if (weatherType.contains("小雨") && weatherType.contains("中雨")) {
                 weatherDrawable = getResources().getDrawable(R.drawable.xiaoyu_zhongyu);
             }else if (weatherType.contains("中雨") && weatherType.contains("大雨")) {
                 weatherDrawable = getResources().getDrawable(R.drawable.zhongyu_dayu);
             }else if (weatherType.contains("大雨") && weatherType.contains("暴雨")) {
                 weatherDrawable = getResources().getDrawable(R.drawable.dayu_baoyu);
             }else if (weatherType.replace("大暴雨", "").contains("暴雨") && weatherType.contains("大暴雨")) {
                 weatherDrawable = getResources().getDrawable(R.drawable.baoyu_dabaoyu);
             }else if (weatherType.replace("特大暴雨", "").contains("大暴雨") && weatherType.contains("特大暴雨")) {
                 weatherDrawable = getResources().getDrawable(R.drawable.dabaoyu_tedabaoyu);
             }else if (weatherType.contains("小雪") && weatherType.contains("中雪")) {
                 weatherDrawable = getResources().getDrawable(R.drawable.xiaoxue_zhongxue);
             }else if (weatherType.contains("中雪") && weatherType.contains("大雪")) {
                 weatherDrawable = getResources().getDrawable(R.drawable.zhongxue_daxue);
             }else if (weatherType.contains("大雪") && weatherType.contains("暴雪")) {
                 weatherDrawable = getResources().getDrawable(R.drawable.daxue_baoxue);
             }else if (weatherType.contains("雨夹雪")) {
                 weatherDrawable = getResources().getDrawable(R.drawable.yujiaxue);
             }else if (weatherType.contains("小雨")) {
                 weatherDrawable = getResources().getDrawable(R.drawable.xiaoyu);
             }else if (weatherType.contains("中雨")) {
                 weatherDrawable = getResources().getDrawable(R.drawable.zhongyu);
             }else if (weatherType.contains("大雨")) {
                 weatherDrawable = getResources().getDrawable(R.drawable.dayu);
             }else if (weatherType.contains("特大暴雨")) {
                 weatherDrawable = getResources().getDrawable(R.drawable.tedabaoyu);
             }else if (weatherType.contains("大暴雨")) {
                 weatherDrawable = getResources().getDrawable(R.drawable.dabaoyu);
             }else if (weatherType.contains("暴雨")) {
                 weatherDrawable = getResources().getDrawable(R.drawable.baoyu);
             }else if (weatherType.contains("阵雪")) {
                 weatherDrawable = getResources().getDrawable(R.drawable.zhenxue);
             }else if (weatherType.contains("小雪")) {
                 weatherDrawable = getResources().getDrawable(R.drawable.xiaoxue);
             }else if (weatherType.contains("中雪")) {
                 weatherDrawable = getResources().getDrawable(R.drawable.zhongxue);
             }else if (weatherType.contains("大雪")) {
                 weatherDrawable = getResources().getDrawable(R.drawable.daxue);
             }else if (weatherType.contains("暴雪")) {
                 weatherDrawable = getResources().getDrawable(R.drawable.baoxue);
             }else if (weatherType.contains("雾")) {
                 weatherDrawable = getResources().getDrawable(R.drawable.wu);
             }else if (weatherType.contains("冻雨")) {
                 weatherDrawable = getResources().getDrawable(R.drawable.dongyu);
             }else if (weatherType.contains("强沙尘暴")) {
                 weatherDrawable = getResources().getDrawable(R.drawable.qiangshachenbao);
             }else if (weatherType.contains("沙尘暴")) {
                 weatherDrawable = getResources().getDrawable(R.drawable.shachenbao);
             }else if (weatherType.contains("浮尘")) {
                 weatherDrawable = getResources().getDrawable(R.drawable.fuchen);
             }else if (weatherType.contains("扬沙")) {
                 weatherDrawable = getResources().getDrawable(R.drawable.yangsha);
             }else if (weatherType.contains("霾")) {
                 weatherDrawable = getResources().getDrawable(R.drawable.wumai);
             }
             else if (weatherType.contains("多云")) {
                 weatherDrawable = getResources().getDrawable(R.drawable.duoyun);
             }else if (weatherType.contains("雷阵雨")) {
                 weatherDrawable = getResources().getDrawable(R.drawable.leizhenyu);
             }else if (weatherType.contains("阵雨")) {
                 weatherDrawable = getResources().getDrawable(R.drawable.zhenyu);
             }else if (weatherType.contains("阴")) {
                 weatherDrawable = getResources().getDrawable(R.drawable.yin);
             } else if (weatherType.contains("晴")) {
                 weatherDrawable = getResources().getDrawable(R.drawable.qing);
             }
		 }


		 return weatherDrawable;
	 }

	ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}
	};
}
