/*
 * Collects the wearer's profile through tap-to-edit fields, then binds the device on the server.
 * onCreate reads the device identity, the caller's role, the admin user id and an optional code
 * from intent extras. Each row opens a free-text dialog, a choice list or a date picker, and that
 * dialog writes straight into the row's TextView. Those TextViews are the only form state:
 * bindDevice reads them back, validates them and posts everything through NetWorkManager. On a
 * zero retCode it stores the new device, broadcasts the change and returns to MainActivity.
 */
package com.quarirex.crutch.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.quarirex.crutch.BaseActivity;
import com.quarirex.crutch.R;
import com.quarirex.crutch.entity.CurDeviceInfo;
import com.quarirex.crutch.entity.DeviceInfoBean;
import com.quarirex.crutch.networkmanager.HttpResultParser;
import com.quarirex.crutch.networkmanager.NetResult;
import com.quarirex.crutch.networkmanager.NetWorkManager;
import com.quarirex.crutch.utils.CommonHelper;
import com.quarirex.crutch.utils.ToastUtils;
import com.torteren.datacenter.aidl.HttpParam;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 录入佩戴者资料并绑定设备（管理员首次绑定，或监护人验证后加入）
 */
public class EntryDeviceDetailActivity extends BaseActivity implements OnClickListener {

