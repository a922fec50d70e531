/*
 * One shared instance holds the selected device's profile and the list of the user's devices.
 * initData copies a DeviceInfoBean's profile into it without touching the list.
 */
package com.quarirex.crutch.entity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The current device and the user's device list.
 */
public class CurDeviceInfo {

	private static CurDeviceInfo sInstance;

	private String sn;
	private String headIconPath;
	private String nickName;
	private String phoneNum;
	private int sex;
	private List<DeviceInfoBean> deviceList = new ArrayList<DeviceInfoBean>();

	public static synchronized CurDeviceInfo getInstance() {
		if (sInstance == null) {
			sInstance = new CurDeviceInfo();
		}
		return sInstance;
	}

	public void initData(DeviceInfoBean bean) {
		sn = bean.getSn();
		headIconPath = bean.getHeadIconPath();
		nickName = bean.getNickName();
		phoneNum = bean.getPhoneNum();
		sex = bean.getSex();
	}

	/**
	 * Returns the held list itself, not a copy, so changes made by the caller change this shared
	 * state.
	 */
	public List<DeviceInfoBean> getDeviceList() {
		return deviceList;
	}

	public void setDeviceList(List<DeviceInfoBean> list) {
		// Null becomes an empty list, so the list held here is not null after a set.
		deviceList = list == null ? new ArrayList<DeviceInfoBean>() : list;
	}

	public void delDevice(String sn) {
		// Removing through the iterator lets the loop go on after a removal, so every entry with
		// that sn is dropped, not just the first.
		Iterator<DeviceInfoBean> it = deviceList.iterator();
		while (it.hasNext()) {
			if (it.next().getSn().equals(sn)) {
				it.remove();
			}
		}
	}

	public String getSn() {
		return sn;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}

	public String getHeadIconPath() {
		return headIconPath;
	}

	public void setHeadIconPath(String headIconPath) {
		this.headIconPath = headIconPath;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getPhoneNum() {
		return phoneNum;
	}

	public void setPhoneNum(String phoneNum) {
		this.phoneNum = phoneNum;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}
}
