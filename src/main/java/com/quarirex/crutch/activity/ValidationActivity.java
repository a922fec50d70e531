/*
 * Takes the verification code for the phone number passed in the "phone" extra. Once the server
 * accepts it, the activity opens SetPasswordActivity for that number and finishes. The resend
 * button starts locked for a 120-second countdown run by reSendRunnable, which reposts itself on
 * the button every second. A successful resend resets times and starts the same runnable again.
 */
package com.quarirex.crutch.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quarirex.crutch.R;
import com.quarirex.crutch.networkmanager.NetResult;
import com.quarirex.crutch.networkmanager.NetWorkManager;
import com.quarirex.crutch.utils.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ValidationActivity extends Activity implements OnClickListener {
	private EditText edtVerCode;
	private Button btnGetVerCode, btnNextStep;
	/**
	 * Seconds left before resending is allowed, shared by the countdown runnable and the resend
	 * reply.
	 */
	private int times = 120;
	/**
	 * One instance serves the whole countdown, so removeCallbacks on it cancels whatever tick is
	 * queued.
	 */
	private Runnable reSendRunnable;
	private String mPhoneNum;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_validation);
		initTitleBar();
		mPhoneNum = getIntent().getStringExtra("phone");
		edtVerCode = (EditText) findViewById(R.id.vercode_et);
		btnGetVerCode = (Button) findViewById(R.id.get_ver_code_btn);
		btnNextStep = (Button) findViewById(R.id.next_step_btn);
		btnGetVerCode.setOnClickListener(this);
		btnNextStep.setOnClickListener(this);
		initResendButton();
	}

	private void initResendButton() {
		// The first text shows 120, and the first tick, a second later, shows 119.
		btnGetVerCode.setText(getResources().getString(R.string.resend_validation_request, times));
		btnGetVerCode.setClickable(false);
		reSendRunnable = new Runnable() {

			@Override
			public void run() {
				times--;
				// The tick that takes times from 1 to 0 unlocks the button and does not repost,
				// which ends the chain.
				if (times <= 0) {
					btnGetVerCode.setText(R.string.resend);
					btnGetVerCode.setClickable(true);
				} else {
					btnGetVerCode.setText(getResources().getString(R.string.resend_validation_request, times));
					btnGetVerCode.setClickable(false);
					btnGetVerCode.postDelayed(this, 1000);
				}
			}
		};
		btnGetVerCode.postDelayed(reSendRunnable, 1000);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the chain so that no tick touches the views after the activity is gone.
		btnGetVerCode.removeCallbacks(reSendRunnable);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.next_step_btn:
			String verifyNo = edtVerCode.getText().toString();
			nextStep(verifyNo);
			break;
		case R.id.get_ver_code_btn:
			// 验证码
			reGetVerifyCode();
			break;
		default:
			break;
		}
	}

	private void reGetVerifyCode() {
		NetWorkManager.getInstance().verifyMobile(mPhoneNum, "", "1", new NetResult() {

			@Override
			public void onResult(int callingId, int reNet, byte[] data) {
				JSONObject obj;
				String resCode;
				String msg;
				if (data != null) {
					try {
						obj = new JSONObject(new String(data));
						resCode = obj.getString("retCode");
						if ("0".equals(resCode)) {
							// Restarts the same runnable from 120. A chain that an earlier reply
							// started is cancelled first, so only one counts down.
							times = 120;
							btnGetVerCode.setClickable(false);
							btnGetVerCode.removeCallbacks(reSendRunnable);
							btnGetVerCode.postDelayed(reSendRunnable, 1000);
						} else {
							// A failure reply without message throws here and shows request_error
							// instead.
							msg = obj.getString("message");
							ToastUtils.showLong(ValidationActivity.this, msg);
						}
					} catch (JSONException e) {
						ToastUtils.showLong(ValidationActivity.this, R.string.request_error);
					}
				} else {
					ToastUtils.showLong(ValidationActivity.this, R.string.request_error);
				}
			}
		});
	}

	private void nextStep(String verifyNo) {
		// Empty input is rejected locally, with no request sent.
		if (TextUtils.isEmpty(verifyNo)) {
			ToastUtils.showLong(this, R.string.entry_ver_code);
			return;
		}
		NetWorkManager.getInstance().forgetPwd(mPhoneNum, verifyNo, new NetResult() {

			@Override
			public void onResult(int callingId, int reNet, byte[] data) {
				JSONObject obj;
				String resCode;
				String msg;
				if (data != null) {
					try {
						obj = new JSONObject(new String(data));
						resCode = obj.getString("retCode");
						if ("0".equals(resCode)) {
							Intent intent = new Intent(ValidationActivity.this, SetPasswordActivity.class);
							intent.putExtra("account_text", mPhoneNum);
							intent.addFlags(1048578);
							startActivity(intent);
							// Finishing drops this screen, so pressing back on the next one does
							// not return here.
							finish();
						} else {
							msg = obj.getString("message");
							ToastUtils.showLong(ValidationActivity.this, msg);
						}
					} catch (JSONException e) {
						ToastUtils.showLong(ValidationActivity.this, R.string.request_error);
					}
				} else {
					ToastUtils.showLong(ValidationActivity.this, R.string.request_error);
				}
			}
		});

	}

	/**
	 * @Title: initTitleBar
	 * @Description: TODO(初始化顶部TitleBar)
	 * @return void
	 */
	private void initTitleBar() {
		((TextView) findViewById(R.id.title_tv)).setText(R.string.input_ver_code);
		findViewById(R.id.left_back_btn).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}
}
