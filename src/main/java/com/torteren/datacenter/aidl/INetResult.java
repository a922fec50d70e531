package com.torteren.datacenter.aidl;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * The answer to one request of the library, called once on the main looper: nRet 0 and the body,
 * or a non-zero nRet (and data null when nothing came back).
 */
public interface INetResult extends IInterface {

	void onNetResult(int callingId, int nRet, byte[] data) throws RemoteException;
}
