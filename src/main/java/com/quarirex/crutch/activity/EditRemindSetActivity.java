/*
 * Creates or edits a reminder, made up of a time, a set of weekdays, a remark and an on/off
 * switch, and submits it to the server. An optional serialized RemindSetBean in the "bean" extra
 * prefills the fields, and its id turns the request into an update; without a bean the time
 * defaults to 08:00. The weekdays are carried as a seven-character string in Monday-to-Sunday
 * order, where '0' means selected and '1' means not selected. Radio presets tick the boxes in
 * bulk, and time and remark are edited through dialogs that write back into their text views. Save
 * validates the remark, builds the parameters, calls updateRemind, and on success returns
 * RESULT_OK and finishes.
 */
package com.quarirex.crutch.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.quarirex.crutch.BaseActivity;
import com.quarirex.crutch.R;
import com.quarirex.crutch.entity.RemindSetBean;
import com.quarirex.crutch.networkmanager.NetResult;
import com.quarirex.crutch.networkmanager.NetWorkManager;
import com.quarirex.crutch.utils.CommonHelper;
import com.quarirex.crutch.utils.ToastUtils;
import com.quarirex.crutch.view.PickerView;
import com.torteren.datacenter.aidl.HttpParam;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 编辑提醒设置页面
 *
 */
