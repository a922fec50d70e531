/*
 * openFlag comes from the JSON key "isopen"; every field is text and is "" when its key is
 * missing.
 */
package com.quarirex.crutch.entity;

import java.io.Serializable;

/**
 * A reminder: alerttime "HH:mm", alertdate 7 chars ('0' = day checked), openFlag "1" on / "2" off.
 */
public class RemindSetBean implements Serializable {

	public String id;
	public String alerttime;
	public String alertdate;
	public String remark;
	public String openFlag;
}
