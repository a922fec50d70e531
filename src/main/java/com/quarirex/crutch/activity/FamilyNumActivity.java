/*
 * Loads a device's list of Linkman contacts from the server, shows them in a list, lets an admin
 * edit them in a dialog, and uploads the whole list again. onCreate reads the admin flag and
 * builds the views and adapter before initData queries the server with mAck.sn. The reply fills
 * mList and is padded with blank entries up to MAX_SIZE. Row taps and the dialog change mList in
 * place and refresh the adapter. saveData serializes mList with Gson and sends it with the _id
 * that initData captured.
 */
package com.quarirex.crutch.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quarirex.crutch.BaseActivity;
import com.quarirex.crutch.R;
import com.quarirex.crutch.adapter.CommonAdapter;
import com.quarirex.crutch.adapter.ViewHolder;
import com.quarirex.crutch.entity.Linkman;
import com.quarirex.crutch.networkmanager.HttpResultParser;
import com.quarirex.crutch.networkmanager.NetResult;
import com.quarirex.crutch.networkmanager.NetWorkManager;
import com.quarirex.crutch.utils.CommonHelper;
import com.quarirex.crutch.utils.SPUtils;
import com.quarirex.crutch.utils.ToastUtils;
import com.google.gson.Gson;
import com.torteren.datacenter.aidl.HttpParam;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FamilyNumActivity extends BaseActivity implements View.OnClickListener {

    private Button btnConfirm;
    private Button btnAddItem;
    private ListView mSwipeListView;
    private CommonAdapter<Linkman> mAdapter;
    /**
     * The one list handed to the adapter, changed by the dialog, the delete button and initData,
     * and serialized by saveData; after each change the adapter is refreshed with
     * notifyDataSetChanged.
     */
    private List<Linkman> mList = new ArrayList<Linkman>();
    /**
     * Read once in onCreate; it gates the confirm button, deleting and editing, so it is not
     * re-read while the activity is open.
     */
    private boolean isAdmin = false;
    /**
     * Both limits are 4: adding needs size below 4 and deleting needs size above 4, so a list of
     * exactly four entries allows neither.
     */
    private final static int MAX_SIZE = 4;
    private final static int MIN_SIZE = 4;
    /**
     * Id of the first element in the query reply's data array, sent back as the "id" parameter on
     * save; it stays "" if no reply with data arrived.
     */
    private String _id = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_family_num);
        initTitleBar();
        // Must run before initView, which uses isAdmin to decide whether the confirm button is
        // shown.
        isAdmin = SPUtils.getBooleanValue(this,"isAdmin",false);
        initView();
        // Runs last because its callback refreshes mAdapter, which initView creates.
        initData();
    }

    private void initView(){
        btnConfirm = (Button) fView(R.id.confirm_btn);
        if(isAdmin){
            btnConfirm.setVisibility(View.VISIBLE);
        }else{
            btnConfirm.setVisibility(View.GONE);
        }
        btnConfirm.setOnClickListener(this);
        mSwipeListView = findViewById(R.id.id_swipelistview);
        initAdapter();
        mSwipeListView.setAdapter(mAdapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.confirm_btn:
                saveData();
                break;
            // Opens an empty dialog for a new entry only while the list holds fewer than MAX_SIZE
            // entries; otherwise the click does nothing.
            case R.id.right_btn:
                if(mList.size() < MAX_SIZE){
                    showEditLinkman(null);
                }
                break;
        }
    }

    private void initAdapter(){
        // convert runs for each row, and every listener captures that row's item, so delete and
        // edit act on the Linkman shown in that row.
        mAdapter = new CommonAdapter<Linkman>(this,mList,R.layout.item_linkman) {
            @Override
            public void convert(ViewHolder holder, final Linkman item) {
                holder.setTextView(R.id.name_tv,item.alias);
                holder.setTextView(R.id.phone_tv,item.number);
                holder.getButton(R.id.del_btn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(isAdmin){
                            // An admin gets no message when the list is at or below MIN_SIZE; the
                            // click is ignored.
                            if(mList.size() > MIN_SIZE){
                                delLinkman(item);
                            }
                        }else{
                            ToastUtils.showLong(FamilyNumActivity.this,R.string.non_admin_cannot_edit);
                        }

                    }
                });
                // Tapping the name or the phone opens the edit dialog for admins; for non-admins
                // these taps do nothing, with no message.
                holder.getTextView(R.id.name_tv).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(isAdmin){
                            showEditLinkman(item);
                        }
                    }
                });
                holder.getTextView(R.id.phone_tv).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(isAdmin){
                            showEditLinkman(item);
                        }
                    }
                });
            }
        };
    }

    private void delLinkman(Linkman item) {
        // List.remove(Object) drops the first element that equals item; the grade values of the
        // remaining entries are not renumbered.
        mList.remove(item);
        mAdapter.notifyDataSetChanged();
    }

    private void showEditLinkman(final Linkman bean){
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_edit_linkman,null);
        final EditText etName = view.findViewById(R.id.name_et);
        final EditText etPhone = view.findViewById(R.id.phone_et);
        Button btnConfirm = view.findViewById(R.id.dialog_ok_btn);
        // A null bean means a new entry, so the fields start empty.
        if(bean != null){
            etName.setText(bean.alias);
            etPhone.setText(bean.number);
        }
        Button btnCancel = view.findViewById(R.id.dialog_cancel_btn);
        final AlertDialog dialog = new AlertDialog.Builder(this,AlertDialog.THEME_HOLO_LIGHT)
                .setView(view)
                .create();
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = etName.getText().toString();
                String phone = etPhone.getText().toString();
                // Accepts only when both fields are filled or both are empty, so an entry can be
                // blanked out; for example name "A" with an empty phone is rejected with the
                // entry_phone_num message.
                if((!TextUtils.isEmpty(name) && !TextUtils.isEmpty(phone)) || (TextUtils.isEmpty(name) && TextUtils.isEmpty(phone))){
                     // an edited entry keeping its own number is not a duplicate
                     boolean samePhone = bean != null && phone.equals(bean.number);
                     // An empty phone is never reported as a repeat, because checkRepeatPhoneNum
                     // skips empty input, so several blank entries can coexist.
                     if(samePhone || !checkRepeatPhoneNum(phone)){
                         // Editing changes the existing object in place; no new list element is
                         // made.
                         if(bean != null){
                             bean.alias = name;
                             bean.number = phone;
                         }else{
                             Linkman newBean = new Linkman();
                             newBean.alias = name;
                             // The new entry's grade is the size before adding, so a list of 3
                             // gives grade 3.
                             newBean.grade = mList.size();
                             newBean.number = phone;
                             mList.add(newBean);
                         }
                         mAdapter.notifyDataSetChanged();
                         // On any validation failure the dialog stays open so the user can correct
                         // the input.
                         dialog.dismiss();
                     }else{
                         ToastUtils.showLong(FamilyNumActivity.this,R.string.exist_repeat_phone_num);
                     }
                }else {
                    if(TextUtils.isEmpty(name) && !TextUtils.isEmpty(phone)){
                        ToastUtils.showLong(FamilyNumActivity.this,R.string.entry_name);
                    }else if(!TextUtils.isEmpty(name) && TextUtils.isEmpty(phone)){
                        ToastUtils.showLong(FamilyNumActivity.this,R.string.entry_phone_num);
                    }
                }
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

    /**
     * Linear scan over mList comparing with equals; returns false for an empty phone or an empty
     * list.
     */
    private boolean checkRepeatPhoneNum(String phone){
        boolean isExist = false;
        if(!TextUtils.isEmpty(phone)){
            for(Linkman item : mList){
                if(phone.equals(item.number)){
                    isExist = true;
                    break;
                }
            }
        }
        return isExist;
    }

    private void initData(){
        // The progress dialog shown here is closed first thing in the callback, whatever the reply
        // holds.
        CommonHelper.showProgress(this,getString(R.string.pulling_data));
        NetWorkManager.getInstance().queryFamilyNum(mAck.sn, new NetResult() {
            @Override
            public void onResult(int callingId, int reNet, byte[] data) {
                CommonHelper.closeProgress();
                // A null reply leaves mList as it was and shows no message.
                if(data != null) {
                    try {
                        JSONObject obj = new JSONObject(new String(data));
                        if(obj != null){
                            // getString throws JSONException when the key is missing, which lands
                            // in the catch and shows data_request_fail.
                            String retCode = obj.getString("retCode");
                            String message = obj.getString("message");
                            // The id is read before retCode is checked. A reply whose data array
                            // is missing or empty leaves _id unchanged.
                            JSONArray array = obj.optJSONArray("data");
                            if(array != null && array.length() > 0){
                                _id = array.getJSONObject(0).getString("id");
                            }
                            if("0".equals(retCode)){
                                // The data array is passed to the parser as its JSON text.
                                List<Linkman> tempList = HttpResultParser.parseLinkMam(obj.optString("data"));
                                // A null or empty parse result keeps whatever mList already held.
                                if(tempList != null && tempList.size() > 0){
                                    mList.clear();
                                    mList.addAll(tempList);
                                }
                                int size = mList.size();
                                // pad the list with empty entries up to MAX_SIZE
                                if(size < MAX_SIZE){
                                    // Example: with 1 loaded entry, three blanks are added with
                                    // grades 2, 3 and 4.
                                    for(int i = 0; i < MAX_SIZE - size;i ++){
                                        Linkman bean = new Linkman();
                                        bean.alias = "";
                                        bean.number = "";
                                        bean.grade = size + i + 1;
                                        mList.add(bean);
                                    }
                                }
                                mAdapter.notifyDataSetChanged();
                            }else{
                                // A non-zero retCode shows the server's message and leaves the
                                // list unchanged.
                                ToastUtils.showLong(FamilyNumActivity.this,message);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToastUtils.showLong(FamilyNumActivity.this,R.string.data_request_fail);
                    }
                }
            }
        });
    }

    private void saveData(){
        List<HttpParam> params = new ArrayList<HttpParam>();
        params.add(new HttpParam("userid",String.valueOf(mAck.userId)));
        params.add(new HttpParam("sn",mAck.sn));
        params.add(new HttpParam("remark",""));
        params.add(new HttpParam("id",_id));
        // The whole list, including padded blank entries, goes as one JSON array string in the
        // "phone" parameter.
        String phone = new Gson().toJson(mList);
        params.add(new HttpParam("phone",phone));
        CommonHelper.showProgress(this,getString(R.string.submitting_data));
        NetWorkManager.getInstance().updFamilyNum(params, new NetResult() {
            @Override
            public void onResult(int callingId, int reNet, byte[] data) {
                CommonHelper.closeProgress();
                if(data != null){
                    try {
                        JSONObject jo = new JSONObject(new String(data));
                        if(jo != null){
                            String retCode = jo.getString("retCode");
                            String message = jo.getString("message");
                            if("0".equals(retCode)){
                                ToastUtils.showLong(FamilyNumActivity.this,R.string.instruction_has_been_issued);
                                // The screen closes only when the server returns retCode "0";
                                // every failure path stays open with a toast.
                                finish();
                            }else{
                                if(!TextUtils.isEmpty(message)){
                                    ToastUtils.showLong(FamilyNumActivity.this,message);
                                }else{
                                    ToastUtils.showLong(FamilyNumActivity.this,R.string.save_fail);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToastUtils.showLong(FamilyNumActivity.this,R.string.save_fail);
                    }
                }else{
                    ToastUtils.showLong(FamilyNumActivity.this,R.string.save_fail);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Closes any progress dialog still shown by initData or saveData so it does not outlive
        // the activity.
        CommonHelper.closeProgress();
        super.onDestroy();
    }

    /**
     * Sets the title text and makes the back button close the screen without saving.
     */
    private void initTitleBar() {
        ((TextView) findViewById(R.id.title_tv)).setText(R.string.sos_mobile_num);
        findViewById(R.id.left_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                FamilyNumActivity.this.finish();
            }
        });
    }

}
