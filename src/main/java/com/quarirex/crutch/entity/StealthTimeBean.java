/*
 * A plain holder kept as text throughout. The parser fills each field with optString, so a missing
 * key leaves "". Nothing here checks the time format or that begintime comes before endtime.
 */
package com.quarirex.crutch.entity;

import java.io.Serializable;

/**
 * Quiet hours of a device: times "HH:mm", weeks 7 chars Sunday first ('0' = selected), openflag "1" on / "2" off.
 */
public class StealthTimeBean implements Serializable {

	private String id;
	private String begintime;
	private String endtime;
	/**
	 * Held as one string, with one character for each day of the week.
	 */
	private String weeks;
	private String openflag;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getBegintime() {
		return begintime;
	}

	public void setBegintime(String begintime) {
		this.begintime = begintime;
	}

	public String getEndtime() {
		return endtime;
	}

	public void setEndtime(String endtime) {
		this.endtime = endtime;
	}

	public String getWeeks() {
		return weeks;
	}

	public void setWeeks(String weeks) {
		this.weeks = weeks;
	}

	public String getOpenflag() {
		return openflag;
	}

	public void setOpenflag(String openflag) {
		this.openflag = openflag;
	}
}
