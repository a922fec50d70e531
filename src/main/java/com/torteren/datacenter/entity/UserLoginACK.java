package com.torteren.datacenter.entity;

import java.io.Serializable;
import java.util.Calendar;

/**
 * The login answer (0x0012). The packet carries mnRet, time, userId and sn (see NetProtocolLayer);
 * the other fields keep their defaults.
 */
public class UserLoginACK implements Serializable {

	private static final long serialVersionUID = 1L;

	public int mnRet;
	public Calendar time = Calendar.getInstance();
	public int cbSize;
	public int userId;
	public String nickName = "";
	public int sex;
	public int isActive;
	public Calendar activeDate = Calendar.getInstance();
	public String signature = "";
	public String photoId = "";
	public int cityId;
	public int carId;
	public String iconPhoto = "";
	public String carPhoto = "";
	public String mobileNo = "";
	public String email = "";
	public String carMame = "";
	public String nickNamepy = "";
	public String sn = "";
	public boolean isVisitor;
}
