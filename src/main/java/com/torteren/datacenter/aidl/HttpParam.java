package com.torteren.datacenter.aidl;

/**
 * One form parameter of a business request.
 */
public class HttpParam {

	public String key;
	public String value;

	public HttpParam(String key, String value) {
		this.key = key;
		this.value = value;
	}
}
