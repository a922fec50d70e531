/*
 * Shows the device's phone number and lets an administrator edit it and send it to the server.
 * onCreate fills the text view from the CurDeviceInfo singleton and shows the save button only
 * when the "isAdmin" preference is true. Tapping the number opens an edit dialog, for admins only,
 * that writes back into the same text view, so the view holds the pending value. Save validates
 * that text and posts it with sn and userId through updDeviceInfo. The callback parses retCode and
 * message from the response, and on success it updates the cached number.
 */
package com.quarirex.crutch.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quarirex.crutch.BaseActivity;
import com.quarirex.crutch.R;
import com.quarirex.crutch.entity.CurDeviceInfo;
import com.quarirex.crutch.networkmanager.NetResult;
import com.quarirex.crutch.networkmanager.NetWorkManager;
import com.quarirex.crutch.utils.CommonHelper;
import com.quarirex.crutch.utils.SPUtils;
import com.quarirex.crutch.utils.ToastUtils;
import com.quarirex.crutch.utils.ValidationUtils;
import com.torteren.datacenter.aidl.HttpParam;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceMobileNumActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Holds this activity and serves as the Context for dialogs, toasts and preference reads.
     */
    private Context context = this;

    private TextView tvMobileNum;
    private Button btnSave;
    /**是否为管理员*/
    private boolean isAdmin = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_num);
        initTitleBar();
        tvMobileNum = (TextView) fView(R.id.mobile_num_tv);
        btnSave = (Button) fView(R.id.save_btn);

        // The text view is the only holder of the value to save, so a number edited in the dialog
        // stays unsent until the save button is pressed.
        tvMobileNum.setText(CurDeviceInfo.getInstance().getPhoneNum());
        tvMobileNum.setOnClickListener(this);
        btnSave.setOnClickListener(this);
        // The flag is read once per creation and defaults to false when the key is absent; it
        // controls both the save button's visibility and whether the number can be edited.
        isAdmin = SPUtils.getBooleanValue(context, "isAdmin",false);
        if(isAdmin){
            btnSave.setVisibility(View.VISIBLE);
        }else{
            btnSave.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mobile_num_tv:
                // For non-admins a tap on the number does nothing.
                if(isAdmin){
                    showEditDialog(tvMobileNum);
                }
                break;
            case R.id.save_btn:
                String mobileNum = tvMobileNum.getText().toString();
                // The empty check comes before isMobileNO so that an empty field gets its own
                // prompt rather than the invalid-number message.
                if(TextUtils.isEmpty(mobileNum)){
                    ToastUtils.showLong(context,R.string.entry_phone_num);
                    return;
                }
                if(!ValidationUtils.isMobileNO(mobileNum)){
                    ToastUtils.showLong(context,R.string.entry_correct_phone_num);
                    return;
                }
                // The number is sent under the key "mobileno"; the same item is handed to
                // saveDeviceInfo so the callback can cache item.value once the server accepts it.
                HttpParam item = new HttpParam("mobileno",mobileNum);
                saveDeviceInfo(item);
                break;
            default:
                break;
        }
    }

    private void showEditDialog(final TextView tv) {
        View entryView = LayoutInflater.from(context).inflate(R.layout.dialog_edittext, null);
        final EditText edit = (EditText) entryView.findViewById(R.id.dialog_edit);
        edit.setText(tv.getText().toString());
        edit.setHint(R.string.entry_device_phone);
        // The length filter caps typing at 12 characters, but the format is checked only when
        // saving.
        final int maxLenght = 12;
        InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter.LengthFilter(maxLenght);
        edit.setFilters(filters);
        Button okBtn = (Button) entryView.findViewById(R.id.dialog_ok_btn);
        Button cancelBtn = (Button) entryView.findViewById(R.id.dialog_cancel_btn);
        final AlertDialog dialog = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT)
                .setView(entryView).create();
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String value = edit.getText().toString();
                // OK copies the text into the view without any validation.
                tv.setText(value);
                dialog.dismiss();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * 保存设备信息
     */
    private void saveDeviceInfo(final HttpParam item) {
        // The request always carries sn and userId first, followed by the single field being
        // changed.
        List<HttpParam> params = new ArrayList<HttpParam>();
        params.add(new HttpParam("sn", mAck.sn));
        params.add(new HttpParam("userId", String.valueOf(mAck.userId)));
        params.add(item);
        NetWorkManager.getInstance().updDeviceInfo(params, new NetResult() {
            @Override
            public void onResult(int callingId, int reNet, byte[] data) {
                // The progress dialog is closed before the branches, so it is closed whatever the
                // outcome.
                CommonHelper.closeProgress();

                if (data != null) {
                    try {
                        // getString throws JSONException when "retCode" or "message" is missing,
                        // which lands in the catch and shows the failure toast.
                        JSONObject obj = new JSONObject(new String(data));
                        String resultCode = obj.getString("retCode");
                        String msg = obj.getString("message");
                        if ("0".equals(resultCode)) {
                            ToastUtils.showLong(DeviceMobileNumActivity.this, R.string.save_device_info_success);
                            // On retCode "0", the cached phone number is the one that was sent.
                            // The change is then announced with the "baby_info_change" broadcast.
                            CurDeviceInfo.getInstance().setPhoneNum(item.value);
                            sendBroadcast(new Intent("baby_info_change"));
                        } else {
                            // For a non-zero code the server's message is shown as is, and the
                            // cached number stays unchanged.
                            ToastUtils.showLong(DeviceMobileNumActivity.this, msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToastUtils.showLong(DeviceMobileNumActivity.this, R.string.save_device_info_fail);
                    }
                } else {
                    // A null body is reported with the same generic failure toast as a parse
                    // error.
                    ToastUtils.showLong(DeviceMobileNumActivity.this, R.string.save_device_info_fail);
                }
            }
        });
    }

    /**
     * The back button finishes the activity without saving, so any unsaved dialog edit is
     * discarded.
     */
    private void initTitleBar() {
        ((TextView) findViewById(R.id.title_tv)).setText(R.string.bind_mobile_num);
        findViewById(R.id.left_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
