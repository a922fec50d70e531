/*
 * Callback through which NetWorkManager's business requests deliver their outcome.
 */
package com.quarirex.crutch.networkmanager;

/**
 * The answer to one business request, called once on the main looper: data is the body, or null
 * when the request failed.
 */
public interface NetResult {

	void onResult(int callingId, int reNet, byte[] data);
}
