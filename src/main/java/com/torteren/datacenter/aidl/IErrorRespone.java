package com.torteren.datacenter.aidl;

/**
 * Told by the library when one of its requests fails (code NetworkCenterProxy.ERR_NETWORK).
 */
public interface IErrorRespone {

	void onErrorRespone(int errDeal);
}
