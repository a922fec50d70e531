/*
 * Shows the guardians bound to the current device in a list and lets an admin add a guardian,
 * unbind one, or hand the admin role to another guardian. Each action calls NetWorkManager with
 * mAck.sn and treats retCode "0" in the JSON reply as success. It then either edits the shared
 * list field that the adapter renders or reloads that list through initData. The admin flag is
 * read once in onCreate and decides whether the footer buttons exist and whether rows show an
 * unbind control. Adding can start from a contact pick, whose result onActivityResult turns into a
 * prefilled add dialog.
 */
package com.quarirex.crutch.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.quarirex.crutch.BaseActivity;
import com.quarirex.crutch.R;
import com.quarirex.crutch.adapter.CommonAdapter;
import com.quarirex.crutch.adapter.ViewHolder;
import com.quarirex.crutch.bitmapmanager.BitmapCacheManager;
import com.quarirex.crutch.entity.GuardianInfo;
import com.quarirex.crutch.networkmanager.HttpResultParser;
import com.quarirex.crutch.networkmanager.NetResult;
import com.quarirex.crutch.networkmanager.NetWorkManager;
import com.quarirex.crutch.utils.CommonHelper;
import com.quarirex.crutch.utils.DensityUtil;
import com.quarirex.crutch.utils.SPUtils;
import com.quarirex.crutch.utils.ToastUtils;
import com.quarirex.crutch.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GuardianActivity extends BaseActivity implements View.OnClickListener {
	private ListView listView ;
	private CommonAdapter<GuardianInfo> adapter ;
	private Button btnAddGuardian,btnTransferAdmin ;
	/**
	 * Read once in onCreate from the saved "isAdmin" flag. It is not reread after transferAdmin
	 * clears that flag, because that path finishes the activity.
	 */
	private boolean isAdmin = false ;
	private View footer ;
	/**
	 * Backing store shared by the adapter, the transfer dialog and the network callbacks. It is
	 * changed in place and never reassigned, so the adapter always renders this same object.
	 */
	private List<GuardianInfo> list = new ArrayList<GuardianInfo>() ;

	/**
	 * Page number sent to loadGuardianList. The shown code only ever sets it to 1, and mPageSize
	 * asks for up to 50 entries per page.
	 */
	private int mCurPage = 1;
	private int mPageSize = 50;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guardian);
		initTitleBar();

		listView = (ListView) fView(R.id.guardian_lv) ;
		isAdmin = SPUtils.getBooleanValue(this, "isAdmin", false) ;
		// The footer with the add and transfer buttons is built only for admins. For everyone else
		// btnAddGuardian and btnTransferAdmin stay null, which is why initData checks before
		// touching the transfer button.
		if(isAdmin) {
			footer = LayoutInflater.from(this).inflate(R.layout.footer_guardian, null) ;
			btnAddGuardian = (Button) footer.findViewById(R.id.add_guardian_btn) ;
			btnTransferAdmin = (Button) footer.findViewById(R.id.transfer_admin_btn) ;
			
			btnAddGuardian.setOnClickListener(this);
			btnTransferAdmin.setOnClickListener(this);
			
			listView.addFooterView(footer) ;
		}

		// The adapter must exist before initData runs, since the load callback calls
		// adapter.notifyDataSetChanged.
		setAdapter();

		initData(mCurPage);
	}

	@Override
	public void onClick(View v) {
		// Both ids belong to footer buttons, so this only fires for admins.
		switch(v.getId()) {
		case R.id.add_guardian_btn:
			showAddGuardianDialog(null,null) ;
			break;
		case R.id.transfer_admin_btn:
			showTransferAdminDialog() ;
			break;
		default:
			break;
		}
	}

	/**
	 * Shows a progress dialog, requests one page of guardians for mAck.sn, and in the callback
	 * closes the dialog. On success it refills list and sets whether the transfer button is
	 * visible.
	 */
	private void initData(int curPage) {
		CommonHelper.showProgress(this, this.getString(R.string.pulling_data));
		NetWorkManager.getInstance().loadGuardianList(mAck.sn, curPage,mPageSize, new NetResult() {
			@Override
			public void onResult(int callingId, int reNet, final byte[] data) {
				CommonHelper.closeProgress();
				try {
					// A null body only closes the progress dialog; no toast is shown.
					if (null != data) {
						final JSONObject obj = new JSONObject(new String(data));
						if (obj != null) {
							String retCode = obj.getString("retCode") ;
							String message = obj.getString("message") ;
							if("0".equals(retCode)){
								List<GuardianInfo> mList = HttpResultParser.parseGuardian(obj.getString("data"));
								
								// An empty or null parsed list leaves the current rows and the
								// transfer button as they were.
								if(mList != null && mList.size() > 0){
									// Cleared and refilled rather than replaced, so the adapter,
									// which holds this same list, sees the new rows.
									list.clear() ;
									for(GuardianInfo info : mList) {
										list.add(info) ;
									}
									// With fewer than two guardians there is no one besides the
									// admin to take the role, so the transfer button is hidden;
									// it shows again once there are two.
									if(list.size() < 2) {
										if(btnTransferAdmin != null)
											btnTransferAdmin.setVisibility(View.GONE);;
									} else if(btnTransferAdmin != null) {
										btnTransferAdmin.setVisibility(View.VISIBLE);
									}
									adapter.notifyDataSetChanged() ;
								}
							}else {
								ToastUtils.showLong(GuardianActivity.this, message);
							}
						}
					}
				}catch (JSONException e){
					ToastUtils.showLong(GuardianActivity.this, R.string.guardian_list_upload_fail);
				}
			}
		});
	}

	private void setAdapter() {
		adapter = new CommonAdapter<GuardianInfo>(this, list, R.layout.item_guardian) {

			@Override
			public void convert(ViewHolder holder, final GuardianInfo item) {
				// Role "0" rows get the admin badge and no marker. Other rows show the unbind
				// image and marker only to an admin viewer. Every branch sets both the image and
				// the marker visibility, so a recycled row never keeps the previous row's state.
				if("0".equals(item.getRole())) {
					holder.setImageView(R.id.mark_tv, R.drawable.ic_gurad_admin);
					holder.getTextView(R.id.tv_marker).setVisibility(View.GONE);
				}else {
					if(isAdmin){
						holder.setImageView(R.id.mark_tv, R.drawable.btn_guard_unbind);
						holder.getTextView(R.id.tv_marker).setVisibility(View.VISIBLE);
					}else {
						holder.getTextView(R.id.tv_marker).setVisibility(View.GONE);
						holder.setImageView(R.id.mark_tv, null);
					}
				}
				// mAck.userId is turned into a string to match the item's user id. For the current
				// user the row reads the "me" string followed by the relation in parentheses, e.g.
				// me(Father).
				if(String.valueOf(mAck.userId).equals(item.getUserId())) {
					holder.setTextView(R.id.relation_tv, new StringBuilder(GuardianActivity.this.getString(R.string.me)).append("(").append(item.getRelation()).append(")").toString());
				}else {
					holder.setTextView(R.id.relation_tv, item.getRelation());
				}
				holder.setTextView(R.id.account_tv, item.getMobileno());
				//加载头像
				loadHeadIcon(holder.getImageView(R.id.head_icon_iv),item.getHeadIconPath()) ;

				// A new listener is set on every bind, replacing the recycled row's one. Only role
				// "1" rows open the unbind dialog, so taps on the admin badge do nothing.
				holder.getImageView(R.id.mark_tv).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if("1".equals(item.getRole())) {
							showUnbindGuardianDialog(item) ;
						}
					}
				});
			}
		} ;
		listView.setAdapter(adapter) ;
	}

	/**
	 * An empty path shows the default avatar at once. Otherwise the image is fetched through
	 * BitmapCacheManager and set in its callback, falling back to the avatar when no bitmap comes
	 * back.
	 */
	private void loadHeadIcon(final ImageView ivHeadIcon, String path) {
		if(TextUtils.isEmpty(path)) {
			ivHeadIcon.setImageResource(R.drawable.avatars) ;
		}else {
			BitmapCacheManager.getInstance(this).loadImage(path,new BitmapCacheManager.RetrieveBitmapListener(){

				@Override
				public void onBitmapRetrieve(Bitmap bitmap, String path) {
					if(bitmap != null)
						ivHeadIcon.setImageBitmap(bitmap);
					else
						ivHeadIcon.setImageResource(R.drawable.avatars);
				}
			});
		}
	}

	private void showUnbindGuardianDialog(final GuardianInfo info) {
		View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_message, null) ;
		TextView tvTitle = (TextView) dialogView.findViewById(R.id.dialog_title) ;
		tvTitle.setText(R.string.guardian_unbind_message);

		Button btnConfirm = (Button) dialogView.findViewById(R.id.dialog_ok_btn) ;
		Button btnCancel = (Button) dialogView.findViewById(R.id.dialog_cancel_btn) ;

		// The dialog is created before the listeners because they capture it to dismiss it.
		final AlertDialog dialog = new AlertDialog.Builder(this,AlertDialog.THEME_HOLO_LIGHT).setView(dialogView).create() ;
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unbinding runs asynchronously; the dialog closes right away without waiting for
				// the reply.
				unBindGuardian(info) ;
				dialog.dismiss();
			}
		});
		btnCancel.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show() ;
	}

	private void showAddGuardianDialog(String name, String phone) {
		View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_add_guardian, null) ;
		final EditText etName = (EditText) dialogView.findViewById(R.id.nick_name_edt) ;
		final EditText etPhone = (EditText) dialogView.findViewById(R.id.phone_num_edt) ;
		// Both values are null when the dialog is opened from the footer button. They are filled
		// from the chosen contact when onActivityResult reopens the dialog.
		etName.setText(name);
		etPhone.setText(phone) ;
		ImageView ivContacts = (ImageView) dialogView.findViewById(R.id.get_phone_num_iv) ;
		Button btnConfirm = (Button) dialogView.findViewById(R.id.dialog_ok_btn) ;
		Button btnCancel = (Button) dialogView.findViewById(R.id.dialog_cancel_btn) ;

		final AlertDialog dialog = new AlertDialog.Builder(this,AlertDialog.THEME_HOLO_LIGHT).setView(dialogView).create() ;
		ivContacts.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This dialog is dismissed while the picker runs, and onActivityResult builds a
				// fresh one. Anything typed before picking is therefore lost.
				Intent intent = new Intent(Intent.ACTION_PICK,ContactsContract.Contacts.CONTENT_URI) ;
				startActivityForResult(intent, 1);
				dialog.dismiss();
			}
		});
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String relation = etName.getText().toString() ;
				String mobileno = etPhone.getText().toString() ;
				// Empty fields are rejected first, then the number format is checked. The dialog
				// stays open on either error so the user can correct it.
				if(TextUtils.isEmpty(relation) || TextUtils.isEmpty(mobileno)) {
					ToastUtils.showLong(GuardianActivity.this, R.string.entry_guardian_name_phone);
					return ;
				}
				if(ValidationUtils.isMobileNO(mobileno)) {
					addGuardian(relation,mobileno) ;
					dialog.dismiss();
				}else
					ToastUtils.showLong(GuardianActivity.this, R.string.entry_correct_phone_num);
			}
		});
		btnCancel.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show() ;
	}
	
	private void showTransferAdminDialog() {
		View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_transfer_admin, null) ;
		final RadioGroup radioGroup = (RadioGroup) dialogView.findViewById(R.id.guardian_rg) ;
		Button btnConfirm = (Button) dialogView.findViewById(R.id.dialog_ok_btn) ;
		Button btnCancel = (Button) dialogView.findViewById(R.id.dialog_cancel_btn) ;
		
		// Builds one radio option per non-admin guardian. Each option's id is its index in list,
		// so the confirm handler can map the checked id straight back to a GuardianInfo.
		for(int i = 0; i < list.size(); i++) {
			GuardianInfo info = list.get(i) ;
			// The current admin (role "0") is not offered as a target.
			if("0".equals(info.getRole()))
				continue ;
			RadioButton radioButton = new RadioButton(this) ;
			radioButton.setButtonDrawable(R.drawable.check_btn_s);
			radioButton.setText(new StringBuilder(String.valueOf(info.getRelation())).append("(").append(info.getMobileno()).append(")").toString());
			radioButton.setTextColor(Color.rgb(0, 0, 0));
			// Each option is 40dp tall, converted to pixels by DensityUtil for this screen.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(this, 40));
			radioButton.setLayoutParams(params) ;
			// 单选按钮的 id 即列表下标
			radioButton.setId(i);
			radioGroup.addView(radioButton) ;
			
			// A 1px grey divider follows every entry except the one at the last index of list.
			if(i < list.size()-1) {
				ImageView line = new ImageView(this);
				RadioGroup.LayoutParams pm = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, 1); 
				line.setBackgroundColor(Color.rgb(169, 169, 169));
				line.setLayoutParams(pm);
				radioGroup.addView(line);
			}
		}
		
		final AlertDialog dialog = new AlertDialog.Builder(this,AlertDialog.THEME_HOLO_LIGHT).setView(dialogView).create() ;
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The value is -1 when nothing is checked, in which case the dialog just closes.
				int index = radioGroup.getCheckedRadioButtonId() ;
				if(index >= 0) {
					GuardianInfo info = list.get(index) ;
					transferAdmin(info) ;
				}
				dialog.dismiss();
			}
		});
		btnCancel.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show() ;
	}

	private void unBindGuardian(final GuardianInfo info) {
		// Sends the guardian's user id and mAck.sn with fixed arguments. No progress dialog is
		// shown for this request.
		NetWorkManager.getInstance().unBindDevice(info.getUserId(), mAck.sn, "2", "1", "2", new NetResult() {
			@Override
			public void onResult(int callingId, int reNet, final byte[] data) {
				if (null != data) {
					try {
						final JSONObject obj = new JSONObject(new String(data));
						if (obj != null) {
							String code = obj.getString("retCode");
							String msg = obj.getString("message");
							if("0".equals(code)) {
								// Removes the object this row was bound from, then redraws. A null
								// body or a malformed reply shows the unbind-failed toast.
								list.remove(info) ;
								adapter.notifyDataSetChanged();
							}else {
								ToastUtils.showLong(GuardianActivity.this, msg);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						ToastUtils.showLong(GuardianActivity.this, R.string.unbind_fail);
					}
				}else {
					ToastUtils.showLong(GuardianActivity.this, R.string.unbind_fail);
				}
			}
		});
	}
	
	private void addGuardian(String relation, final String mobileno) {
		CommonHelper.showProgress(this, this.getString(R.string.adding_guardian));
		NetWorkManager.getInstance().addGuardian(mAck.sn, relation,mobileno,new NetResult() {
			@Override
			public void onResult(int callingId, int reNet, byte[] data) {
				CommonHelper.closeProgress();
				// Defaults to "false" so an SMS is only offered when the server's data object says
				// "true" and supplies non-empty content.
				String sendMsg = "false" ;
				if (null != data) {
					try {
						JSONObject jo = new JSONObject(new String(data));
				    	String retCode = jo.getString("retCode") ;
				    	String message = jo.getString("message") ;
				    	String smsContent = null ;
			            if(("0".equals(retCode))) {
			            	JSONObject obj = jo.optJSONObject("data") ;
			            	if(obj != null){
			            		sendMsg = obj.optString("sendMsg", "false") ;
			            		smsContent = obj.optString("content") ;
			            	}
			            	if("true".equals(sendMsg) && !TextUtils.isEmpty(smsContent)) {
			            		// Opens the messaging app addressed to the new guardian's number,
			            		// with the server's text prefilled as the message body.
			            		Uri uri = Uri.parse("smsto:"+mobileno);  
						        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);  
						        intent.putExtra("sms_body", smsContent);  
						        startActivity(intent) ;
			            	}
			        		ToastUtils.showLong(GuardianActivity.this, getString(R.string.add_success));
				        	// After any successful add, the list is reloaded from page 1 so the
				        	// new guardian appears with its server-side data.
				        	mCurPage =1;
							initData(mCurPage);
			            }else {
						    // A non-empty server message is preferred; otherwise the generic
						    // add-failed text is shown.
						    if(!TextUtils.isEmpty(message)){
						    	ToastUtils.showLong(GuardianActivity.this, message);
						    }else {
						    	ToastUtils.showLong(GuardianActivity.this, getString(R.string.add_fail));
						    }
						}
					} catch (JSONException e) {
						// A malformed reply is only logged; the user gets no toast.
						e.printStackTrace();
					}
				}
			}
		});
	}

	private void transferAdmin(final GuardianInfo info) {
		CommonHelper.showProgress(this, this.getString(R.string.changeing_admin));
		NetWorkManager.getInstance().transferAdmin(mAck.sn, info.getUserId(),mAck.userId, new NetResult() {
			@Override
			public void onResult(int callingId, int reNet, byte[] data) {
				CommonHelper.closeProgress();
				if (null != data) {
					try {
						JSONObject jo = new JSONObject(new String(data));
						if(jo != null){
							String retCode = jo.getString("retCode") ;
							String message = jo.getString("message") ;
							if("0".equals(retCode)) {
								// Clears the saved admin flag and sends the "action_change_sn"
								// broadcast. It then closes this screen instead of redrawing it,
								// so the stale isAdmin field is never used again.
								SPUtils.setBooleanValue(GuardianActivity.this, "isAdmin", false) ;
								ToastUtils.showLong(GuardianActivity.this, R.string.transfer_success);
								GuardianActivity.this.sendBroadcast(new Intent("action_change_sn"));
								GuardianActivity.this.finish();
							}else {
								// On failure a toast appears only when the server gives a message.
								if(!TextUtils.isEmpty(message)) {
									ToastUtils.showLong(GuardianActivity.this, message);
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the contact picker is started for a result here, so requestCode is not checked. A
		// cancelled pick does nothing.
		if (resultCode == RESULT_OK) {
			Uri contactData = data.getData();
			Cursor c = managedQuery(contactData, null, null, null, null);
			// A contact URI selects a single row, so the cursor is positioned on it before reading
			// columns.
			c.moveToFirst();
			String info = getContactPhone(c);
			String phoneNum = null ;
			String phoneName = null ;
			try {
				// getContactPhone returns "number,name". For example, "138 0000 0000,Mum" yields
				// phoneNum "13800000000" and phoneName "Mum". If the result is just ",", split
				// returns an empty array, the exception is caught, and both values stay null.
				phoneNum = info.split(",")[0].replace(" ", "");
				phoneName = info.split(",")[1] ;
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Reopens the add dialog, which was dismissed when the picker started, now prefilled.
			showAddGuardianDialog(phoneName, phoneNum) ;
		}
	}

	// 返回 "手机号,联系人姓名"
	private String getContactPhone(Cursor cursor) {
		// Reads the has-phone flag from the picked contact's row; a value of 0 skips the phone
		// lookup entirely.
		int phoneColumn = cursor
				.getColumnIndex(Phone.HAS_PHONE_NUMBER);
		int hasPhoneNumber = cursor.getInt(phoneColumn);
		String phoneResult = "";
		String phoneName = "";
		if (hasPhoneNumber > 0) {
			// 获得联系人的ID号
			int idColumn = cursor.getColumnIndex(Phone._ID);
			// Phone._ID and the contact table's id column share the name "_id", so this reads the
			// picked contact's id for the phone query.
			String contactId = cursor.getString(idColumn);
			// 获得联系人电话的cursor
			Cursor phones = getContentResolver().query(
					Phone.CONTENT_URI,
					null,
					Phone.CONTACT_ID + " = " + contactId,
					null, null);
			// Walks every phone row of the contact, taking the number and display name from each.
			if (phones.moveToFirst()) {
				for (; !phones.isAfterLast();) {
					int index = phones
							.getColumnIndex(Phone.NUMBER);
					int nameIndex = phones.getColumnIndex(Phone.DISPLAY_NAME);
					int typeindex = phones.getColumnIndex(Phone.TYPE);
					int phone_type = phones.getInt(typeindex);
					String phoneNumber = phones.getString(index);
					phoneName = phones.getString(nameIndex);
					// Only mobile numbers are kept. With several, the last one wins, and the name comes
					// from the last row read.
					switch (phone_type) {
						case Phone.TYPE_MOBILE:
							phoneResult = (phoneNumber);
							break;
					}
					phones.moveToNext();
				}
			}
			// The phone cursor is opened here and closed here; the contact cursor is left to
			// managedQuery.
			if (!phones.isClosed()) {
				phones.close();
			}
		}
		// A contact with no phone number gives ","; one with only non-mobile numbers gives
		// ",Name", leaving the number field empty.
		return phoneResult+","+phoneName;
	}

	/**
	 * 标题栏初始化
	 */
	private void initTitleBar()
	{
		// Sets the screen title and makes the back button finish the activity.
		TextView view = (TextView)findViewById(R.id.title_tv);
		view.setText(R.string.guardian);

		//后退按钮
		findViewById(R.id.left_back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Closes any progress dialog still open from a request that has not answered yet, before
		// the activity goes away.
		CommonHelper.closeProgress();
		super.onDestroy();
	}
	
	
}
