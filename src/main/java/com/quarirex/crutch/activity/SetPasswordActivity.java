/*
 * Lets the user choose a new password, either to finish registering an account or to reset a
 * forgotten one; the choice depends on the launching intent's flags. Registration validates both
 * fields, calls registerUser and then logs in. The login result comes back as a broadcast to
 * RegisterReceiver, which posts LOGIN_SUCCESS or LOGIN_FAIL to mHandler. On success mHandler
 * stores the encrypted credentials and opens MainActivity. A reset calls updPassword and returns
 * to LoginActivity. The receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.quarirex.crutch.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarirex.crutch.R;
import com.quarirex.crutch.entity.UserBean;
import com.quarirex.crutch.networkmanager.NetResult;
import com.quarirex.crutch.networkmanager.NetWorkManager;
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
 * 设置密码界面，包括注册密码和修改密码
 * 
 */
public class SetPasswordActivity extends Activity implements View.OnClickListener {

    /**
     * Holds the whole flag word of the launching intent, not an extra. It is -1 until onCreate
     * reads it, and onCreate and onClick both compare it with 1048578.
     */
    private int flag = -1;
    private EditText edtPwd1;
    private EditText edtPwd2;
    private ImageView ivDel1;
    private ImageView ivDel2;
    private Button btnConfirm;

    /**
     * Read from the "account_text" and "verify_no" extras. account is used for registering, for
     * resetting and for the saved login.
     */
    private String account;
    private String verifyNo;

    /**
     * Message codes that RegisterReceiver posts to mHandler.
     */
    private static final int LOGIN_FAIL = -1;
    private static final int LOGIN_SUCCESS = 1;

