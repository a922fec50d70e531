/*
 * Lets the user type or scan a device IMEI and asks the server for the user's role on that device.
 * The scanner sends its code back through onActivityResult into the IMEI field; confirm hides the
 * keyboard and sends the role query. Role 0 goes straight to EntryDeviceDetailActivity. Any other
 * role first shows a confirmation dialog that leads to VerifyIdentityActivity with the admin's
 * details. Both paths close this screen.
 */
package com.quarirex.crutch.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quarirex.crutch.BaseActivity;
import com.quarirex.crutch.R;
import com.quarirex.crutch.networkmanager.NetResult;
import com.quarirex.crutch.networkmanager.NetWorkManager;
import com.quarirex.crutch.utils.ToastUtils;
import com.quarirex.crutch.zxing.CaptureActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: BindDeviceActivity
 * @Description: 绑定画面
 */
public class BindDeviceActivity extends BaseActivity implements View.OnClickListener{
    private Button btnRichscan;
    private Button btnConfirm;
    private EditText edtIMEI;
    private InputMethodManager manager;
    /**
     * User id from the intent, 0 if absent; it is used only when mAck is null.
     */
    private int mUserId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_device);
        initTitleBar();
        manager = (InputMethodManager) getSystemService
                (Context.INPUT_METHOD_SERVICE);
        mUserId = getIntent().getIntExtra("user_id", 0);
        edtIMEI = (EditText) findViewById(R.id.bind_device_imei_edt);
        /* 扫描二维码 */
        btnRichscan = (Button) findViewById(R.id.richscan_btn);
        /* 确认绑定 */
        btnConfirm = (Button) findViewById(R.id.confirm_btn);
        btnRichscan.setOnClickListener(this);
        btnConfirm.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            /* 扫描二维码 */
            case R.id.richscan_btn:
                intent = new Intent(this, CaptureActivity.class);
                startActivityForResult(intent, 0);
                break;
            /* 确认绑定 */
            case R.id.confirm_btn:
                String imei = edtIMEI.getText().toString();
                // Empty input never reaches the server; a toast asks for an IMEI instead.
                if (!TextUtils.isEmpty(imei)) {
                    hideKeyboard();
                    getBindRole(imei);
                }else{
                    ToastUtils.showLong(this,R.string.please_input_imei);
                }
                break;
            default:
                break;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any successful result that carries data counts as a scan, whatever the request code, and
        // its barcode extra replaces the field text.
        if (resultCode == RESULT_OK && data != null) {
            String imei = data.getStringExtra("barcode");
            edtIMEI.setText(imei);
        }

    }

    /**
     * @Title: hideKeyboard
     * @Description: 隐藏软件盘
     */
    private void hideKeyboard() {
        // Hides the keyboard only when the window's soft input state is not already hidden and a
        // view has focus, because the window token comes from the focused view.
        final int softInputMode = getWindow().getAttributes().softInputMode;
        if (softInputMode != WindowManager.LayoutParams
                .SOFT_INPUT_STATE_HIDDEN && getCurrentFocus() != null)
            manager.hideSoftInputFromWindow(
                    BindDeviceActivity.this.getCurrentFocus()
                            .getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * 获取IMEI身份
     */
    private void getBindRole(final String imei) {
        // Takes the user id from mAck when available, otherwise the one from the intent.
        int userId;
        if (mAck != null) {
            userId = mAck.userId;
        } else {
            userId = mUserId;
        }
        // The button stays disabled while the request runs so repeated taps cannot send duplicate
        // queries; every callback enables it again.
        btnConfirm.setEnabled(false);
        NetWorkManager.getInstance().getBindRole(imei, userId,
                new NetResult() {
                    @Override
                    public void onResult(int callingId, int reNet, byte[]
                            data) {
                        btnConfirm.setEnabled(true);
                        // A null body ends with only the button restored and no message.
                        if (data != null) {
                            try {
                                JSONObject jo = new JSONObject(new String
                                        (data));
                                if (jo != null) {
                                    String retCode = jo.getString("retCode");
                                    String message = jo.optString("message");
                                    // retCode is read as a string and compared to "0". A missing
                                    // retCode, userId, sn or mobileno throws and ends in the
                                    // request_error toast, while simPhone and email default to
                                    // empty.
                                    if ("0".equals(retCode)) {
                                        jo = jo.getJSONObject("data");
                                        /* 身份标识:0管理员 */
                                        int role = jo.optInt("role", 1);
                                        /* 管理员用户ID*/
                                        String adminUserId = jo.getString
                                                ("userId");
                                        /* 设备SN号*/
                                        String sn = jo.getString("sn");
                                        /* 管理员手机号*/
                                        String adminPhone = jo.getString
                                                ("mobileno");
                                        /* 设备SIM卡号码*/
                                        String devicePhone = jo.optString
                                                ("simPhone");
                                        /* 管理员邮箱 */
                                        String adminEmail = jo.optString
                                                ("email");
                                        // A missing role defaults to 1 and takes the dialog path;
                                        // only role 0 skips verification.
                                        if (role == 0) {
                                            Intent intent = new Intent(BindDeviceActivity.this,EntryDeviceDetailActivity.class);
                                            intent.putExtra("imei",imei); //设备IMEI号
                                            intent.putExtra("sn",sn);
                                            intent.putExtra("role",role); //身份标识
                                            intent.putExtra("adminUserId",adminUserId); //管理员用户ID
                                            startActivity(intent);
                                            finish();
                                        } else {
                                            showBindDeviceDialog(role, imei,
                                                    adminPhone,sn,
                                                    adminUserId ,
                                                    devicePhone ,
                                                    adminEmail);
                                        }
                                    } else {
                                        // A failure with an empty message shows nothing.
                                        if (!TextUtils.isEmpty(message)) {
                                            ToastUtils.showLong(
                                                    BindDeviceActivity.this,
                                                    message);
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                ToastUtils.showLong(BindDeviceActivity.this, R.string.request_error);
                            }
                        }
                    }
                });
    }

    /** 绑定设备 */
    private void showBindDeviceDialog(final int role, final String imei,
                                      final String adminPhone,final String sn,
                                      final String adminUId,
                                      final String devicePhone,
                                      final String adminEmail) {

        // The dialog uses a custom layout, and only its title text and its OK and cancel buttons
        // are wired.
        View DialogView = LayoutInflater.from(this).inflate(R.layout
                .dialog_message, null);
        TextView msgTv = (TextView) DialogView.findViewById(R.id
                .dialog_title);
        Button okBtn = (Button) DialogView.findViewById(R.id
                .dialog_ok_btn);
        Button cancelBtn = (Button) DialogView.findViewById(R.id
                .dialog_cancel_btn);
        msgTv.setText(R.string.guardian_bind_device_msg);
        final AlertDialog dialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).setView
                (
                DialogView).create();
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OK forwards all the admin and device details to verification and closes this
                // screen.
                dialog.dismiss();
                Intent intent = new Intent(BindDeviceActivity.this,
                        VerifyIdentityActivity.class);
                intent.putExtra("imei", imei);
                intent.putExtra("role", role);
                intent.putExtra("adminPhone", adminPhone);
                intent.putExtra("sn",sn);
                intent.putExtra("adminUserId",adminUId);
                intent.putExtra("devicePhone",devicePhone);
                intent.putExtra("email",adminEmail);
                startActivity(intent);
                finish();

            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only dismisses the dialog, so the IMEI stays in the field for another
                // try.
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Sets the title and makes the back button close the screen without binding.
     */
    private void initTitleBar() {
        TextView title_tv = (TextView) findViewById(R.id.title_tv);
        title_tv.setText(R.string.add_device);
        findViewById(R.id.left_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                BindDeviceActivity.this.finish();
            }
        });
    }
}
