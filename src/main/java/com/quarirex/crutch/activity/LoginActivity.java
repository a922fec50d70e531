/*
 * Entry screen that logs in with account and password and offers register and reset-password
 * paths. The login request has no callback; its outcome arrives as a broadcast handled by
 * LoginReceiver, and isLoggingIn ties that broadcast to a request made here. On success the
 * credentials are saved, encrypted with DesUtil, along with the remember-me flag. When that flag
 * is set, a later onCreate fills the fields and logs in at once.
 */
package com.quarirex.crutch.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.quarirex.crutch.R;
import com.quarirex.crutch.entity.UserBean;
import com.quarirex.crutch.networkmanager.NetResult;
import com.quarirex.crutch.networkmanager.NetWorkManager;
import com.quarirex.crutch.service.DataCenterService;
import com.quarirex.crutch.utils.CommonHelper;
import com.quarirex.crutch.utils.ConfigurationData;
import com.quarirex.crutch.utils.ContextUtil;
import com.quarirex.crutch.utils.DesUtil;
import com.quarirex.crutch.utils.ToastUtils;
import com.quarirex.crutch.utils.UserTempData;
import com.torteren.datacenter.entity.UserLoginACK;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录界面（启动页）：账号密码登录、记住我自动登录、注册和找回密码入口
 */
public class LoginActivity extends Activity implements View.OnClickListener {

    private EditText edtAccount;
    private EditText edtPassword;
    private CheckBox cbxRemember;

    /**
     * These hold the values captured when login was sent. The receiver saves these rather than the
     * fields' current text, so what is stored matches what the server accepted.
     */
    private String account;
    private String password;
    /** 本界面发起的登录才由本界面处理（注册后的登录由设置密码界面处理） */
    private boolean isLoggingIn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // DataCenterService is started before any request is made from this screen.
        startService(new Intent(this, DataCenterService.class));

        edtAccount = (EditText) findViewById(R.id.login_account_et);
        edtPassword = (EditText) findViewById(R.id.login_password_et);
        cbxRemember = (CheckBox) findViewById(R.id.login_cbx_remenberme);
        findViewById(R.id.login_btn).setOnClickListener(this);
        findViewById(R.id.register_tv).setOnClickListener(this);
        findViewById(R.id.forget_tv).setOnClickListener(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.torteren.action.loginSuccess");
        filter.addAction("set_user_bean");
        // The receiver is registered before the auto-login call below, so the login broadcast
        // cannot arrive before anything is listening for it.
        ContextUtil.registerPrivateReceiver(this, receiver, filter);

        // 重置密码后带回的账号密码（可能为空）
        String accountText = getIntent().getStringExtra("account_text");
        // Extras from the reset-password flow take priority over auto-login and only fill the
        // fields; the user still has to press login.
        if (accountText != null) {
            edtAccount.setText(accountText);
            edtPassword.setText(getIntent().getStringExtra("password_text"));
        } else if (ConfigurationData.readSpDataBoolean(getApplicationContext(), "if_aouto_login", false)) {
            // 自动登录：使用保存的账号密码
            edtAccount.setText(ConfigurationData.readSpDecrypted(getApplicationContext(), "account"));
            edtPassword.setText(ConfigurationData.readSpDecrypted(getApplicationContext(), "password"));
            login();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.login_btn:
            login();
            break;
        case R.id.register_tv:
            startActivity(new Intent(this, RegisterActivity.class));
            break;
        case R.id.forget_tv:
            sendResetCode(edtAccount.getText().toString().trim());
            break;
        default:
            break;
        }
    }

    private void login() {
        account = edtAccount.getText().toString().trim();
        // The account is trimmed but the password is not, so leading or trailing spaces are part
        // of the password.
        password = edtPassword.getText().toString();
        if (TextUtils.isEmpty(account)) {
            ToastUtils.showLong(this, R.string.account_is_empty);
            return;
        }
        if (TextUtils.isEmpty(password)) {
            ToastUtils.showLong(this, R.string.password_is_empty);
            return;
        }
        // Checks run in order: account, password, connectivity. The first failure shows its toast
        // and nothing is sent.
        if (!ContextUtil.isNetworkConnected(this)) {
            ToastUtils.showLong(this, R.string.network_connection_is_broken);
            return;
        }
        // Set before sending, so the receiver treats the next loginSuccess broadcast as the answer
        // to this request.
        isLoggingIn = true;
        CommonHelper.showProgress(this, R.string.in_the_login);
        NetWorkManager.getInstance().requestLogin(account, password, getApplicationContext());
    }