    /**
     * Both bounds are inclusive: a password of 6 to 16 characters passes the length checks.
     */
    private static final int PWD_MIN_LENGTH = 6;
    private static final int PWD_MAX_LENGTH = 16;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setpassword);
        initTitleBar();
        initView();

        Intent intent = getIntent();
        // Any extra flag the caller adds changes this value, and then the reset comparison fails
        // and the register path runs instead.
        flag = intent.getFlags();
        account = intent.getStringExtra("account_text");
        verifyNo = intent.getStringExtra("verify_no");

        // this flag value marks the reset-password flow
        if (1048578 == flag) {
            btnConfirm.setText(R.string.confirm);
        }

        // Listens for the login result and for the user-data broadcast. Registration happens here,
        // before any click can start a login, so the result is never missed for lack of a
        // receiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.torteren.action.loginSuccess");
        filter.addAction("set_user_bean");
        ContextUtil.registerPrivateReceiver(this, receiver, filter);
    }

    private void initView() {
        edtPwd1 = (EditText) findViewById(R.id.pwd1_edt);
        edtPwd2 = (EditText) findViewById(R.id.pwd2_edt);

        ivDel1 = (ImageView) findViewById(R.id.pwd_clear1_iv);
        ivDel2 = (ImageView) findViewById(R.id.pwd_clear2_iv);

        btnConfirm = (Button) findViewById(R.id.confirm_btn);

        // Each clear icon is visible only while its field has text.
        edtPwd1.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s != null && s.length() > 0) {
                    ivDel1.setVisibility(View.VISIBLE);
                } else {
                    ivDel1.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        edtPwd2.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (s != null && s.length() > 0) {
                    ivDel2.setVisibility(View.VISIBLE);
                } else {
                    ivDel2.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        btnConfirm.setOnClickListener(this);
        ivDel1.setOnClickListener(this);
        ivDel2.setOnClickListener(this);

    }

    /**
     * Once the server returns retCode "0", the same account and pwd1 are used to log in at once.
     * Any other code shows the server's "message"; a missing message key throws JSONException and
     * falls through to the generic error toast.
     */
    private void registe(final String pwd1, String pwd2) {
        if (checkPwd(pwd1, pwd2)) {
            NetWorkManager.getInstance().registerUser(account, verifyNo, pwd1, new NetResult() {
                @Override
                public void onResult(int callingId, int reNet, byte[] data) {
                    if (data != null) {
                        try {
                            JSONObject obj = new JSONObject(new String(data));
                            String resCode = obj.getString("retCode");
                            if ("0".equals(resCode)) {
                                login(account, pwd1);
                            } else {
                                String msg = obj.getString("message");
                                ToastUtils.showLong(SetPasswordActivity.this, msg);
                            }
                        } catch (JSONException e) {
                            ToastUtils.showShort(SetPasswordActivity.this, R.string.request_error);
                        }
                    } else {
                        ToastUtils.showShort(SetPasswordActivity.this, R.string.request_error);
                    }
                }
            });
        }
    }

    /**
     * After a successful update the user goes to LoginActivity with empty account and password
     * extras. FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing LoginActivity in
     * the task, and this screen also calls finish.
     */
    private void resetPwd(String pwd1, String pwd2) {
        if (checkPwd(pwd1, pwd2)) {
            NetWorkManager.getInstance().updPassword(account, "", pwd1, new NetResult() {

                @Override
                public void onResult(int callingId, int reNet, byte[] data) {
                    if (data != null) {
                        try {
                            JSONObject obj = new JSONObject(new String(data));
                            String retCode = obj.getString("retCode");
                            if ("0".equals(retCode)) {

                                ToastUtils.showLong(SetPasswordActivity.this, R.string.pwd_set_success);

                                Intent intent = new Intent(SetPasswordActivity.this, LoginActivity.class);
                                intent.putExtra("account_text", "");
                                intent.putExtra("password_text", "");
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                finish();
                            } else {
                                ToastUtils.showLong(SetPasswordActivity.this, R.string.pwd_set_fail);
                            }
                        } catch (JSONException e) {
                            ToastUtils.showShort(SetPasswordActivity.this, R.string.request_error);
                        }
                    } else {
                        ToastUtils.showShort(SetPasswordActivity.this, R.string.request_error);
                    }
                }
            });
        }
    }

    /**
     * Nothing is returned here. The progress dialog stays up until mHandler receives the broadcast
     * result and closes it. With no network the method returns before showing progress, and the
     * user stays on this screen.
     */
    private void login(String account, String password) {
        if (!ContextUtil.isNetworkConnected(this)) {
            ToastUtils.showLong(this, R.string.network_connection_is_broken);
            return;
        }

        CommonHelper.showProgress(this, R.string.in_the_login);
        NetWorkManager.getInstance().requestLogin(account, password, getApplicationContext());
    }

    /**
     * Checks run in order and only the first failure is reported. For example, "abc" and "abcdef"
     * get the minimum-length message even though they also differ, while "abcdefg" typed twice
     * passes.
     */
    private boolean checkPwd(String pwd1, String pwd2) {
        boolean result = true;

        if (TextUtils.isEmpty(pwd1)) {
            ToastUtils.showLong(this, R.string.password_is_empty);
            result = false;
        } else if (TextUtils.isEmpty(pwd2)) {
            ToastUtils.showLong(this, R.string.hint_password_again);
            result = false;
        } else if (pwd1.length() < PWD_MIN_LENGTH || pwd2.length() < PWD_MIN_LENGTH) {
            ToastUtils.showLong(this, R.string.pwd_length_min);
            result = false;
        } else if (pwd1.length() > PWD_MAX_LENGTH || pwd2.length() > PWD_MAX_LENGTH) {
            ToastUtils.showLong(this, R.string.pwd_length_max);
            result = false;
        } else if (!pwd1.equals(pwd2)) {
            ToastUtils.showLong(this, R.string.pwd_discord);
            result = false;
        }
        return result;
    }

    private void initTitleBar() {
        ((TextView) findViewById(R.id.title_tv)).setText(R.string.set_pwd);
        findViewById(R.id.left_back_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

    }

    @Override
    protected void onDestroy() {
        // The progress dialog is closed first so it does not outlive the activity; the receiver
        // registered in onCreate is removed after super.onDestroy.
        CommonHelper.closeProgress();
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.confirm_btn:
            String pwd1 = edtPwd1.getText().toString();
            String pwd2 = edtPwd2.getText().toString();
            // The same flag test as in onCreate decides between resetting and registering.
            if (1048578 == flag) {
                resetPwd(pwd1, pwd2);
            } else {
                registe(pwd1, pwd2);
            }

            break;
        case R.id.pwd_clear1_iv:
            edtPwd1.setText(null);
            break;
        case R.id.pwd_clear2_iv:
            edtPwd2.setText(null);
            break;
        default:
            break;
        }
    }

    /**
     * Created during construction on the main thread, so handleMessage runs there and can touch
     * the views and show toasts.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            // Shows the failure text carried in msg.obj if there is one, and closes this screen in
            // either case.
            case LOGIN_FAIL:
                CommonHelper.closeProgress();
                String data = (String) msg.obj;
                if (!TextUtils.isEmpty(data)) {
                    ToastUtils.showLong(SetPasswordActivity.this, data);
                } else {
                    ToastUtils.showLong(SetPasswordActivity.this, R.string.login_fail_try_later);
                }
                finish();
                break;
            // The Bundle in msg.obj is not read. The saved account comes from the field, and the
            // password comes from the first password field, trimmed.
            case LOGIN_SUCCESS:
                CommonHelper.closeProgress();

                String accountStr = account;
                String passwordStr = edtPwd1.getText().toString().trim();
                // Both values are encrypted with DesUtil using DesUtil.DES_KEY before they go into
                // shared preferences under "account" and "password".
                accountStr = DesUtil.encrypt(accountStr, DesUtil.DES_KEY);
                passwordStr = DesUtil.encrypt(passwordStr, DesUtil.DES_KEY);
                ConfigurationData.saveSpDataString(getApplicationContext(), "account", accountStr);
                ConfigurationData.saveSpDataString(getApplicationContext(), "password", passwordStr);

                // The key string must match exactly wherever the auto-login flag is read.
                ConfigurationData.saveSpDataBoolean(getApplicationContext(), "if_aouto_login", true);

                ToastUtils.showLong(SetPasswordActivity.this, R.string.login_success);
                Intent intent = new Intent(SetPasswordActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
                break;

            default:
                break;
            }
        }
    };

    /**
     * Turns the login broadcast into a handler message and stores user data sent with
     * "set_user_bean".
     */
    class RegisterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A missing user_id defaults to -1, so a login broadcast without it is treated as a
            // failure and its "data" text is shown.
            int userId = intent.getIntExtra("user_id", -1);
            if ("com.torteren.action.loginSuccess".equals(action)) {
                Message msg = mHandler.obtainMessage();

                if (-1 != userId) {
                    msg.what = LOGIN_SUCCESS;
                    Bundle bundle = new Bundle();
                    bundle.putString("user_head_icon", intent.getStringExtra("user_head_icon"));
                    bundle.putString("sn", intent.getStringExtra("sn"));
                    bundle.putInt("user_id", userId);
                    msg.obj = bundle;
                } else {
                    msg.what = LOGIN_FAIL;
                    msg.obj = intent.getStringExtra("data");
                }
                mHandler.sendMessage(msg);
            } else if ("set_user_bean".equals(action)) {
                // Fills the shared UserBean instance from the received UserLoginACK and then
                // caches it through UserTempData.
                UserLoginACK ack = (UserLoginACK) intent.getSerializableExtra("data");
                UserBean.getInstance().initData(ack);
                UserTempData.cacheUserBean(SetPasswordActivity.this, UserBean.getInstance());
            }
        }

    }

    /**
     * Created as a field during construction, so it exists before onCreate registers it and
     * onDestroy unregisters it.
     */
    RegisterReceiver receiver = new RegisterReceiver();

}
