/*
 * Checks a verification code for the administrator's phone, or for the email when no phone is
 * given, before opening EntryDeviceDetailActivity. onCreate copies the device and admin extras and
 * the intent's flags into fields, shows where the code went, and starts the same 120-second resend
 * countdown as the other verification screen. Resending calls getBindRole with mImei and
 * mAck.userId and restarts the countdown only on retCode 0. A matched code goes on to the device
 * details with the ids and the code itself. The back button either exits the app or finishes,
 * depending on the stored flags.
 */
package com.quarirex.crutch.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quarirex.crutch.BaseActivity;
import com.quarirex.crutch.R;
import com.quarirex.crutch.networkmanager.NetResult;
import com.quarirex.crutch.networkmanager.NetWorkManager;
import com.quarirex.crutch.utils.ConfigurationData;
import com.quarirex.crutch.utils.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: VerifyIdentityActivity
 * @Description: 验证身份页面
 * 
 */
public class VerifyIdentityActivity extends BaseActivity implements OnClickListener {
	private EditText edtVerCode;
	private Button btnGetVerCode, btnNextStep;
	private int times = 120;
	private Runnable reSendRunnable;
	private TextView tvMobileNum;
	private String mImei, mAdminEmail;
	private String mAdminPhone;
	/**
	 * Stays 1 when the intent carries no role extra, and is passed on unchanged.
	 */
	private int mRole = 1;
	private String mSn, mAdminUId;
	/**
	 * The whole flags int of the starting intent, which the back button later compares for
	 * equality.
	 */
	private int flag = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_validation);
		initTitleBar();
		mImei = getIntent().getStringExtra("imei");
		mRole = getIntent().getIntExtra("role", 1);
		mAdminPhone = getIntent().getStringExtra("adminPhone");
		mAdminEmail = getIntent().getStringExtra("email");
		mSn = getIntent().getStringExtra("sn");
		mAdminUId = getIntent().getStringExtra("adminUserId");
		flag = getIntent().getFlags();
		edtVerCode = (EditText) findViewById(R.id.vercode_et);
		tvMobileNum = (TextView) fView(R.id.num_hint_tv);
		// Shows the phone when present, otherwise the email. The hint is hidden only when both are
		// empty.
		if (!TextUtils.isEmpty(mAdminPhone)) {
			tvMobileNum.setText(getString(R.string.vercode_send_to_num, mAdminPhone));
		} else {
			tvMobileNum.setText(getString(R.string.vercode_send_to_num, mAdminEmail));
		}
		tvMobileNum.setVisibility(View.VISIBLE);
		if (TextUtils.isEmpty(mAdminPhone) && TextUtils.isEmpty(mAdminEmail)) {
			tvMobileNum.setVisibility(View.GONE);
		}
		btnGetVerCode = (Button) findViewById(R.id.get_ver_code_btn);
		btnNextStep = (Button) findViewById(R.id.next_step_btn);
		btnGetVerCode.setOnClickListener(this);
		btnNextStep.setOnClickListener(this);
		initResendButton();
	}

	private void initResendButton() {
		btnGetVerCode.setText(getResources().getString(R.string.resend_validation_request, times));
		btnGetVerCode.setClickable(false);
		reSendRunnable = new Runnable() {

			@Override
			public void run() {
				times--;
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
		btnGetVerCode.removeCallbacks(reSendRunnable);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.next_step_btn:
			String verifyNo = edtVerCode.getText().toString();
			if (TextUtils.isEmpty(verifyNo)) {
				ToastUtils.showLong(this, R.string.entry_ver_code);
				return;
			}
			checkGuardianVCode(verifyNo);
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
		// Failure replies, a null reply and bad JSON all pass silently and leave the button as it
		// was.
		NetResult getBindRoleCB = new NetResult() {

			@Override
			public void onResult(int callingId, int reNet, byte[] data) {
				if (data != null) {
					try {
						JSONObject jo = new JSONObject(new String(data));
						if (jo != null) {
							String retCode = jo.getString("retCode");
							if ("0".equals(retCode)) {
								times = 120;
								btnGetVerCode.setClickable(false);
								btnGetVerCode.removeCallbacks(reSendRunnable);
								btnGetVerCode.postDelayed(reSendRunnable, 1000);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		};
		// Only the reply's retCode is read, and it alone decides whether the countdown restarts.
		NetWorkManager.getInstance().getBindRole(mImei, mAck.userId, getBindRoleCB);
	}

	/**
	 * @Title: checkGuardianVCode
	 * @Description: TODO(身份验证)
	 * @return void
	 */
	private void checkGuardianVCode(final String verifyNo) {
		// This local hides the field of the same name. It only tells the server which account type
		// is sent: "1" with the phone, "0" with the email.
		String flag;
		String account;
		// The phone wins when both are present, which matches what the hint shows.
		if (!TextUtils.isEmpty(mAdminPhone)) {
			flag = "1";
			account = mAdminPhone;
		} else {
			flag = "0";
			account = mAdminEmail;
		}
		NetWorkManager.getInstance().compareVerifyCode(account, verifyNo, flag, new NetResult() {

			@Override
			public void onResult(int callingId, int reNet, byte[] data) {
				JSONObject obj;
				String resCode;
				String msg;
				if (data != null) {
					try {
						obj = new JSONObject(new String(data));
						resCode = obj.getString("retCode");
						if ("0".equals(resCode)) {// 身份验证完成
							Intent intent = new Intent(VerifyIdentityActivity.this, EntryDeviceDetailActivity.class);
							intent.putExtra("imei", mImei);
							intent.putExtra("role", mRole);
							// The code just checked is passed on in the "code" extra.
							intent.putExtra("code", verifyNo);
							intent.putExtra("sn", mSn);
							intent.putExtra("adminUserId", mAdminUId);
							startActivity(intent);
							finish();
						} else {
							// A failure reply without message throws here and shows request_error.
							msg = obj.getString("message");
							ToastUtils.showLong(VerifyIdentityActivity.this, msg);
						}
					} catch (JSONException e) {
						ToastUtils.showLong(VerifyIdentityActivity.this, R.string.request_error);
					}
				} else {
					ToastUtils.showLong(VerifyIdentityActivity.this, R.string.request_error);
				}
			}
		});
	}

	private void initTitleBar() {
		((TextView) findViewById(R.id.title_tv)).setText(R.string.input_ver_code);
		findViewById(R.id.left_back_btn).setOnClickListener(new OnClickListener() {

			// The test is exact equality on the flags saved in onCreate, so a starting intent with
			// any other combination of flags just finishes.
			@Override
			public void onClick(View v) {
				// 由登录流程进入时，返回即退出应用
				if (1048577 == flag) {
					ConfigurationData.saveSpDataBoolean(getApplicationContext(), "if_aouto_login", false);
					exitApp();
				} else {
					finish();
				}
			}
		});

	}
}
