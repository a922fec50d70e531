package com.torteren.datacenter.databuffer;

import com.torteren.datacenter.entity.CheckBizResult;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;

/**
 * Reads the access server's check-in answer: JSON {ret, userId, sessionId, teaKey, busiIP, port}
 * (ret 238 = accepted), or {ret, msg} when refused.
 */
public class HttpParse {

	private static HttpParse sInstance;

	public static synchronized HttpParse getInstance() {
		if (sInstance == null) {
			sInstance = new HttpParse();
		}
		return sInstance;
	}

	/** null for no answer or one that is not JSON. */
	public CheckBizResult paserCheckIn(byte[] data) {
		if (data == null) {
			return null;
		}
		try {
			JSONObject jo = new JSONObject(new String(data, "UTF-8"));
			CheckBizResult result = new CheckBizResult();
			result.mRet = jo.getInt("ret");
			result.userId = jo.optInt("userId");
			result.mSessionId = jo.optString("sessionId");
			result.mTeaKey = jo.optString("teaKey");
			result.mBusiIP = jo.optString("busiIP");
			result.mPort = jo.optInt("port");
			return result;
		} catch (JSONException e) {
			return null;
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}
}
