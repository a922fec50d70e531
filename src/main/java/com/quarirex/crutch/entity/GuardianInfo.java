/*
 * Every field, role included, is text. The parser reads each with optString, so a missing key
 * gives "". role must be compared as the strings "0" and "1", unlike the int role of
 * DeviceInfoBean.
 */
package com.quarirex.crutch.entity;

/**
 * A user bound to a device: role "0" admin, "1" guardian.
 */
public class GuardianInfo {

	private String userId;
	private String role;
	private String relation;
	private String mobileno;
	private String headIconPath;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public String getRelation() {
		return relation;
	}

	public void setRelation(String relation) {
		this.relation = relation;
	}

	public String getMobileno() {
		return mobileno;
	}

	public void setMobileno(String mobileno) {
		this.mobileno = mobileno;
	}

	public String getHeadIconPath() {
		return headIconPath;
	}

	public void setHeadIconPath(String headIconPath) {
		this.headIconPath = headIconPath;
	}
}
