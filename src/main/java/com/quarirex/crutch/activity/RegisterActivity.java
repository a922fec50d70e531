/*
 * Registers a phone number in two steps. The get-code button checks the number and the network,
 * asks the server to send a code and, when the reply's retCode is "0", starts a per-second
 * countdown on that button. The register button then checks that a code was requested and that
 * both fields are filled before asking the server to compare the code. A matching code passes the
 * account and code to SetPasswordActivity and finishes this screen. Each request opens a progress
 * dialog that its callback closes, and onDestroy closes it once more.
 */
package com.quarirex.crutch.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quarirex.crutch.R;
import com.quarirex.crutch.networkmanager.NetResult;
import com.quarirex.crutch.networkmanager.NetWorkManager;
import com.quarirex.crutch.utils.CommonHelper;
import com.quarirex.crutch.utils.ContextUtil;
import com.quarirex.crutch.utils.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: 注册页面 
 *
 */
public class RegisterActivity extends Activity implements View.OnClickListener {

	private EditText edtPhoneNum;
	private EditText edtVerCode;
	private Button btnGetVerCode;
	private Button btnRegister;
	/**
	 * Set to true as soon as a code request is sent, before any reply, and never reset; nextAction
	 * refuses to verify until it is true.
	 */
	private boolean isClickVerCodeBtn = false;
	/**
	 * Seconds shown in the countdown. It is lowered once per tick and put back to 120 when it
	 * reaches zero, so a later countdown starts full.
	 */
	private int times = 120;
	private Runnable reSendRunnable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		initTitleBar();
		initView();
	}
	
	private void initView() {
		edtPhoneNum = (EditText) findViewById(R.id.phone_et);
		edtVerCode = (EditText) findViewById(R.id.ver_code_et);
		btnGetVerCode = (Button) findViewById(R.id.get_ver_code_btn);
		btnRegister = (Button) findViewById(R.id.register_btn);
		
		btnGetVerCode.setOnClickListener(this);
		btnRegister.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.get_ver_code_btn:
			getVerCode(edtPhoneNum.getText().toString());
			break;
			
		case R.id.register_btn:
			nextAction();
			break;

		default:
			break;
		}
	}
	
	private void getVerCode(String phoneNum) {
		if(TextUtils.isEmpty(phoneNum)) {
			ToastUtils.showShort(this, R.string.entry_phone_num);
		} else if(!ContextUtil.isNetworkConnected(this)) {
			ToastUtils.showLong(this, R.string.network_connection_is_broken);
		} else {
			// The flag is set before the reply arrives, so a send the server rejects still lets
			// the register button go on to verification.
			isClickVerCodeBtn = true;
			CommonHelper.showProgress(this, R.string.sending);
			NetWorkManager.getInstance().verifyMobile(phoneNum, "", "2", new NetResult() {
				@Override
				public void onResult(int callingId, int reNet, byte[] data) {
					CommonHelper.closeProgress();
					// A null reply only closes the dialog and shows no message, unlike
					// checkVerCode, which reports it as a request error.
					if(data != null) {
						try {
							JSONObject obj = new JSONObject(new String(data));
							String resCode = obj.getString("retCode");
							String msg = obj.getString("message");
							// 0代表成功
							if ("0".equals(resCode)) {
								setReSendBtn();
							} else {
								ToastUtils.showShort(RegisterActivity.this, msg);
							}
						} catch (JSONException e) {
							ToastUtils.showLong(RegisterActivity.this, R.string.request_error);
						}
					}
				}
			});
		}
	}
	
	private void setReSendBtn() {
		// The button shows 120 at first, then 119 after one second, and so on. The tick that takes
		// times from 1 to 0 restores the label and makes the button clickable, so it stays
		// disabled for about 120 seconds.
		btnGetVerCode.setText(getResources().getString(R.string.resend_validation_request, times));
		btnGetVerCode.setClickable(false);
		reSendRunnable = new Runnable() {
			@Override
			public void run() {
				times--;
				if(times <= 0) {
					btnGetVerCode.setText(R.string.get_ver_code);
					btnGetVerCode.setClickable(true);
					times = 120;
				} else {
					btnGetVerCode.setText(getResources().getString(R.string.resend_validation_request, times));
					btnGetVerCode.setClickable(false);
					// The runnable reposts itself on the button's queue instead of looping, which
					// keeps the UI thread free between ticks.
					btnGetVerCode.postDelayed(this, 1000);
				}
			}
		};
		btnGetVerCode.postDelayed(reSendRunnable, 1000);
	}
	
	private void nextAction() {
		String account = edtPhoneNum.getText().toString();
		String verCode = edtVerCode.getText().toString();
		// Checks run in this order: code requested, phone entered, code entered. Only the first
		// failure is reported.
		if(!isClickVerCodeBtn) {
			ToastUtils.showShort(this, R.string.get_ver_code);
		} else if(TextUtils.isEmpty(account)) {
			ToastUtils.showLong(this, R.string.entry_phone_num);
		} else if(TextUtils.isEmpty(verCode)) {
			ToastUtils.showLong(this, R.string.entry_ver_code);
		} else {
			checkVerCode("1", account, verCode);
		}
	}
	
	private void checkVerCode(String type, final String commParam, final String verifyNo) {
		CommonHelper.showProgress(this, R.string.vercode_checking);
		NetWorkManager.getInstance().compareVerifyCode(commParam, verifyNo, "1", new NetResult() {
			@Override
			public void onResult(int callingId, int reNet, byte[] data) {
				CommonHelper.closeProgress();
				if(data != null) {
					try {
						JSONObject obj = new JSONObject(new String(data));
						String resCode = obj.getString("retCode");
						String msg = obj.getString("message");
						// 0代表成功
						if ("0".equals(resCode)) {
							// The account and code go to the next screen under "account_text" and
							// "verify_no". finish removes this screen, so going back does not
							// return to it.
							Intent intent = new Intent(RegisterActivity.this, SetPasswordActivity.class);
							intent.putExtra("account_text", commParam);
							intent.putExtra("verify_no", verifyNo);
							startActivity(intent);
							finish();
						} else {
							ToastUtils.showLong(RegisterActivity.this, msg);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						ToastUtils.showLong(RegisterActivity.this, R.string.request_error);
					}
				} else {
					// A null reply is reported the same way as an unparsable one.
					ToastUtils.showLong(RegisterActivity.this, R.string.request_error);
				}
			}
		});
	}
	
	private void initTitleBar() {
		((TextView)findViewById(R.id.title_tv)).setText(R.string.login_regist);
		this.findViewById(R.id.left_back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		CommonHelper.closeProgress();
		super.onDestroy();
	}

}
