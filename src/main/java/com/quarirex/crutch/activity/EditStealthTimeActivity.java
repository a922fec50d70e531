/*
 * Edits one time period (start time, end time, days of the week and an on/off switch) and submits
 * it to the server. initData fills the form from a StealthTimeBean passed as the "bean" extra, or
 * uses 08:00–22:00 when there is none. The radio group presets the seven day boxes, and the time
 * text views open a picker dialog that writes its choice back into them. Those text views and
 * boxes are the form's only state: addOrUpdateData reads them to build the request, and the
 * activity closes with RESULT_OK when the server returns retCode "0".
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
import android.widget.RadioGroup;
import android.widget.TextView;

import com.quarirex.crutch.BaseActivity;
import com.quarirex.crutch.R;
import com.quarirex.crutch.entity.StealthTimeBean;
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
 * 时间段编辑页面
 * 
 */
public class EditStealthTimeActivity extends BaseActivity implements View.OnClickListener,
		RadioGroup.OnCheckedChangeListener {

	private static final String TAG = "EditStealthTimeActivity";
	/**
	 * Record passed in by the caller; null means a new entry, and only a non-null bean adds an
	 * "id" parameter on save.
	 */
	StealthTimeBean bean;

	private CheckBox mSwitchCb;

	private RadioGroup mRadioGroup;

	private TextView mStartTimeTv;
	private TextView mEndTimeTv;

	/**
	 * Index order follows mBoxIds, so index 0 is Sunday and 6 is Saturday, which is also the
	 * character order of the weeks string.
	 */
	private CheckBox[] mBoxWeeks;
	// 设置星期数字对应的id
	private int[] mBoxIds = { R.id.sun_cbox, R.id.mon_cbox, R.id.tue_cbox, R.id.wed_cbox, R.id.thu_cbox,
			R.id.fri_cbox, R.id.sat_cbox };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_time);
		initTitleBar();
		// 隐藏备注模块
		fView(R.id.time_set_tv).setVisibility(View.GONE);
		fView(R.id.marked_words_ll).setVisibility(View.GONE);

		mSwitchCb = (CheckBox) fView(R.id.switch_cb);

		mRadioGroup = (RadioGroup) fView(R.id.radio_group);
		mRadioGroup.setOnCheckedChangeListener(this);

		mStartTimeTv = (TextView) fView(R.id.start_time_tv);
		mEndTimeTv = (TextView) fView(R.id.end_time_tv);

		mBoxWeeks = new CheckBox[mBoxIds.length];

		for (int i = 0; i < mBoxWeeks.length; i++) {
			mBoxWeeks[i] = (CheckBox) fView(mBoxIds[i]);
		}

		fView(R.id.save_btn).setOnClickListener(this);

		// Zero-padded labels, e.g. 5 becomes "05", so picker values match the two halves of the
		// "HH:mm" text split in showTimePickerDialog.
		for (int i = 0; i < 24; i++) {
			hour.add(i < 10 ? "0" + i : "" + i);
		}
		for (int i = 0; i < 60; i++) {
			minute.add(i < 10 ? "0" + i : "" + i);
		}
		mStartTimeTv.setOnClickListener(this);
		mEndTimeTv.setOnClickListener(this);

		// Runs last because it writes into the views looked up above.
		initData();
	}

	private void initData() {
		bean = (StealthTimeBean) getIntent().getSerializableExtra("bean");
		if (bean != null) {
			mStartTimeTv.setText(bean.getBegintime());
			mEndTimeTv.setText(bean.getEndtime());
			// The switch is checked only when openflag is exactly "1"; any other value, including
			// "2", leaves it off.
			mSwitchCb.setChecked("1".equals(bean.getOpenflag()));

			// "0" 表示该天选中
			String date = bean.getWeeks();
			// Each character sets the box at the same index, where "0" checks it and anything else
			// clears it; e.g. "1000001" checks Monday to Friday.
			for (int i = 0; i < date.length(); i++) {
				char c = date.charAt(i);
				mBoxWeeks[i].setChecked("0".equals(String.valueOf(c)));
			}
		} else {
			// With no bean only the times get defaults; the day boxes and switch keep their layout
			// state.
			String startTime = "08:00";
			String endTime = "22:00";
			mStartTimeTv.setText(startTime);
			mEndTimeTv.setText(endTime);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.save_btn:
			addOrUpdateData();
			break;
		case R.id.start_time_tv:
			showTimePickerDialog(mStartTimeTv);
			break;
		case R.id.end_time_tv:
			showTimePickerDialog(mEndTimeTv);
			break;

		default:
			break;
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// 下标0为星期日，最后一个下标为星期六，周一为下标1
		switch (checkedId) {
		case R.id.everyday_rb:
			for (CheckBox cbox : mBoxWeeks) {
				cbox.setChecked(true);
			}
			break;

		case R.id.workday_rb:
			for (int i = 0; i < mBoxWeeks.length; i++) {
				// For the workday preset, Sunday (0) and Saturday (last index) are cleared and
				// indices 1–5 are checked; the day-off case below is the exact inverse.
				if (i == 0 || i == mBoxWeeks.length - 1) {
					mBoxWeeks[i].setChecked(false);
					continue;
				}
				mBoxWeeks[i].setChecked(true);
			}
			break;

		case R.id.dayoff_rb:
			for (int i = 0; i < mBoxWeeks.length; i++) {
				if (i == 0 || i == mBoxWeeks.length - 1) {
					mBoxWeeks[i].setChecked(true);
					continue;
				}
				mBoxWeeks[i].setChecked(false);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Filled once in onCreate and shared by every picker dialog.
	 */
	List<String> hour = new ArrayList<String>();
	List<String> minute = new ArrayList<String>();

	private void showTimePickerDialog(final TextView tv) {
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_time_picker, null);
		final PickerView pvHour = (PickerView) view.findViewById(R.id.hour_pv);
		final PickerView pvMinute = (PickerView) view.findViewById(R.id.minute_pv);
		Button btnConfirm = (Button) view.findViewById(R.id.dialog_ok_btn);
		Button btnCancel = (Button) view.findViewById(R.id.dialog_cancel_btn);

		pvHour.setData(hour);
		pvMinute.setData(minute);

		// The current text picks the initial selection, e.g. "08:30" selects "08" and "30"; text
		// without ":" throws on index 1, which is caught so the pickers keep their default
		// selection.
		String time = tv.getText().toString();
		try {
			pvHour.setSelected(time.split(":")[0]);
			pvMinute.setSelected(time.split(":")[1]);
		} catch (Exception e) {
			e.printStackTrace();
		}

		final AlertDialog dialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).setView(view).create();

		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// These locals shadow the hour and minute fields.
				String hour = pvHour.getSelected();
				String minute = pvMinute.getSelected();
				// This text is what the save request later sends as begintime or endtime.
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

	private void addOrUpdateData() {
		List<HttpParam> params = new ArrayList<HttpParam>();
		StringBuilder weekSb = new StringBuilder();
		// Builds the weeks string Sunday first, with 0 for a checked day and 1 for an unchecked
		// one; only Monday to Friday gives "1000001".
		for (CheckBox box : mBoxWeeks) {
			weekSb.append(box.isChecked() ? 0 : 1);
		}

		params.add(new HttpParam("userid", String.valueOf(mAck.userId)));
		params.add(new HttpParam("sn", mAck.sn));
		params.add(new HttpParam("source", "1"));

		// 没有选中任何一天时关闭
		if ("1111111".equals(weekSb.toString())) {
			params.add(new HttpParam("openflag", "2"));
		} else {
			params.add(new HttpParam("openflag", mSwitchCb.isChecked() ? "1" : "2"));
		}

		params.add(new HttpParam("weeks", weekSb.toString()));
		params.add(new HttpParam("begintime", mStartTimeTv.getText().toString()));
		params.add(new HttpParam("endtime", mEndTimeTv.getText().toString()));

		if (bean != null) {
			params.add(new HttpParam("id", bean.getId()));
		}
		// Closed as the first step of the callback, and again in onDestroy if the activity goes
		// away before a result arrives.
		CommonHelper.showProgress(this, "");
		NetWorkManager.getInstance().updStealthSet(params, new NetResult() {

			@Override
			public void onResult(int callingId, int reNet, byte[] data) {
				CommonHelper.closeProgress();
				// A null body shows the generic error; a JSONException is only logged, so no toast
				// appears in that case.
				if (data != null) {
					try {
						JSONObject jo = new JSONObject(new String(data));
						if (jo != null) {
							String retCode = jo.getString("retCode");
							String message = jo.getString("message");
							// Success needs retCode "0"; otherwise the server's message is shown
							// when non-empty, else the generic error.
							if ("0".equals(retCode)) {
								ToastUtils.showLong(EditStealthTimeActivity.this, R.string.instruction_has_been_issued);
								// Tells the starting activity that the save succeeded before this
								// screen closes.
								setResult(RESULT_OK);
								finish();
							} else if (!TextUtils.isEmpty(message)) {
								ToastUtils.showLong(EditStealthTimeActivity.this, message);
							} else {
								ToastUtils.showLong(EditStealthTimeActivity.this, R.string.request_error);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					ToastUtils.showLong(EditStealthTimeActivity.this, R.string.request_error);
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Closes the progress dialog if a request is still pending so it does not outlive the
		// activity.
		CommonHelper.closeProgress();
		super.onDestroy();
	}

	/**
	 * Sets the title text and makes the back button close the screen without saving.
	 */
	private void initTitleBar() {
		((TextView) findViewById(R.id.title_tv)).setText(R.string.edit_stealth_time);
		findViewById(R.id.left_back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}

}