    /**
     * The display fields also hold the form's values: bindDevice submits their current text, so an
     * untouched row is sent as an empty string.
     */
    private TextView tvName, tvBirthday, tvSex, tvHeight, tvWeight, tvRelation, tvPhoneNum;
    /**
     * These come from intent extras and any of them may be null; code is the only one left out of
     * the request when absent.
     */
    private String imei, sn, adminUserId, code;
    /**
     * The role is sent to the server, and 0 makes the device phone number mandatory in bindDevice.
     * It defaults to 1 when the extra is missing.
     */
    private int role;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entry_device_detail);
        ((TextView) findViewById(R.id.title_tv)).setText(R.string.edit_device_info);
        findViewById(R.id.left_back_btn).setOnClickListener(this);

        Intent intent = getIntent();
        imei = intent.getStringExtra("imei");
        sn = intent.getStringExtra("sn");
        role = intent.getIntExtra("role", 1);
        adminUserId = intent.getStringExtra("adminUserId");
        code = intent.getStringExtra("code");

        tvName = (TextView) findViewById(R.id.name_tv);
        tvBirthday = (TextView) findViewById(R.id.birthday_tv);
        tvSex = (TextView) findViewById(R.id.sex_tv);
        tvHeight = (TextView) findViewById(R.id.height_tv);
        tvWeight = (TextView) findViewById(R.id.weight_tv);
        tvRelation = (TextView) findViewById(R.id.relation_tv);
        tvPhoneNum = (TextView) findViewById(R.id.device_phone_tv);
        ((TextView) findViewById(R.id.serial_number_tv)).setText(getString(R.string.serial_number, imei));
        // The QR code row is hidden and the bind button is shown with the bind label; that button
        // is what triggers bindDevice.
        findViewById(R.id.qr_code_layout).setVisibility(View.GONE);
        Button btnBind = (Button) findViewById(R.id.bind_device_btn);
        btnBind.setText(R.string.bind);
        btnBind.setVisibility(View.VISIBLE);
        btnBind.setOnClickListener(this);
        // The name row listens on the TextView itself, while the other rows listen on their
        // enclosing layouts. That is why onClick matches name_tv but the *_layout ids for the
        // rest.
        tvName.setOnClickListener(this);
        findViewById(R.id.birthday_layout).setOnClickListener(this);
        findViewById(R.id.sex_layout).setOnClickListener(this);
        findViewById(R.id.height_layout).setOnClickListener(this);
        findViewById(R.id.weight_layout).setOnClickListener(this);
        findViewById(R.id.relation_layout).setOnClickListener(this);
        findViewById(R.id.device_phone_layout).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.left_back_btn:
            finish();
            break;
        case R.id.name_tv:
            // Length caps set here: nickname and custom relation 20, height and weight 3, phone
            // 12. showEditDialog applies each cap as an InputFilter.
            showEditDialog(tvName, R.string.entry_nickname, 20);
            break;
        case R.id.birthday_layout:
            showDatePicker();
            break;
        case R.id.sex_layout:
            // Only the second entry later maps to sex "2" in bindDevice; any other text, including
            // an unset field, is sent as "1".
            final String[] sexes = { getString(R.string.male), getString(R.string.fowle) };
            showChoice(sexes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    tvSex.setText(sexes[which]);
                }
            });
            break;
        case R.id.height_layout:
            showEditDialog(tvHeight, R.string.entry_height, 3);
            break;
        case R.id.weight_layout:
            showEditDialog(tvWeight, R.string.entry_weight, 3);
            break;
        case R.id.relation_layout:
            final String[] relations = { getString(R.string.son), getString(R.string.daughter), getString(R.string.other) };
            showChoice(relations, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Indices 0 and 1 are fixed relations. Index 2 (other) opens a free-text
                    // dialog instead, so the user types the relation, up to 20 characters.
                    if (which < 2) {
                        tvRelation.setText(relations[which]);
                    } else {
                        showEditDialog(tvRelation, R.string.entry_device_relation, 20);
                    }
                }
            });
            break;
        case R.id.device_phone_layout:
            showEditDialog(tvPhoneNum, R.string.entry_device_phone, 12);
            break;
        case R.id.bind_device_btn:
            bindDevice();
            break;
        default:
            break;
        }
    }

    /**
     * Shows a plain item list; tapping an item closes the list and passes the tapped index to
     * listener as which.
     */
    private void showChoice(String[] items, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).setItems(items, listener).show();
    }

    /**
     * Opens a one-field dialog prefilled with tv's current text. OK writes the trimmed input back
     * to tv and Cancel leaves tv unchanged. hint is a string resource id.
     */
    private void showEditDialog(final TextView tv, int hint, int maxLength) {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_edittext, null);
        final EditText edit = (EditText) dialogView.findViewById(R.id.dialog_edit);
        edit.setText(tv.getText().toString());
        edit.setHint(hint);
        // setFilters replaces any filters the layout declared, so this length cap is the only
        // input filter on the field.
        edit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
        final AlertDialog dialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).setView(dialogView).create();
        dialogView.findViewById(R.id.dialog_ok_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                tv.setText(edit.getText().toString().trim());
                dialog.dismiss();
            }
        });
        dialogView.findViewById(R.id.dialog_cancel_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Opens a date picker set to today's month and day two years back, and writes the chosen date
     * into tvBirthday.
     */
    private void showDatePicker() {
        Calendar calendar = Calendar.getInstance();
        // Picking 5 March 2020 delivers month 2, which is written as "2020-3-5", with no zero
        // padding.
        new DatePickerDialog(this, AlertDialog.THEME_HOLO_LIGHT, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // 与设备详情相同的 "年-月-日" 格式，月份从 1 开始
                tvBirthday.setText(year + "-" + (month + 1) + "-" + day);
            }
        }, calendar.get(Calendar.YEAR) - 2, calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Validates the form, builds the request parameters and submits them. The response callback is
     * responsible for closing the progress dialog it opens.
     */
    private void bindDevice() {
        String name = tvName.getText().toString();
        String phone = tvPhoneNum.getText().toString();
        // A name is required for every role; the phone number only for role 0.
        if (TextUtils.isEmpty(name)) {
            ToastUtils.showLong(this, R.string.entry_name);
            return;
        }
        // 管理员须填写设备号码
        if (role == 0 && TextUtils.isEmpty(phone)) {
            ToastUtils.showLong(this, R.string.please_entry_device_mobile_num);
            return;
        }
        List<HttpParam> params = new ArrayList<HttpParam>();
        params.add(new HttpParam("userid", String.valueOf(mAck.userId)));
        params.add(new HttpParam("imei", imei));
        params.add(new HttpParam("sn", sn));
        params.add(new HttpParam("role", String.valueOf(role)));
        params.add(new HttpParam("adminUserId", adminUserId));
        // When the intent had no code, the code parameter is left out entirely rather than sent
        // empty.
        if (code != null) {
            params.add(new HttpParam("code", code));
        }
        params.add(new HttpParam("nicName", name));
        // The displayed sex is compared with the fowle string: equal gives "2", and any other
        // text, including blank, gives "1".
        params.add(new HttpParam("sex", getString(R.string.fowle).equals(tvSex.getText().toString()) ? "2" : "1"));
        params.add(new HttpParam("birthday", tvBirthday.getText().toString()));
        params.add(new HttpParam("height", tvHeight.getText().toString()));
        params.add(new HttpParam("weight", tvWeight.getText().toString()));
        params.add(new HttpParam("relation_named", tvRelation.getText().toString()));
        params.add(new HttpParam("mobileno", phone));

        // The progress dialog stays up until onResult or onDestroy closes it.
        CommonHelper.showProgress(this, R.string.saveing_device_info);
        NetWorkManager.getInstance().bindDevice(params, new NetResult() {
            @Override
            public void onResult(int callingId, int reNet, byte[] data) {
                CommonHelper.closeProgress();
                // A null payload is treated as a failed request and the screen stays open for
                // another try.
                if (data == null) {
                    ToastUtils.showLong(EntryDeviceDetailActivity.this, R.string.save_device_info_fail);
                    return;
                }
                try {
                    JSONObject obj = new JSONObject(new String(data));
                    // Any retCode other than "0" shows the server's message. A missing retCode or
                    // message field throws JSONException and ends in the generic failure toast.
                    if (!"0".equals(obj.getString("retCode"))) {
                        ToastUtils.showLong(EntryDeviceDetailActivity.this, obj.getString("message"));
                        return;
                    }
                    DeviceInfoBean device = HttpResultParser.parseDeviceInfo(obj.getString("data"));
                    // mAck.sn is set to the bound sn even when the data field yields no device, so
                    // later screens switch to the new device either way.
                    mAck.sn = sn;
                    if (device != null) {
                        CurDeviceInfo.getInstance().initData(device);
                    }
                    // The broadcast lets receivers elsewhere react to the change of current
                    // device.
                    sendBroadcast(new Intent("action_change_sn"));
                    Intent intent = new Intent(EntryDeviceDetailActivity.this, MainActivity.class);
                    // With MainActivity already on the stack, CLEAR_TOP finishes the activities
                    // above it, so Back does not return into the bind flow.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } catch (JSONException e) {
                    ToastUtils.showLong(EntryDeviceDetailActivity.this, R.string.save_device_info_fail);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Closes a progress dialog that is still showing when the screen goes away before the
        // response arrives.
        CommonHelper.closeProgress();
        super.onDestroy();
    }
}
