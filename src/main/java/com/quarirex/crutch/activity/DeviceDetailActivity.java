/*
 * Shows one device's profile, loaded from the server by the serial number in the launching intent,
 * and lets the user edit it one field at a time. onCreate reads the role and sn extras, initData
 * fetches the profile, and setInfo fills the text views. Each edit dialog writes the new value
 * into its text view and then calls saveDeviceInfo, which sends that one field with sn and userId;
 * on success it syncs CurDeviceInfo and broadcasts a change. A head picture goes camera or album,
 * then onActivityResult, setHeadIcon, the changeFace upload, and finally saveDeviceInfo with the
 * returned url.
 */
package com.quarirex.crutch.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.quarirex.crutch.BaseActivity;
import com.quarirex.crutch.R;
import com.quarirex.crutch.bitmapmanager.BitmapCacheManager;
import com.quarirex.crutch.database.MsgDBOper;
import com.quarirex.crutch.entity.CurDeviceInfo;
import com.quarirex.crutch.entity.DeviceInfoBean;
import com.quarirex.crutch.networkmanager.HttpResultParser;
import com.quarirex.crutch.networkmanager.NetResult;
import com.quarirex.crutch.networkmanager.NetWorkManager;
import com.quarirex.crutch.utils.CommonHelper;
import com.quarirex.crutch.utils.ConfigurationData;
import com.quarirex.crutch.utils.FileUtils;
import com.quarirex.crutch.utils.PathUtil;
import com.quarirex.crutch.utils.PictureUtil;
import com.quarirex.crutch.utils.ToastUtils;
import com.quarirex.crutch.view.CircleImageView;
import com.quarirex.crutch.view.MultiLayoutRadioGroup;
import com.torteren.datacenter.aidl.HttpParam;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceDetailActivity extends BaseActivity implements OnClickListener {
    /**
     * Used as the Context for dialogs, toasts and intents, including inside network callbacks
     * where this would name the anonymous listener.
     */
    private Context mContext = this;
    /**
     * These views also hold the editing state: dialogs preset their inputs from the current text,
     * and saveDeviceInfo reads tvName, tvSex and tvPhoneNum back when it syncs CurDeviceInfo.
     */
    private TextView tvName, tvBirthday, tvSex, tvHeight, tvWeight, tvRelation, tvPhoneNum, tvSerialNum;
    /**
     * Read only by showDatePicker, to pick a default date when no birthday is shown yet.
     */
    private Calendar calendar;
    private CircleImageView ivHeadIcon;
    private Button btnBind;
    /**
     * Set from the "sn" extra; sent with every field update and with the unbind request. When it
     * is empty, initData never runs.
     */
    private String sn;
    /**
     * True only when the "role" extra is 0; a missing extra defaults to 1, so the page is then
     * non-admin.
     */
    private boolean isAdmin = false;
    /**
     * choicePic first stores the reserved camera output path here; setHeadIcon then replaces it
     * with the path of the picture actually chosen.
     */
    private String mHeadIconPath;// 用户头像path
    /**
     * Seeded by setInfo from the loaded profile and replaced by the url returned from an upload;
     * every successful save copies it into CurDeviceInfo.
     */
    private String mDeviceHeadIconPath;// 上传到服务器的头像path
    /**
     * Stays null until initData parses a successful response; while it is null, QR clicks do
     * nothing and unBindDevice sends an empty role.
     */
    private DeviceInfoBean mDeviceInfo; //保存设备信息
    private View layoutQrcode;
    /**
     * The FLAG values pick the hint, the maximum length and the request key in showEditDialog.
     */
    private static final int FLAG_HEIGHT = 1;
    private static final int FLAG_WEIGHT = 2;
    private static final int FLAG_PHONE = 3;
    private static final int FLAG_NAME = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entry_device_detail);
        initTitleBar();
        initView();

        // The role extra is read after initView but before any click can reach checkAdmin.
        isAdmin = getIntent().getIntExtra("role", 1) == 0 ? true : false;
        calendar = Calendar.getInstance(Locale.CHINA);
        sn = getIntent().getStringExtra("sn");
        // With no sn nothing is loaded, so the fields stay blank and the unbind button stays
        // invisible.
        if (!TextUtils.isEmpty(sn)) {
            initData(sn);
        }
    }

    private void initView() {
        ivHeadIcon = (CircleImageView) fView(R.id.head_icon_iv);
        tvName = (TextView) fView(R.id.name_tv);
        tvBirthday = (TextView) fView(R.id.birthday_tv);
        tvSex = (TextView) fView(R.id.sex_tv);
        tvHeight = (TextView) fView(R.id.height_tv);
        tvWeight = (TextView) fView(R.id.weight_tv);
        tvRelation = (TextView) fView(R.id.relation_tv);
        tvPhoneNum = (TextView) fView(R.id.device_phone_tv);
        tvSerialNum = (TextView) fView(R.id.serial_number_tv);
        layoutQrcode = fView(R.id.qr_code_layout);
        btnBind = (Button) fView(R.id.bind_device_btn);
        findViewById(R.id.birthday_layout).setOnClickListener(this);
        findViewById(R.id.sex_layout).setOnClickListener(this);
        findViewById(R.id.height_layout).setOnClickListener(this);
        findViewById(R.id.weight_layout).setOnClickListener(this);
        findViewById(R.id.relation_layout).setOnClickListener(this);
        findViewById(R.id.device_phone_layout).setOnClickListener(this);
        findViewById(R.id.qr_code_layout).setOnClickListener(this);
        ivHeadIcon.setOnClickListener(this);
        tvName.setOnClickListener(this);
        // layoutQrcode is the qr_code_layout view registered above, so this sets the same listener
        // on it again.
        layoutQrcode.setOnClickListener(this);
        btnBind.setOnClickListener(this);

        // The unbind button starts hidden until the device loads (setInfo), and the QR entry starts
        // visible.
        btnBind.setVisibility(View.INVISIBLE);
        layoutQrcode.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // Head icon, birthday, sex, height, weight and phone go through checkAdmin first. Name,
        // relation, the QR entry and the unbind button do not check the role.
        switch (v.getId()) {
            case R.id.head_icon_iv:
                if (checkAdmin()) {
                    choicePic();
                }
                break;
            case R.id.name_tv:
                showEditDialog(FLAG_NAME, tvName);
                break;
            case R.id.birthday_layout:// 选择出生年月日
                if (checkAdmin()) {
                    showDatePicker();
                }
                break;
            case R.id.sex_layout://选择性别
                if (checkAdmin()) {
                    showSexPicker();
                }
                break;
            case R.id.height_layout://输入身高
                if (checkAdmin()) {
                    showEditDialog(FLAG_HEIGHT, tvHeight);
                }
                break;
            case R.id.weight_layout://输入体重
                if (checkAdmin()) {
                    showEditDialog(FLAG_WEIGHT, tvWeight);
                }
                break;
            case R.id.relation_layout://关系
                showRelationPicker();
                break;
            case R.id.device_phone_layout://输入手机号
                if (checkAdmin()) {
                    showEditDialog(FLAG_PHONE, tvPhoneNum);
                }
                break;
            case R.id.qr_code_layout:
                // The QR page opens only once the profile has loaded, because both extras come
                // from mDeviceInfo.
                if (mDeviceInfo != null) {
                    Intent intent = new Intent(mContext, QrCodeActivity.class);
                    intent.putExtra("qrcode", mDeviceInfo.getTdcodePath());
                    intent.putExtra("imei", mDeviceInfo.getImei());
                    startActivity(intent);
                }
                break;
            case R.id.bind_device_btn:
                // The admin flag decides the dialog's message and whether the restore checkbox is
                // offered.
                showUnBindDialog(isAdmin);
                break;
            default:
                break;
        }
    }

    /**
     * Returns isAdmin and shows the refusal toast itself, so callers only need to skip the action
     * when it returns false.
     */
    private boolean checkAdmin() {
        if (!isAdmin) {
            ToastUtils.showLong(this, R.string.non_admin_cannot_edit);
            return false;
        }
        return true;
    }

    /**
     * One dialog layout serves four fields. The flag selects the hint, the length limit and the
     * request key, and tv supplies the starting text and receives the result.
     */
    private void showEditDialog(final int flag, final TextView tv) {
        View DialogView = LayoutInflater.from(mContext).inflate(R.layout.dialog_edittext, null);
        final EditText edit = (EditText) DialogView.findViewById(R.id.dialog_edit);
        edit.setText(tv.getText().toString());

        // Height and weight allow 3 characters (for example "175"), the phone 12, and the
        // nickname, which is the fallback for any other flag, 20.
        int maxLenght;
        if (flag == FLAG_HEIGHT) {
            edit.setHint(R.string.entry_height);
            maxLenght = 3;
        } else if (flag == FLAG_WEIGHT) {
            edit.setHint(R.string.entry_weight);
            maxLenght = 3;
        } else if (flag == FLAG_PHONE) {
            edit.setHint(R.string.entry_device_phone);
            maxLenght = 12;
        } else {
            edit.setHint(R.string.entry_nickname);
            maxLenght = 20;
        }
        InputFilter[] filters = { new InputFilter.LengthFilter(maxLenght) };
        edit.setFilters(filters);

        Button okBtn = (Button) DialogView.findViewById(R.id.dialog_ok_btn);
        Button cancelBtn = (Button) DialogView.findViewById(R.id.dialog_cancel_btn);
        final AlertDialog dialog = new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT).setView(DialogView).create();
        okBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is shown and sent as typed, with no further checks; an empty entry is
                // sent as well.
                String value = edit.getText().toString();

                // The view changes before the server answers, so after a failed save the screen
                // keeps the new value and only a toast reports the failure.
                tv.setText(value);
                // Request keys per flag: height, weight, mobileno and nicName.
                switch (flag) {
                case FLAG_HEIGHT:
                    saveDeviceInfo(new HttpParam("height", value));
                    break;
                case FLAG_WEIGHT:
                    saveDeviceInfo(new HttpParam("weight", value));
                    break;
                case FLAG_PHONE:
                    saveDeviceInfo(new HttpParam("mobileno", value));
                    break;
                case FLAG_NAME:
                    saveDeviceInfo(new HttpParam("nicName", value));
                    break;
                default:
                    break;
                }
                dialog.dismiss();
            }
        });
        cancelBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Preselects the male button only when tvSex matches the male string. Any other text,
     * including the empty text before loading, preselects the other button.
     */
    private void showSexPicker() {
        View DialogView = LayoutInflater.from(mContext).inflate(R.layout.dialog_sex, null);
        final MultiLayoutRadioGroup radioGroup = (MultiLayoutRadioGroup) DialogView.findViewById(R.id.raido_group);
        if (getString(R.string.male).equals(tvSex.getText().toString())) {
            radioGroup.check(R.id.male_rb);
        } else {
            radioGroup.check(R.id.fowle_rb);
        }
        Button okBtn = (Button) DialogView.findViewById(R.id.dialog_ok_btn);
        Button cancelBtn = (Button) DialogView.findViewById(R.id.dialog_cancel_btn);
        final AlertDialog dialog = new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT).setView(DialogView).create();
        okBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The male button sends "1" and the other "2", matching setInfo, which shows male
                // only for sex 1.
                if (radioGroup.getCheckedRadioButtonId() == R.id.male_rb) {
                    tvSex.setText(R.string.male);

                    saveDeviceInfo(new HttpParam("sex", "1"));
                } else {
                    tvSex.setText(R.string.fowle);

                    saveDeviceInfo(new HttpParam("sex", "2"));
                }
                dialog.dismiss();
            }
        });
        cancelBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * The son string maps to father_rb and the daughter string to mather_rb. Any other relation
     * text, including empty, selects other_rb and copies the text into the edit box.
     */
    private void showRelationPicker() {
        View DialogView = LayoutInflater.from(mContext).inflate(R.layout.dialog_relation, null);
        final EditText edtOhter = (EditText) DialogView.findViewById(R.id.other_et);
        final MultiLayoutRadioGroup radioGroup = (MultiLayoutRadioGroup) DialogView.findViewById(R.id.raido_group);
        String relationStr = tvRelation.getText().toString();
        if (getString(R.string.son).equals(relationStr)) {
            radioGroup.check(R.id.father_rb);
        } else if (getString(R.string.daughter).equals(relationStr)) {
            radioGroup.check(R.id.mather_rb);
        } else {
            radioGroup.check(R.id.other_rb);
            edtOhter.setText(relationStr);
            edtOhter.setVisibility(View.VISIBLE);
        }
        // INVISIBLE hides the box but keeps its space, so the dialog does not change size when
        // options switch.
        radioGroup.setOnCheckedChangeListener(new MultiLayoutRadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(MultiLayoutRadioGroup group, int checkedId) {
                if (checkedId == R.id.other_rb) {
                    edtOhter.setVisibility(View.VISIBLE);
                    edtOhter.setFocusable(true);
                } else {
                    edtOhter.setVisibility(View.INVISIBLE);
                }
            }
        });

        Button okBtn = (Button) DialogView.findViewById(R.id.dialog_ok_btn);
        Button cancelBtn = (Button) DialogView.findViewById(R.id.dialog_cancel_btn);
        final AlertDialog dialog = new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT).setView(DialogView).create();
        okBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first two options send their fixed string resource. The third needs
                // non-empty text; otherwise a toast shows and the dialog stays open for
                // correction.
                int checkedId = radioGroup.getCheckedRadioButtonId();
                if (checkedId == R.id.father_rb) {
                    tvRelation.setText(R.string.son);
                    // The value is read back from tvRelation after setText, so it is the resolved
                    // string of the chosen resource.
                    saveDeviceInfo(new HttpParam("relation_named", tvRelation.getText().toString()));
                    dialog.dismiss();
                } else if (checkedId == R.id.mather_rb) {
                    tvRelation.setText(R.string.daughter);
                    saveDeviceInfo(new HttpParam("relation_named", tvRelation.getText().toString()));
                    dialog.dismiss();
                } else {
                    String relation = edtOhter.getText().toString();
                    if (!TextUtils.isEmpty(relation)) {
                        tvRelation.setText(relation);
                        saveDeviceInfo(new HttpParam("relation_named", tvRelation.getText().toString()));
                        dialog.dismiss();
                    } else {
                        ToastUtils.showLong(mContext, R.string.entry_device_relation);
                    }
                }
            }
        });
        cancelBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    // 选择设备出生年月日
    private void showDatePicker() {
        // With no birthday shown, the picker opens two years before today. Otherwise the text is
        // parsed as year-month-day, as written below, and the 1-based month is turned into the
        // picker's 0-based month, so a stored 3 becomes 2.
        int year;
        int month;
        int day;
        if (TextUtils.isEmpty(tvBirthday.getText().toString())) {
            year = calendar.get(Calendar.YEAR) - 2;
            month = calendar.get(Calendar.MONTH);
            day = calendar.get(Calendar.DAY_OF_MONTH);
        } else {
            String birthday = tvBirthday.getText().toString();
            // Text that is not three dash-separated integers throws here: NumberFormatException
            // for a non-number, or an index exception for fewer parts.
            year = Integer.parseInt(birthday.split("-")[0]);
            month = Integer.parseInt(birthday.split("-")[1]) - 1;
            day = Integer.parseInt(birthday.split("-")[2]);
        }

        // No date-set listener is given, because the positive button below reads the date from
        // getDatePicker itself.
        final DatePickerDialog mDialog = new DatePickerDialog(mContext, AlertDialog.THEME_HOLO_LIGHT, null, year, month, day);
        mDialog.setButton(DatePickerDialog.BUTTON_POSITIVE, getString(R.string.confirm),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        DatePicker datePicker = mDialog.getDatePicker();
                        int year = datePicker.getYear();
                        int month = datePicker.getMonth();
                        int day = datePicker.getDayOfMonth();
                        // Builds an unpadded year-month-day string with month + 1. For example,
                        // picker month 0 and day 5 end in "-1-5", the form that showDatePicker
                        // parses back.
                        tvBirthday.setText(new StringBuilder().append(String.valueOf(year)).append("-")
                                .append(String.valueOf(month + 1)).append("-").append(String.valueOf(day)).toString());
                        saveDeviceInfo(new HttpParam("birthday", tvBirthday.getText().toString()));
                        dialog.dismiss();
                    }
                });
        mDialog.setButton(DatePickerDialog.BUTTON_NEGATIVE, getString(R.string.cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        mDialog.show();
    }

    /**
     * Reserves a unique .jpg path in the image cache directory, named by the current milliseconds,
     * as the camera output target. The result comes back through onActivityResult.
     */
    private void choicePic() {
        StringBuffer sb = new StringBuffer(PathUtil.getImageCachePath(this));
        sb.append(System.currentTimeMillis()).append(".jpg");
        mHeadIconPath = sb.toString();

        if (mHeadIconPath != null && mHeadIconPath.length() > 0) {
            // 选择相册操作
            CommonHelper.selectPictureDialog(this, null, mHeadIconPath);
        }
    }

    @Override
    // 图片选择回调函数
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A camera capture is read from mHeadIconPath and an album pick as an image returned by Uri.
        if (requestCode == CommonHelper.REQUEST_CODE_CAMERA) {
            // On success the reserved file is used only if it exists. Any exception while handling
            // it shows photo_get_fail.
            if (resultCode == RESULT_OK) {// 拍照成功
                try {
                    File cameraFile = new File(mHeadIconPath);
                    if ((null != cameraFile) && (cameraFile.exists())) {
                        setHeadIcon(cameraFile.getAbsolutePath());
                    }
                } catch (Exception e) {
                    ToastUtils.showLong(mContext, R.string.photo_get_fail);
                    e.printStackTrace();
                }
            } else {
                // A cancelled or failed capture removes whatever was written to the reserved path.
                PictureUtil.deleteTempFile(mHeadIconPath);
            }
        } else if (requestCode == CommonHelper.REQUEST_CODE_ALBUM) {
            // An album result is turned from a Uri into a file path. An empty path stops with a
            // toast, and a null intent or Uri is ignored.
            if (null != data) {
                // 获取相册图片选择结果
                Uri selectedImage = data.getData();
                if (selectedImage != null) {
                    String picPath = CommonHelper.getPicPathByUri(this, selectedImage);
                    if (TextUtils.isEmpty(picPath)) {
                        ToastUtils.showLong(mContext, R.string.image_path_get_fail);
                        return;
                    }
                    setHeadIcon(picPath);
                }
            }
        }
    }

    /**
     * Order: record the path, add it to the gallery, show a small bitmap at once, then compress
     * and upload. A null bitmap leaves the old icon in place.
     */
    private void setHeadIcon(String path) {
        mHeadIconPath = path;

        // 将图片添加到相册中去
        PictureUtil.galleryAddPic(this, mHeadIconPath);

        // 根据返回路径获取缩略图(用于显示到应用界面的缩略图)
        Bitmap bmp = PictureUtil.getSmallBitmap(mHeadIconPath);
        if (null != bmp) {
            ivHeadIcon.setImageBitmap(bmp);
        }

        // The compressed copy is uploaded when compressLocalPic returns a path; an empty result
        // falls back to uploading the original file.
        String tempFilePath = PictureUtil.compressLocalPic(this, mHeadIconPath);
        if (!TextUtils.isEmpty(tempFilePath)) {
            // 调用网络接口上传图片
            changeFace(tempFilePath);
        } else {
            changeFace(mHeadIconPath);
        }
    }

    /**
     * Uploads under "p_logo" with the user id. On retCode 0 the returned url becomes
     * mDeviceHeadIconPath and is saved as the "url" field, which chains into saveDeviceInfo.
     */
    public void changeFace(final String filePath) {
        CommonHelper.showProgress(this, getString(R.string.uploading_head));

        NetWorkManager.getInstance().upload("p_logo", filePath, String.valueOf(mAck.userId), new NetResult() {

            @Override
            public void onResult(int callingId, int reNet, byte[] data) {
                CommonHelper.closeProgress();

                if (null != data) {
                    JSONObject obj;
                    try {
                        obj = new JSONObject(new String(data));
                        // getInt throws when retCode is missing or not a number; the catch below
                        // then reports upload_head_fail.
                        int retCode = obj.getInt("retCode");

                        if (retCode == 0) {
                            // 获取头像在服务器的地址
                            mDeviceHeadIconPath = obj.getString("url");
                            saveDeviceInfo(new HttpParam("url", mDeviceHeadIconPath));
                        } else {
                            ToastUtils.showLong(mContext, R.string.upload_head_fail);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToastUtils.showLong(mContext, R.string.upload_head_fail);
                    }
                } else {
                    ToastUtils.showLong(mContext, R.string.upload_head_fail);
                }
                // Runs on every outcome, so a compressed temp file is removed whether or not the
                // upload worked. A path without that name, such as the original photo, is kept.
                if (filePath.contains(PictureUtil.COMPRESS_TEMP_FILE_NAME)) {
                    FileUtils.getInstance().delFile(filePath);
                }
            }
        });
    }

    /**
     * The parameter shadows the field. Non-admins get unbind_content and no checkbox; admins get
     * admin_unbind_content and the checkbox.
     */
    private void showUnBindDialog(final boolean isAdmin) {
        View dialogView = LayoutInflater.from(mContext).inflate(R.layout.dialog_unbind, null);
        TextView tvMessage = (TextView) dialogView.findViewById(R.id.dialog_title);
        final CheckBox cbox = (CheckBox) dialogView.findViewById(R.id.cbox);
        Button btnConfir = (Button) dialogView.findViewById(R.id.dialog_ok_btn);
        Button btnCancel = (Button) dialogView.findViewById(R.id.dialog_cancel_btn);
        if (!isAdmin) {
            tvMessage.setText(R.string.unbind_content);
            cbox.setVisibility(View.GONE);
        } else {
            tvMessage.setText(R.string.admin_unbind_content);
            cbox.setVisibility(View.VISIBLE);
        }
        final AlertDialog dialog = new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT).setView(dialogView).create();
        btnConfir.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The restore argument is "1" only when an admin ticks the checkbox; every other
                // case sends "2".
                if (isAdmin) {
                    unBindDevice(cbox.isChecked() ? "1" : "2");
                } else {
                    unBindDevice("2");
                }
                dialog.dismiss();
            }
        });
        btnCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Sends the user id, sn, a fixed "1", the loaded device's role (or "" when none is loaded) and
     * the restore choice.
     */
    private void unBindDevice(String restore) {
        final CurDeviceInfo curDevice = CurDeviceInfo.getInstance();
        NetWorkManager.getInstance().unBindDevice(String.valueOf(mAck.userId), sn, "1", mDeviceInfo == null?"":String.valueOf(mDeviceInfo.getRole()), restore, new NetResult() {
            @Override
            public void onResult(int callingId, int reNet, byte[] data) {
                if (data != null) {
                    JSONObject obj;
                    try {
                        obj = new JSONObject(new String(data));
                        if (obj != null) {
                            // getString makes retCode required, and a missing one shows
                            // unbind_fail. optString returns "" for a missing message.
                            String retCode = obj.getString("retCode");
                            String msg = obj.optString("message");
                            // On success, stored messages for this sn are deleted and
                            // action_device_repair_succ is broadcast before the cached device list
                            // is updated.
                            if ("0".equals(retCode)) {
                                MsgDBOper.getInstance(mContext).deleteBySn(mAck.userId, sn);
                                DeviceDetailActivity.this.sendBroadcast(new Intent("action_device_repair_succ"));
                                ToastUtils.showLong(mContext, getString(R.string.unbind_success));
                                //更新本地设备sn缓存
                                curDevice.delDevice(sn);
                                //更新当前使用的设备信息
                                if(mAck.sn.equals(sn)) {
                                    if(curDevice.getDeviceList().size() > 0) {
                                        curDevice.initData(curDevice.getDeviceList().get(0));
                                        mAck.sn = curDevice.getSn();
                                    } else {
                                        mAck.sn = null;
                                        curDevice.setSn(null);
                                        curDevice.setHeadIconPath(null);
                                        curDevice.setNickName(null);
                                        Intent it = new Intent(mContext, BindDeviceActivity.class);
                                        startActivity(it);
                                    }
                                    DeviceDetailActivity.this.sendBroadcast(new Intent("action_change_sn"));
                                }
                                // The page closes after any successful unbind, whether or not the
                                // device was current.
                                finish();
                            } else {
                                ToastUtils.showLong(DeviceDetailActivity.this, msg);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToastUtils.showLong(DeviceDetailActivity.this, R.string.unbind_fail);
                    }
                } else {
                    ToastUtils.showLong(DeviceDetailActivity.this, R.string.unbind_fail);
                }
            }
        });
    }

    /**
     * Shows a progress dialog, fetches the profile and on retCode "0" parses the "data" string
     * into mDeviceInfo and displays it. A non-zero code toasts the server message and closes the
     * page. A null response toasts load_baby_fail and leaves the page open with empty fields.
     */
    private void initData(String sn) {
        CommonHelper.showProgress(this, R.string.loading_baby_detail);
        NetWorkManager.getInstance().loadDeviceInfo(sn, String.valueOf(mAck.userId), new NetResult() {
            @Override
            public void onResult(int callingId, int reNet, byte[] data) {
                CommonHelper.closeProgress();
                if (data != null) {
                    JSONObject obj;
                    try {
                        obj = new JSONObject(new String(data));
                        if (obj != null) {
                            String retCode = obj.optString("retCode");
                            String msg = obj.optString("message");
                            if ("0".equals(retCode)) {
                                // A missing "data" key throws; the catch below only logs it, and
                                // the progress dialog is already closed.
                                mDeviceInfo = HttpResultParser.parseDeviceInfo(obj.getString("data"));
                                if(mDeviceInfo != null) {
                                    setInfo(mDeviceInfo);
                                }
                            } else {
                                ToastUtils.showLong(mContext, msg);
                                DeviceDetailActivity.this.finish();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    ToastUtils.showLong(mContext, R.string.load_baby_fail);
                }
            }
        });
    }

    /**
     * Copies the server's icon path into mDeviceHeadIconPath, so later saves push that path into
     * CurDeviceInfo even with no new upload. A non-empty path is loaded through
     * BitmapCacheManager, and the callback falls back to the terminal drawable when no bitmap
     * comes back.
     */
    private void setInfo(final DeviceInfoBean bean) {
        mDeviceHeadIconPath = bean.getHeadIconPath();
        if (!TextUtils.isEmpty(bean.getHeadIconPath())) {
            BitmapCacheManager.getInstance(mContext).loadImage(bean.getHeadIconPath(), new BitmapCacheManager.RetrieveBitmapListener() {

                @Override
                public void onBitmapRetrieve(Bitmap bitmap, String url) {
                    if (bitmap != null) {
                        ivHeadIcon.setImageBitmap(bitmap);
                    } else {
                        if (bean.getSex() == 1) {
                            ivHeadIcon.setImageResource(R.drawable.terminal);
                        }else {
                            ivHeadIcon.setImageResource(R.drawable.terminal);
                        }
                    }
                }
            });
        } else {
            if (bean.getSex() == 1) {
                ivHeadIcon.setImageResource(R.drawable.terminal);
            }else {
                ivHeadIcon.setImageResource(R.drawable.terminal);
            }
        }

        tvName.setText(bean.getNickName());
        tvBirthday.setText(bean.getBirthday());
        // Sex 1 shows the male string and any other value the other string; showSexPicker and
        // saveDeviceInfo compare against this text later.
        tvSex.setText(bean.getSex() == 1 ? R.string.male : R.string.fowle);
        tvHeight.setText(bean.getHeight());
        tvWeight.setText(bean.getWeight());
        tvRelation.setText(bean.getRelation());
        tvPhoneNum.setText(bean.getPhoneNum());
        // The IMEI is inserted into the serial_number format string.
        tvSerialNum.setText(getString(R.string.serial_number, bean.getImei()));
        btnBind.setVisibility(View.VISIBLE);
    }

    /**
     * Each request carries sn, userId and exactly one changed field. It also closes any progress
     * dialog left open, such as the one from changeFace.
     */
    private void saveDeviceInfo(HttpParam item) {
        List<HttpParam> params = new ArrayList<HttpParam>();
        params.add(new HttpParam("sn", sn));
        params.add(new HttpParam("userId", String.valueOf(mAck.userId)));
        params.add(item);

        NetWorkManager.getInstance().updDeviceInfo(params, new NetResult() {
            @Override
            public void onResult(int callingId, int reNet, byte[] data) {
                CommonHelper.closeProgress();
                if (data != null) {
                    int sex;
                    JSONObject obj;
                    try {
                        obj = new JSONObject(new String(data));
                        // Both keys are required: a missing retCode or message throws and shows
                        // save_device_info_fail, even for an otherwise successful reply. A
                        // non-zero code shows the server's message.
                        String resultCode = obj.getString("retCode");
                        String msg = obj.getString("message");
                        if (!"0".equals(resultCode)) {
                            ToastUtils.showLong(DeviceDetailActivity.this, msg);
                        } else {
                            ToastUtils.showLong(DeviceDetailActivity.this, R.string.save_device_info_success);
                            // When the page shows the current device, every successful save copies
                            // the head icon path, name, sex and phone from the screen into
                            // CurDeviceInfo, whichever single field was sent. This keeps the cached
                            // current device in step with what the page shows.
                            if (sn.equals(mAck.sn)) {
                                CurDeviceInfo.getInstance().setHeadIconPath(mDeviceHeadIconPath);
                                Log.e(TAG, "DeviceDetailActivity:" + mDeviceHeadIconPath);
                                CurDeviceInfo.getInstance().setNickName(tvName.getText().toString());
                                // Sex is worked out from the displayed text: the male string gives
                                // 1, and anything else gives 2.
                                sex = getString(R.string.male).equals(tvSex.getText().toString())?1:2;
                                CurDeviceInfo.getInstance().setSex(sex == 1 ? 1 : 2);
                                CurDeviceInfo.getInstance().setPhoneNum(tvPhoneNum.getText().toString());
                            }
                            //发送广播
                            sendBroadcast(new Intent("baby_info_change"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToastUtils.showLong(DeviceDetailActivity.this, R.string.save_device_info_fail);
                    }
                } else {
                    ToastUtils.showLong(DeviceDetailActivity.this, R.string.save_device_info_fail);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Closes a progress dialog from initData or changeFace that is still showing when the page
        // is destroyed before its callback runs.
        CommonHelper.closeProgress();
        super.onDestroy();

    }

    /**
     * Sets the title text and wires the title-bar back button, which is the only path here that
     * writes the auto-login preference.
     */
    private void initTitleBar() {
        ((TextView) findViewById(R.id.title_tv)).setText(R.string.device_info);

        findViewById(R.id.left_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {// 返回
                // Stores false under the "if_aouto_login" key before the page finishes.
                ConfigurationData.saveSpDataBoolean(getApplicationContext(), "if_aouto_login", false);
                finish();
            }
        });
    }
}
