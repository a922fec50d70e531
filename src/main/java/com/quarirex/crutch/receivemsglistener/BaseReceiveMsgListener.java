/*
 * Shared base for the message listeners registered with MsgDistribute. It keeps the owning service
 * and builds a system notification for a message. Subclasses pass their listener type to the
 * superclass constructor and call sendNitification from receive. That method reads the boolean
 * stored under if_aouto_login, chooses which activity a tap opens, and posts the notification with
 * the type as its id, so a newer notification of the same type replaces the older one.
 */
package com.quarirex.crutch.receivemsglistener;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.quarirex.crutch.R;
import com.quarirex.crutch.activity.LoginActivity;
import com.quarirex.crutch.service.DataCenterService;
import com.quarirex.crutch.utils.ConfigurationData;
import com.torteren.datacenter.msgdistribute.ReceiveMessageListener;

public abstract class BaseReceiveMsgListener extends ReceiveMessageListener {
	public static final String TAG = "BaseReceiveMsgListener";
	
	/**
	 * The owning service, used as the Context for notifications and broadcasts; sendNitification
	 * and every subclass receive return early while it is null.
	 */
	public DataCenterService context = null;
	
	public BaseReceiveMsgListener(DataCenterService context, int type) {
		super(type);
		this.context = context;
	}

	/**
	 * type doubles as the notification id given to notify and decides the to_msg_center extra
	 * (type 2 only); clazz is the activity opened on tap.
	 */
	public void sendNitification(int type, String title, String message, Class<?> clazz) {
		if(context == null)return;
		// The flag defaults to false when nothing is stored under the key.
		boolean isAutoLogin = ConfigurationData.readSpDataBoolean(context, "if_aouto_login", false);
		Log.i(TAG, "sendNitification()========>"+String.valueOf(isAutoLogin));
		// While the flag is false the tap always opens LoginActivity, whatever clazz the caller
		// asked for.
		if(!isAutoLogin){
			clazz = LoginActivity.class;
		}
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				context).setSmallIcon(R.drawable.ic_logo)
				.setContentTitle(title).setContentText(message);
		mBuilder.setTicker(message);
		mBuilder.setNumber(1);
		// The sound is addressed by resource id inside an android.resource URI built from this
		// app's package name.
		Uri sound = Uri.parse("android.resource://" + context.getPackageName()
				+ "/" + R.raw.smsreceived);
		mBuilder.setSound(sound);
		// Auto-cancel removes the notification once the user taps it.
		mBuilder.setAutoCancel(true);

		Intent resultIntent = new Intent(context, clazz);
		if (2 == type)
			resultIntent.putExtra("to_msg_center", true);

		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent per target activity and
		// replaces its extras with the latest intent's.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(
				context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(type, mBuilder.build());
	}
	
}
