/*
 * Builds the user settings page: each entry in fragment_user opens a settings or account screen,
 * and the exit entry signs the user out. Entries tied to a device first pass checkHaveDevice,
 * which reads the shared UserBean instance. The bind, password, feedback and about entries open
 * unconditionally. Listeners are attached in onActivityCreated to views of the root inflated in
 * onCreateView, and onAttach keeps the host as MainActivity for the exit flow.
 */
package com.quarirex.crutch.fragment;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quarirex.crutch.BaseFragment;
import com.quarirex.crutch.R;
import com.quarirex.crutch.activity.AboutUsActivity;
import com.quarirex.crutch.activity.BindDeviceActivity;
import com.quarirex.crutch.activity.DeviceListActivity;
import com.quarirex.crutch.activity.DeviceMobileNumActivity;
import com.quarirex.crutch.activity.FamilyNumActivity;
import com.quarirex.crutch.activity.FeedbackActivity;
import com.quarirex.crutch.activity.GuardianActivity;
import com.quarirex.crutch.activity.MainActivity;
import com.quarirex.crutch.activity.ModifyPasswordActivity;
import com.quarirex.crutch.activity.RemindSetActivity;
import com.quarirex.crutch.activity.StealthTimeSetActivity;
import com.quarirex.crutch.activity.WhiteListActivity;
import com.quarirex.crutch.entity.UserBean;
import com.quarirex.crutch.networkmanager.NetResult;
import com.quarirex.crutch.networkmanager.NetWorkManager;
import com.quarirex.crutch.utils.ConfigurationData;
import com.quarirex.crutch.utils.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户
 * 
 */
public class UserFragment extends BaseFragment implements View.OnClickListener{
	private static final String TAG = "UserFragment";
	/**
	 * Host cast in onAttach; exitApp reads its mAck for the serial and user id.
	 */
	private MainActivity activity;
	private View mView;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = (MainActivity) activity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_user, null);
		return mView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Every entry shares this fragment as its listener, and onClick tells them apart by view
		// id.
		mView.findViewById(R.id.user_txt_bind_device).setOnClickListener(this);
		mView.findViewById(R.id.user_txt_device_num).setOnClickListener(this);
		mView.findViewById(R.id.user_txt_sos_num).setOnClickListener(this);
		mView.findViewById(R.id.user_txt_fm_set).setOnClickListener(this);
		mView.findViewById(R.id.user_txt_remind_set).setOnClickListener(this);
		mView.findViewById(R.id.user_txt_undisturb_set).setOnClickListener(this);
		mView.findViewById(R.id.user_txt_device_list).setOnClickListener(this);
		mView.findViewById(R.id.user_txt_guardian).setOnClickListener(this);
		mView.findViewById(R.id.user_txt_modify_password).setOnClickListener(this);
		mView.findViewById(R.id.user_txt_feedback).setOnClickListener(this);
		mView.findViewById(R.id.user_txt_about_us).setOnClickListener(this);
		mView.findViewById(R.id.user_txt_exit).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.user_txt_bind_device: //绑定拐杖
			startActivity(new Intent(getActivity(),BindDeviceActivity.class));
			break;
			
		case R.id.user_txt_device_num: //拐杖号码
			if(checkHaveDevice()){
				startActivity(new Intent(getActivity(),DeviceMobileNumActivity.class));
			}
			break;
			
		case R.id.user_txt_sos_num: //家人号码
			if(checkHaveDevice()){
				startActivity(new Intent(getActivity(),FamilyNumActivity.class));	
			}
			break;
			
		case R.id.user_txt_fm_set: //来电只响FM
			if(checkHaveDevice()){
				startActivity(new Intent(getActivity(),WhiteListActivity.class));
			}
			break;
		case R.id.user_txt_remind_set: //定时提醒设置
			if(checkHaveDevice()){
				startActivity(new Intent(getActivity(),RemindSetActivity.class));
			}
			break;
		case R.id.user_txt_undisturb_set: //免打扰设置
			if(checkHaveDevice()){
				startActivity(new Intent(getActivity(),StealthTimeSetActivity.class));
			}
			break;
		case R.id.user_txt_device_list: //我的设备
			if(checkHaveDevice()){
				startActivity(new Intent(getActivity(),DeviceListActivity.class));
			}
			break;
		case R.id.user_txt_guardian: //监护人
			if(checkHaveDevice()){
				startActivity(new Intent(getActivity(),GuardianActivity.class));
			}
			break;
		case R.id.user_txt_modify_password: //修改密码
			startActivity(new Intent(getActivity(),ModifyPasswordActivity.class));
			break;
		case R.id.user_txt_feedback: //意见反馈
			startActivity(new Intent(getActivity(),FeedbackActivity.class));
			break;
		case R.id.user_txt_about_us: //帮助及关于我们
			startActivity(new Intent(getActivity(),AboutUsActivity.class));
			break;
		case R.id.user_txt_exit: //退出登录
			exitApp();
			break;
		default:
			break;
		}
	}

	/**
	 * 检查是否有拐杖
	 */
	private boolean checkHaveDevice() {
		// True only when UserBean has an instance with a non-empty sn. Otherwise the user sees
		// dont_have_device, and the calling branch opens nothing.
		boolean ret = false;
		UserBean ack = UserBean.getInstance();
		if (ack != null && !TextUtils.isEmpty(ack.sn)) {
			ret = true;
		}else {
			ToastUtils.showLong(getActivity(), R.string.dont_have_device);
		}
		return ret;
	}
	
	
	protected void exitApp() {
		// Cancels every notification this app has posted before signing out.
		hideNotification();
		if(activity.mAck != null){
			// Sends changeDevice with the serial, "1" and the user id. The reply is only logged,
			// and loginOut below runs at once without waiting for it.
			NetWorkManager.getInstance().changeDevice(activity.mAck.sn, "1", activity.mAck.userId, new NetResult(){

				@Override
				public void onResult(int callingId, int reNet, byte[] data) {
					if(data != null){
						try {
							JSONObject jo = new JSONObject(new String(data));
							if(jo!=null){
								// getString throws JSONException when retCode is missing; that
								// exception is caught below and only printed, so the exit is
								// unaffected.
								String code = jo.getString("retCode");
								if("0".equals(code)){
									Log.i(TAG, activity.mAck.sn+"设备离线设置成功");
								}else{
									Log.i(TAG, activity.mAck.sn+"设备离线设置失败");
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
					}
					
				}
				
			});
		}
		loginOut();
	}

	private void loginOut() {
		// Requests logout from NetWorkManager, then stores false under the auto-login key before
		// the screens are closed.
		NetWorkManager.getInstance().requestLoginOut(getActivity());
		//保存自动登录状态
        ConfigurationData.saveSpDataBoolean(getActivity(),"if_aouto_login", false);
        // The broadcast reaches any receivers registered for this action; finish then closes the
        // host activity as well.
        getActivity().sendBroadcast(new Intent("action_finish_all_activity"));
		getActivity().finish();
	}
	
	private void hideNotification(){
		NotificationManager nm = (NotificationManager)getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();
	}

}