    /**
     * 找回密码：向输入的手机号发送验证码，成功后进入验证码界面
     */
    private void sendResetCode(final String phone) {
        if (TextUtils.isEmpty(phone)) {
            ToastUtils.showLong(this, R.string.entry_phone_num);
            return;
        }
        CommonHelper.showProgress(this, R.string.sending);
        // The callback opens ValidationActivity with the phone number only when retCode is "0";
        // any other reply shows the server's message.
        NetWorkManager.getInstance().verifyMobile(phone, "", "1", new NetResult() {

            @Override
            public void onResult(int callingId, int reNet, byte[] data) {
                CommonHelper.closeProgress();
                if (data == null) {
                    ToastUtils.showLong(LoginActivity.this, R.string.request_error);
                    return;
                }
                try {
                    JSONObject obj = new JSONObject(new String(data));
                    if ("0".equals(obj.getString("retCode"))) {
                        Intent intent = new Intent(LoginActivity.this, ValidationActivity.class);
                        intent.putExtra("phone", phone);
                        startActivity(intent);
                    } else {
                        ToastUtils.showLong(LoginActivity.this, obj.getString("message"));
                    }
                } catch (JSONException e) {
                    ToastUtils.showLong(LoginActivity.this, R.string.request_error);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        CommonHelper.closeProgress();
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    class LoginReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torteren.action.loginSuccess".equals(action)) {
                if (!isLoggingIn) {
                    // 别处发起的登录（注册后的设置密码界面）成功：主界面由它打开，本界面关闭
                    if (-1 != intent.getIntExtra("user_id", -1)) {
                        finish();
                    }
                    return;
                }
                // This is cleared first, so any later loginSuccess broadcast takes the branch
                // above instead of being handled again here.
                isLoggingIn = false;
                CommonHelper.closeProgress();
                // A user_id extra of -1, or no user_id at all, means the login failed.
                if (-1 != intent.getIntExtra("user_id", -1)) {
                    ConfigurationData.saveSpDataString(getApplicationContext(), "account", DesUtil.encrypt(account, DesUtil.DES_KEY));
                    ConfigurationData.saveSpDataString(getApplicationContext(), "password", DesUtil.encrypt(password, DesUtil.DES_KEY));
                    // Credentials are saved even when remember-me is unchecked; only this flag
                    // decides whether onCreate logs in automatically next time.
                    ConfigurationData.saveSpDataBoolean(getApplicationContext(), "if_aouto_login", cbxRemember.isChecked());

                    ToastUtils.showLong(LoginActivity.this, R.string.login_success);
                    startActivity(new Intent(LoginActivity.this, MainActivity.class));
                    finish();
                } else {
                    // The failure text comes from the data extra when it is present, otherwise
                    // from a generic message.
                    String data = intent.getStringExtra("data");
                    if (!TextUtils.isEmpty(data)) {
                        ToastUtils.showLong(LoginActivity.this, data);
                    } else {
                        ToastUtils.showLong(LoginActivity.this, R.string.login_fail_try_later);
                    }
                }
            } else if ("set_user_bean".equals(action)) {
                // set_user_bean carries the login acknowledgement. It fills the shared UserBean
                // and caches it, whatever isLoggingIn says.
                UserLoginACK ack = (UserLoginACK) intent.getSerializableExtra("data");
                UserBean.getInstance().initData(ack);
                UserTempData.cacheUserBean(LoginActivity.this, UserBean.getInstance());
            }
        }
    }

    /**
     * The receiver is created during field initialisation, so it already exists when onCreate
     * registers it.
     */
    LoginReceiver receiver = new LoginReceiver();

}