public class EditRemindSetActivity extends BaseActivity implements
        View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    /**
     * The index order, Monday to Sunday, sets each day's character position in alertdate; the
     * workday and day-off presets treat the last two indices as the weekend.
     */
    private int[] mBoxIds = new int[]{R.id.mon_cbox, R.id.tue_cbox,
            R.id.wed_cbox, R.id.thu_cbox, R.id.fri_cbox, R.id.sat_cbox, R.id.sun_cbox
    };

    /**
     * 星期-周一，星期-周二，..., 星期-周日
     */
    private CheckBox mBoxWeeks[];

    private RadioGroup mRadioGroup;

    /**
     * Reminder on/off switch: checked is sent as isopen "1" and unchecked as "2".
     */
    private CheckBox mSwitchCb;

    private TextView tvRemindTime;
    private TextView tvMarkedWords;

    /**
     * Null when creating a reminder; when present, its id is sent so the save becomes an update.
     */
    private RemindSetBean bean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_time);
        initTitleBar();
        fView(R.id.time_quantum_layout).setVisibility(View.GONE);
        tvRemindTime = (TextView) fView(R.id.time_set_tv);
        tvRemindTime.setOnClickListener(this);
        mRadioGroup = (RadioGroup) fView(R.id.radio_group);
        mRadioGroup.setOnCheckedChangeListener(this);
        fView(R.id.dayoff_rb).setVisibility(View.GONE);
        fView(R.id.layout).setOnClickListener(this);
        int len = mBoxIds.length;
        mBoxWeeks = new CheckBox[len];
        for (int i = 0; i < len; i++) {
            mBoxWeeks[i] = (CheckBox) fView(mBoxIds[i]);
        }
        fView(R.id.marked_words_ll).setOnClickListener(this);
        tvMarkedWords = (TextView) fView(R.id.marked_words_tv);
        mSwitchCb = (CheckBox) fView(R.id.switch_cb);
        fView(R.id.save_btn).setOnClickListener(this);

        // The hour and minute values are zero-padded to two digits ("00".."23", "00".."59"), so
        // picked times read like "08:05" and PickerView.setSelected can match the "HH:mm" text
        // piece by piece.
        for (int i = 0; i < 24; i++) {
            hour.add(i < 10 ? "0" + i : "" + i);
        }

        for (int i = 0; i < 60; i++) {
            minute.add(i < 10 ? "0" + i : "" + i);
        }

        initData();
    }

    private void initData() {
        bean = (RemindSetBean) getIntent().getSerializableExtra("bean");
        if (bean != null) {
            // alerttime is shown as stored; the time picker later splits it on ':'.
            tvRemindTime.setText(bean.alerttime);
            String date = bean.alertdate;
            // Precondition: alertdate is non-null and has at most seven characters, one per
            // checkbox; a shorter string leaves the remaining boxes unchecked.
            for (int i = 0; i < date.length(); i++) {
                char c = date.charAt(i);
                // '0' ticks a box, so "0000011" ticks Monday to Friday and leaves the weekend
                // unticked.
                mBoxWeeks[i].setChecked("0".equals(String.valueOf(c)));
            }
            tvMarkedWords.setText(bean.remark);
            // Only an openFlag of exactly "1" turns the switch on; any other value, including
            // null, leaves it off.
            mSwitchCb.setChecked("1".equals(bean.openFlag));
        } else {
            tvRemindTime.setText("08:00");
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.save_btn:
                addOrUpdateData();
                break;
            case R.id.time_set_tv:
                showTimePickerDialog(tvRemindTime);
                break;
            case R.id.marked_words_ll:
                showMarkedWordsDialog(tvMarkedWords);
                break;

            default:
                break;
        }
    }

    /**
     * Filled once in onCreate and shared by every time picker dialog this activity opens.
     */
    List<String> hour = new ArrayList<String>();
    List<String> minute = new ArrayList<String>();

    private void showTimePickerDialog(final TextView tv) {
        View entryView = LayoutInflater.from(this).inflate(R.layout.dialog_time_picker, null);
        final PickerView pvHour = (PickerView) entryView.findViewById(R.id.hour_pv);
        final PickerView pvMinute = (PickerView) entryView.findViewById(R.id.minute_pv);
        Button btnConfirm = (Button) entryView.findViewById(R.id.dialog_ok_btn);
        Button btnCancel = (Button) entryView.findViewById(R.id.dialog_cancel_btn);
        pvHour.setData(hour);
        pvMinute.setData(minute);
        String time = tv.getText().toString();
        // If the text has no ':', index [1] throws and is caught, so the hour may already be
        // selected while the minute keeps the picker's default.
        try {
            pvHour.setSelected(time.split(":")[0]);
            pvMinute.setSelected(time.split(":")[1]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        final AlertDialog dialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).setView(entryView).create();

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These locals shadow the hour and minute list fields.
                String hour = pvHour.getSelected();
                String minute = pvMinute.getSelected();

                tv.setText(hour + ":" + minute);

                Log.d(TAG, "time:" + tv.getText().toString());
                dialog.dismiss();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }


    private void showMarkedWordsDialog(final TextView tv) {
        View entryView = LayoutInflater.from(this).inflate(R.layout.dialog_edittext, null);
        final EditText edit = (EditText) entryView.findViewById(R.id.dialog_edit);
        edit.setHint(R.string.entry_marked_words);
        edit.setText(tv.getText().toString());

        final AlertDialog dialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
                .setView(entryView).create();
        View btnOK = entryView.findViewById(R.id.dialog_ok_btn);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The remark is copied without checks; an empty one is rejected only when saving.
                tv.setText(edit.getText().toString());

                dialog.dismiss();
            }
        });

        View btnCancel = entryView.findViewById(R.id.dialog_cancel_btn);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.everyday_rb:
                for (CheckBox cbox : mBoxWeeks) {
                    cbox.setChecked(true);
                }
                break;
            case R.id.workday_rb:
                // With seven boxes, indices 0–4 (Monday to Friday) are ticked and indices 5–6 are
                // unticked.
                for (int i = 0; i < mBoxWeeks.length; i++) {
                    if (i < mBoxWeeks.length - 2) {
                        mBoxWeeks[i].setChecked(true);
                    } else {
                        mBoxWeeks[i].setChecked(false);
                    }
                }
                break;
            case R.id.dayoff_rb:
                for (int i = 0; i < mBoxWeeks.length; i++) {
                    if (i < mBoxWeeks.length - 2) {
                        mBoxWeeks[i].setChecked(false);
                    } else {
                        mBoxWeeks[i].setChecked(true);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 修改或新增提醒配置
     */
    private void addOrUpdateData() {
        String remark = tvMarkedWords.getText().toString();
        // The remark is required; the request is not sent without it.
        if (TextUtils.isEmpty(remark)) {
            ToastUtils.showLong(this, R.string.entry_marked_words);
            return;
        }

        String alertTime = tvRemindTime.getText().toString();
        StringBuilder alertDate = new StringBuilder();
        // Each box maps to one character with the inverted encoding: ticked gives 0 and unticked
        // gives 1, so ticking Monday and Wednesday yields "0101111".
        for (CheckBox cb : mBoxWeeks) {
            alertDate.append(cb.isChecked() ? 0 : 1);
        }

        List<HttpParam> params = new ArrayList<HttpParam>();
        if (bean != null) {
            // The id is added only when editing; without it the server receives no id for the
            // reminder.
            params.add(new HttpParam("id", bean.id));
        }
        params.add(new HttpParam("sn", mAck.sn));
        // The key here is "userid" in lowercase, unlike the "userId" spelling some other requests
        // use.
        params.add(new HttpParam("userid", String.valueOf(mAck.userId)));
        params.add(new HttpParam("alerttime", alertTime));
        params.add(new HttpParam("alertdate", alertDate.toString()));
        params.add(new HttpParam("remark", remark));
        // With no day ticked the string is "1111111", and isopen is forced to "2" (off) whatever
        // the switch shows; otherwise the switch decides between "1" and "2".
        if ("1111111".equals(alertDate.toString())) {
            params.add(new HttpParam("isopen", String.valueOf(2)));
        } else {
            params.add(new HttpParam("isopen", mSwitchCb.isChecked() ? "1" : "2"));
        }
        // The progress dialog is closed in the callback and again in onDestroy, so it does not
        // outlive the activity if the response is still pending when the activity is destroyed.
        CommonHelper.showProgress(this, getString(R.string.submitting_data));
        NetWorkManager.getInstance().updateRemind(params, new NetResult() {
            @Override
            public void onResult(int callingId, int reNet, byte[] data) {
                CommonHelper.closeProgress();

                if (data != null) {
                    try {
                        JSONObject jo = new JSONObject(new String(data));
                        String retCode = jo.getString("retCode");
                        String msg = jo.getString("message");
                        if ("0".equals(retCode)) {
                            // On success a non-empty server message is preferred over the default
                            // success text.
                            if (TextUtils.isEmpty(msg)) {
                                ToastUtils.showLong(EditRemindSetActivity.this, R.string.save_success);
                            } else {
                                ToastUtils.showLong(EditRemindSetActivity.this, msg);
                            }
                            // RESULT_OK tells the starting activity that the save went through;
                            // every other exit leaves the default canceled result.
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            if (TextUtils.isEmpty(msg)) {
                                ToastUtils.showLong(EditRemindSetActivity.this, R.string.save_fail);
                            } else {
                                ToastUtils.showLong(EditRemindSetActivity.this, msg);
                            }
                        }

                    } catch (JSONException e) {
                        // A malformed body or a missing "retCode" or "message" key is reported as
                        // a save failure, and the activity stays open.
                        ToastUtils.showLong(EditRemindSetActivity.this, R.string.save_fail);
                        e.printStackTrace();
                    }
                } else {
                    ToastUtils.showLong(EditRemindSetActivity.this, R.string.save_fail);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Closing the dialog before super.onDestroy covers an exit while the request is still
        // running.
        CommonHelper.closeProgress();
        super.onDestroy();
    }

    /**
     * The back button finishes without saving, so the caller receives no RESULT_OK.
     */
    private void initTitleBar() {
        ((TextView) findViewById(R.id.title_tv)).setText(R.string.edit_remind_set);
        findViewById(R.id.left_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
