package com.torteren.datacenter.msgdistribute;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands each push message to the listener registered for its type (the last one registered), on the
 * main looper.
 */
public class MsgDistribute {

	private static MsgDistribute sInstance;
	private final Map<Integer, ReceiveMessageListener> mListeners = new ConcurrentHashMap<Integer, ReceiveMessageListener>();
	private final Handler mMain = new Handler(Looper.getMainLooper());

	public static synchronized MsgDistribute getInstance() {
		if (sInstance == null) {
			sInstance = new MsgDistribute();
		}
		return sInstance;
	}

	public void registerMsgListen(ReceiveMessageListener listener) {
		mListeners.put(listener.type, listener);
	}

	/** Drops every listener (the app's service, when it is destroyed). */
	public void unregisterMsgListen() {
		mListeners.clear();
	}

	/** True once any listener is registered (the app's service registers its own in onCreate). */
	public boolean hasListeners() {
		return !mListeners.isEmpty();
	}

	public void distribute(final MsgInfo msg) {
		mMain.post(new Runnable() {
			@Override
			public void run() {
				ReceiveMessageListener listener = mListeners.get(msg.type);
				if (listener != null) {
					listener.receive(msg);
				}
			}
		});
	}
}
