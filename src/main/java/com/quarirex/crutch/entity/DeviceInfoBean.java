/*
 * A plain holder filled by HttpResultParser.toDevice. All profile values, height and weight
 * included, are kept as text, and a missing JSON key leaves "" rather than null.
 */
package com.quarirex.crutch.entity;

/**
 * A device as one user sees it: the wearer's profile and this user's role (0 admin, 1 guardian).
 */
public class DeviceInfoBean {

	/**
	 * sn is the key that CurDeviceInfo and MsgDBOper use to pick out a device.
	 */
	private String sn;
	private String imei;
	/**
	 * role and sex default to 1 when the server's JSON lacks them.
	 */
	private int role;
	private int sex;
	/**
	 * Read from the JSON key "nicName".
	 */
	private String nickName;
	private String headIconPath;
	/**
	 * Read from the JSON key "mobileno".
	 */
	private String phoneNum;
	private String birthday;
	private String height;
	private String weight;
	/**
	 * Read from the JSON key "relation_named".
	 */
	private String relation;
	private String tdcodePath;

	public String getSn() {
		return sn;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}

	public String getImei() {
		return imei;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public int getRole() {
		return role;
	}

	public void setRole(int role) {
		this.role = role;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getHeadIconPath() {
		return headIconPath;
	}

	public void setHeadIconPath(String headIconPath) {
		this.headIconPath = headIconPath;
	}

	public String getPhoneNum() {
		return phoneNum;
	}

	public void setPhoneNum(String phoneNum) {
		this.phoneNum = phoneNum;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getHeight() {
		return height;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	public String getWeight() {
		return weight;
	}

	public void setWeight(String weight) {
		this.weight = weight;
	}

	public String getRelation() {
		return relation;
	}

	public void setRelation(String relation) {
		this.relation = relation;
	}

	public String getTdcodePath() {
		return tdcodePath;
	}

	public void setTdcodePath(String tdcodePath) {
		this.tdcodePath = tdcodePath;
	}
}
