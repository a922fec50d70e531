/*
 * Changes the signed-in account's password. submit validates the three inputs locally and reads
 * the stored account, decrypting it with DesUtil. It then sends the old and new passwords through
 * NetWorkManager.updPassword. On a zero retCode the saved encrypted password is replaced, so
 * LoginActivity's next auto-login uses the new one.
 */
package com.quarirex.crutch.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.quarirex.crutch.BaseActivity;
import com.quarirex.crutch.R;
import com.quarirex.crutch.networkmanager.NetResult;
import com.quarirex.crutch.networkmanager.NetWorkManager;
import com.quarirex.crutch.utils.CommonHelper;
import com.quarirex.crutch.utils.ConfigurationData;
import com.quarirex.crutch.utils.DesUtil;
import com.quarirex.crutch.utils.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改密码：旧密码 + 新密码（两次）
 */
public class ModifyPasswordActivity extends BaseActivity implements View.OnClickListener {

    /**
     * These are inclusive bounds on the new password's length: 6 and 16 characters pass, 5 and 17
     * are rejected. The old password is not length-checked.
     */
    private static final int PWD_MIN_LENGTH = 6;
    private static final int PWD_MAX_LENGTH = 16;

    private EditText edtOldPwd, edtNewPwd, edtNewPwd2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_pwd);
        ((TextView) findViewById(R.id.title_tv)).setText(R.string.pwd_alter);
        findViewById(R.id.left_back_btn).setOnClickListener(this);
        edtOldPwd = (EditText) findViewById(R.id.old_psw_edt);
        edtNewPwd = (EditText) findViewById(R.id.password_edt);
        edtNewPwd2 = (EditText) findViewById(R.id.submit_pwd_edt);
        findViewById(R.id.submit_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.left_back_btn:
            finish();
            break;
        case R.id.submit_btn:
            // Passwords are passed untrimmed, so spaces count toward the length and toward the
            // comparison of the two new entries.
            submit(edtOldPwd.getText().toString(), edtNewPwd.getText().toString(), edtNewPwd2.getText().toString());
            break;
        default:
            break;
        }
    }

    /**
     * Checks run in order and stop at the first failure: each field non-empty, then the new
     * password's length, then the two new entries equal. For example, "abc" in both new fields
     * fails on length before the match is checked.
     */
    private void submit(String oldPwd, final String newPwd, String newPwd2) {
        if (TextUtils.isEmpty(oldPwd)) {
            ToastUtils.showLong(this, R.string.please_entry_old_pwd);
            return;
        } else if (TextUtils.isEmpty(newPwd)) {
            ToastUtils.showLong(this, R.string.entry_new_pwd);
            return;
        } else if (TextUtils.isEmpty(newPwd2)) {
            ToastUtils.showLong(this, R.string.hint_password_again);
            return;
        } else if (newPwd.length() < PWD_MIN_LENGTH) {
            ToastUtils.showLong(this, R.string.pwd_length_min);
            return;
        } else if (newPwd.length() > PWD_MAX_LENGTH) {
            ToastUtils.showLong(this, R.string.pwd_length_max);
            return;
        } else if (!newPwd.equals(newPwd2)) {
            ToastUtils.showLong(this, R.string.pwd_discord);
            return;
        }

        // The account comes from the preference LoginActivity writes after a successful login; it
        // is empty when nothing is stored.
        String account = ConfigurationData.readSpDataString(getApplicationContext(), "account", "");
        try {
            // A decryption failure is only logged and does not stop the request.
            account = DesUtil.decrypt(account, DesUtil.DES_KEY);
        } catch (Exception e) {
            e.printStackTrace();
        }
        CommonHelper.showProgress(this, R.string.updateding_pwd);
        NetWorkManager.getInstance().updPassword(account, oldPwd, newPwd, new NetResult() {

            @Override
            public void onResult(int callingId, int reNet, byte[] data) {
                CommonHelper.closeProgress();
                // A null payload and malformed JSON show the same failure toast, and the saved
                // password is left unchanged in both cases.
                if (data == null) {
                    ToastUtils.showLong(ModifyPasswordActivity.this, R.string.update_pwd_fail);
                    return;
                }
                try {
                    JSONObject obj = new JSONObject(new String(data));
                    if ("0".equals(obj.getString("retCode"))) {
                        // 自动登录用新密码
                        ConfigurationData.saveSpDataString(getApplicationContext(), "password",
                                DesUtil.encrypt(newPwd, DesUtil.DES_KEY));
                        ToastUtils.showLong(ModifyPasswordActivity.this, R.string.update_pwd_success);
                        finish();
                    } else {
                        ToastUtils.showLong(ModifyPasswordActivity.this, obj.getString("message"));
                    }
                } catch (JSONException e) {
                    ToastUtils.showLong(ModifyPasswordActivity.this, R.string.update_pwd_fail);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Closes a progress dialog that is still showing when the screen is destroyed before the
        // reply arrives.
        CommonHelper.closeProgress();
        super.onDestroy();
    }
}
