/*
 * Keeps alert messages in a local SQLite table through one shared SQLiteOpenHelper. Rows are keyed
 * by the user id and device sn taken from a UserBean, so each user and device pair sees only its
 * own messages. insertMsgs writes a batch in one transaction, the queries share one private reader
 * that maps rows back to MsgInfoDetail, and deleteBySn drops a pair's rows.
 */
package com.quarirex.crutch.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quarirex.crutch.entity.MsgInfoDetail;
import com.quarirex.crutch.entity.UserBean;

import java.util.ArrayList;
import java.util.List;

/**
 * The alert messages kept on the phone, per user and device. A message (by its id) is kept once
 * per user and device; queries give the newest first.
 */
public class MsgDBOper {

	private static final String DB_NAME = "crutch_msg.db";
	private static final int DB_VERSION = 1;

	private static final String TABLE = "alert_msg";
	private static final String C_USER_ID = "user_id";
	private static final String C_SN = "sn";
	private static final String C_MSG_ID = "msg_id";
	private static final String C_SERVICE_ID = "service_id";
	private static final String C_MSG_TYPE = "msg_type";
	private static final String C_LAT = "lat";
	private static final String C_LNG = "lng";
	private static final String C_TIME = "time";
	private static final String C_CONTENT = "msg_content";
	private static final String C_ADDRESS = "address";

	/** time is "yyyy-MM-dd HH:mm:ss", so text order is time order. */
	private static final String ORDER = C_TIME + " DESC, _id DESC";

	private static MsgDBOper sInstance;

	private final SQLiteOpenHelper helper;

	private MsgDBOper(Context context) {
		helper = new SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// The UNIQUE constraint on user id, sn and message id is what insertMsgs relies on
				// to skip messages it already stored.
				db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ C_USER_ID + " INTEGER NOT NULL, " + C_SN + " TEXT NOT NULL, " + C_MSG_ID + " TEXT, "
						+ C_SERVICE_ID + " TEXT, " + C_MSG_TYPE + " INTEGER, " + C_LAT + " TEXT, " + C_LNG + " TEXT, "
						+ C_TIME + " TEXT, " + C_CONTENT + " TEXT, " + C_ADDRESS + " TEXT, "
						+ "UNIQUE (" + C_USER_ID + ", " + C_SN + ", " + C_MSG_ID + "))");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	public static synchronized MsgDBOper getInstance(Context context) {
		if (sInstance == null) {
			// Only the application context is kept, so the singleton does not hold on to whichever
			// activity called first.
			sInstance = new MsgDBOper(context.getApplicationContext());
		}
		return sInstance;
	}

	/** Keeps the messages for the user's current device; messages already kept are skipped. */
	public void insertMsgs(UserBean ack, List<MsgInfoDetail> msgs) {
		SQLiteDatabase db = helper.getWritableDatabase();
		// One transaction makes the batch all or nothing: if an exception comes before
		// setTransactionSuccessful, endTransaction rolls back every insert of the batch.
		db.beginTransaction();
		try {
			for (MsgInfoDetail msg : msgs) {
				ContentValues values = new ContentValues();
				values.put(C_USER_ID, ack.userId);
				values.put(C_SN, ack.sn);
				values.put(C_MSG_ID, msg.id);
				values.put(C_SERVICE_ID, msg.serviceId);
				values.put(C_MSG_TYPE, msg.msgType);
				values.put(C_LAT, msg.lat);
				values.put(C_LNG, msg.lng);
				values.put(C_TIME, msg.time);
				values.put(C_CONTENT, msg.msgContent);
				values.put(C_ADDRESS, msg.address);
				// CONFLICT_IGNORE turns a repeated user id, sn and message id into a skipped row
				// instead of an error, so storing a fetched page twice adds nothing.
				db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/** All messages of the user's current device, newest first. */
	public List<MsgInfoDetail> queryAllMsg(UserBean ack) {
		// The selection args are text; the INTEGER affinity of user_id makes SQLite compare them
		// as numbers.
		return query(C_USER_ID + " = ? AND " + C_SN + " = ?",
				new String[] { String.valueOf(ack.userId), String.valueOf(ack.sn) });
	}

	/** The messages of one type of the user's current device, newest first. */
	public List<MsgInfoDetail> queryMsgByType(UserBean ack, String msgType) {
		// msgType is text matched against the INTEGER msg_type column, converted the same way by
		// affinity, so "3" finds type 3.
		return query(C_USER_ID + " = ? AND " + C_SN + " = ? AND " + C_MSG_TYPE + " = ?",
				new String[] { String.valueOf(ack.userId), String.valueOf(ack.sn), msgType });
	}

	/** Forgets the user's messages of a device. */
	public void deleteBySn(int userId, String sn) {
		// Takes the user id and sn directly rather than a UserBean, so any of the user's devices
		// can be cleared, not only the current one.
		helper.getWritableDatabase().delete(TABLE, C_USER_ID + " = ? AND " + C_SN + " = ?",
				new String[] { String.valueOf(userId), String.valueOf(sn) });
	}

	private List<MsgInfoDetail> query(String selection, String[] args) {
		List<MsgInfoDetail> list = new ArrayList<MsgInfoDetail>();
		Cursor cursor = helper.getReadableDatabase().query(TABLE, null, selection, args, null, null, ORDER);
		try {
			while (cursor.moveToNext()) {
				// Only stored columns are read; date, locTime, flag and lineFlag stay at their
				// defaults for the message list to fill.
				MsgInfoDetail msg = new MsgInfoDetail();
				msg.id = cursor.getString(cursor.getColumnIndexOrThrow(C_MSG_ID));
				msg.serviceId = cursor.getString(cursor.getColumnIndexOrThrow(C_SERVICE_ID));
				msg.msgType = cursor.getInt(cursor.getColumnIndexOrThrow(C_MSG_TYPE));
				msg.lat = cursor.getString(cursor.getColumnIndexOrThrow(C_LAT));
				msg.lng = cursor.getString(cursor.getColumnIndexOrThrow(C_LNG));
				msg.time = cursor.getString(cursor.getColumnIndexOrThrow(C_TIME));
				msg.msgContent = cursor.getString(cursor.getColumnIndexOrThrow(C_CONTENT));
				msg.address = cursor.getString(cursor.getColumnIndexOrThrow(C_ADDRESS));
				list.add(msg);
			}
		} finally {
			cursor.close();
		}
		return list;
	}
}
