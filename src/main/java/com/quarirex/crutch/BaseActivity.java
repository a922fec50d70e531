/*
 * Base screen that the other activities extend. On create, if the shared UserBean has no user id
 * or serial number, it starts DataCenterService, restores temp user data and logs in again with
 * the stored decrypted credentials. Each instance registers a receiver for a finish-all action,
 * push messages and repair results. Push types 1 and 30 are shown as popups, and their buttons
 * drive logout, device unbind or the admin flag. onResume and onPause feed analytics page and time
 * tracking. exitApp and loginOut broadcast the finish action so every live subclass closes itself.
 */
package com.quarirex.crutch;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.quarirex.crutch.activity.LoginActivity;
import com.quarirex.crutch.entity.CurDeviceInfo;
import com.quarirex.crutch.entity.UserBean;
import com.quarirex.crutch.networkmanager.NetResult;
import com.quarirex.crutch.networkmanager.NetWorkManager;
import com.quarirex.crutch.pushmsg.PushMessageManager;
import com.quarirex.crutch.pushmsg.PushViewEventListener;
import com.quarirex.crutch.pushmsg.PushViewType;
import com.quarirex.crutch.service.DataCenterService;
import com.quarirex.crutch.utils.ContextUtil;
import com.quarirex.crutch.utils.ConfigurationData;
import com.quarirex.crutch.utils.DesUtil;
import com.quarirex.crutch.utils.SPUtils;
import com.quarirex.crutch.utils.UserTempData;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends Activity {
	/**
	 * Uses the runtime subclass name, so analytics pages and logs are reported per screen.
	 */
	protected String TAG = getClass().getSimpleName();
	protected UserBean mAck;
	private Context context = this;
	protected boolean needShowDeviceRepairPopup = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(UserBean.getInstance().userId <= 0 || TextUtils.isEmpty(UserBean.getInstance().sn)){
        	startService(new Intent(this,DataCenterService.class));
        	UserTempData.assignUserBean(context);
			String account = getDecryptByKey("account");
			String password = getDecryptByKey("password");
			NetWorkManager.getInstance().requestLogin(account,password, getApplicationContext());
        }
		// mAck is the singleton itself, so setting mAck.sn changes the current device for every
		// screen.
		mAck = UserBean.getInstance();
		initReceiver();
    }
    
    
    
    @Override
    protected void onResume() {
    	super.onResume();
    	MobclickAgent.onPageStart(TAG); //统计页面
    	MobclickAgent.onResume(context);          //统计时长
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	// Closes any open push popup when this screen stops being in front.
    	PushMessageManager.getInstance().dismiss();
    	MobclickAgent.onPageEnd(TAG);
    	MobclickAgent.onPause(context);
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Pairs with the registration in onCreate, giving one registration per instance.
    	unRegistReceiver();
    }

	@SuppressWarnings("unchecked")
	public <T extends View> T fView(int id) {
		View v = null;
		try{
			v = findViewById(id);
		}catch(Exception e){
		}
		return (T) v;
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return super.dispatchKeyEvent(event);
	}
	
	private void initReceiver(){
		IntentFilter filter = new IntentFilter();
		filter.addAction("action_finish_all_activity");
		filter.addAction("action_push_msg");
		filter.addAction("action_device_repair_fail");
		filter.addAction("action_device_repair_succ");
		ContextUtil.registerPrivateReceiver(this, receiver, filter);
	}
	
	/**
	 * The field initializer runs before onCreate, so the receiver already exists when initReceiver
	 * registers it.
	 */
	private FinishReceiver receiver = new FinishReceiver();
	class FinishReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every activity extending this class receives this and finishes, which is how
			// loginOut closes the whole stack.
			if("action_finish_all_activity".equals(action)){
				finish();
			}else if("action_push_msg".equals(action)){
				// A missing type reads as -1 and falls to the default branch, so nothing is shown.
				int type = intent.getIntExtra("type", -1);
				String content = intent.getStringExtra("content");
				switch (type) {
				case 1:
					showOffline(content);
					break;
				case 30:
					showPassive(content);
					break;
				default:
					break;
				}
			}else if("action_device_repair_fail".equals(action)){
				//维修失败
			}else if("action_device_repair_succ".equals(action)){
				//维修成功
			}
		}
	}
	
	private void unRegistReceiver(){
		unregisterReceiver(receiver);
	}
	
	private void showOffline(String content){
		String mContent;
		// With no content, the message is built from a string resource with the current time as
		// HH:mm, since time starts null.
		if(TextUtils.isEmpty(content)){
			String time = null;
			if(TextUtils.isEmpty(time)){
				SimpleDateFormat format = new SimpleDateFormat("HH:mm");
				time = format.format(new Date());
			}
			mContent = getString(R.string.account_other_device_login,time);
		}else{
			mContent = content;
		}
		PushMessageManager.getInstance().show(this, PushViewType.OFFLINE, mContent, new PushViewEventListener() {
			
			@Override
			public void onListener(int postion) {
				// Position 0 returns to login with auto-login off; CLEAR_TOP drops screens above
				// an existing login screen. Any other position exits the app.
				if(0 == postion){
					//回到登陆界面,并且不再自动登录
					ConfigurationData.saveSpDataBoolean(getApplicationContext(), "if_aouto_login", false);
					Intent intent = new Intent(context,LoginActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
					startActivity(intent);
					finish();
				}else{
					exitApp();
				}
				PushMessageManager.getInstance().dismiss();
			}
		});
	}
	
	/**
	 * Fields rather than locals so the popup callback can read them; each push resets them, and
	 * the callback sees what the latest push stored.
	 */
	String command = null;
	String sn = null;
	private void showPassive(String content){
		String details = null;
		// Reset first so that empty or unparsable content leaves both null and matches no command
		// below.
		command = null;
		sn = null;
		if(!TextUtils.isEmpty(content)){
			try {
				JSONObject jo = new JSONObject(content);
				if(jo != null){
					details = jo.optString("details");
					command = jo.optString("command");
					sn = jo.optString("des");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// An unknown or missing command leaves type null, which is still passed to show.
		PushViewType type = null;
		if("watch_unBind".equals(command)){
			type = PushViewType.UNBIND;
		}else if("watch_bind_device".equals(command)){
			type = PushViewType.SETGUARDIAN;
		}else if("watch_become_admin".equals(command)){
			type = PushViewType.SETADMIN;
		}
		PushMessageManager.getInstance().show(this, type, details, new PushViewEventListener() {

			@Override
			public void onListener(int postion) {
				if("watch_unBind".equals(command)){
					CurDeviceInfo.getInstance().delDevice(sn);
					Log.i("BaseActivity","base push DeviceList.size = "+CurDeviceInfo.getInstance().getDeviceList().size());
					// After the unbound device is removed, the first remaining one becomes current
					// and action_change_sn is broadcast; with none left, sn is cleared and nothing
					// is broadcast.
					if(CurDeviceInfo.getInstance().getDeviceList().size() > 0){
						mAck.sn = CurDeviceInfo.getInstance().getDeviceList().get(0).getSn();
						sendBroadcast(new Intent("action_change_sn"));
					}else{
						mAck.sn = null;
					}
				}else if("watch_bind_device".equals(command)){
					
				}else if("watch_become_admin".equals(command)){
					//设备Sn相等时，更新本地保存的管理员标记
					if(mAck.sn != null && mAck.sn.equals(sn)){
						SPUtils.setBooleanValue(context, "isAdmin", true);
					}
				}
				PushMessageManager.getInstance().dismiss();
			}
		});
	}
	
	/**
	 * The device-offline request is fired and not awaited; its callback only logs, so logout goes
	 * ahead whatever the reply.
	 */
	protected void exitApp(){
		//隐藏通知栏
		hideNotification();
		//清空用户临时数据
		UserTempData.clearValue(context);
		// mAck is null only if this runs before onCreate has assigned it.
		if(mAck != null){
			//设备离线
			NetWorkManager.getInstance().changeDevice(mAck.sn,"1",mAck.userId,new NetResult() {
				@Override
				public void onResult(int callingId, int reNet, byte[] data) {
					// A retCode of "0" is logged as success and anything else as failure;
					// malformed JSON only prints a stack trace.
					if(data != null){
						try {
							JSONObject jo = new JSONObject(new String(data));
							if(jo != null){
								String retCode = jo.getString("retCode");
								if("0".equals(retCode)){//设备离线设置成功
									Log.i(TAG,mAck.sn+"设备离线设置成功");
								}else{
									Log.i(TAG,mAck.sn+"设备离线设置失败");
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
	
	private void loginOut(){
	    NetWorkManager.getInstance().requestLoginOut(this);
		//改变为登出状态，不再自动登录
		ConfigurationData.saveSpDataBoolean(getApplicationContext(),"if_aouto_login", false);
		sendBroadcast(new Intent("action_finish_all_activity"));
		finish();
	}
	
	/**
	 * 隐藏通知栏内容
	 */
	private void hideNotification(){
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();
	}
	
	/**
	 * 获得解密后的用户名或密码
	 * @param key
	 * @return
	 */
	private  String getDecryptByKey(String key){
		// A missing key gives "", which is returned without decrypting; a failed decrypt also
		// gives "", so the login request then gets empty strings.
		String content = ConfigurationData.readSpDataString( getApplicationContext(),key,"");
		if( !TextUtils.isEmpty( content )){
			try {
				content = DesUtil.decrypt(content, DesUtil.DES_KEY);
			} catch (Exception e) {
				content = "";
				e.printStackTrace();
			}
		}
		return content;
	}
}
