/*
 * Converts the business server's JSON text into the entity classes using org.json. Each method
 * parses one shape: either a whole body with retCode (track points, fences, alert categories) or
 * the bare data value as an object or array. Missing keys never cause a failure: optString gives
 * "", and optInt gives 0 or the stated default. Only malformed JSON or a wrong shape, such as an
 * array element that is not an object, takes the catch path, which drops any partial result.
 */
package com.quarirex.crutch.networkmanager;

import com.quarirex.crutch.entity.DeviceInfoBean;
import com.quarirex.crutch.entity.DrivingTrackPointsAck;
import com.quarirex.crutch.entity.FenceAck;
import com.quarirex.crutch.entity.FenceBaseInfo;
import com.quarirex.crutch.entity.FenceInfo;
import com.quarirex.crutch.entity.GpsPointInfo;
import com.quarirex.crutch.entity.GuardianInfo;
import com.quarirex.crutch.entity.Linkman;
import com.quarirex.crutch.entity.MsgInfoDetail;
import com.quarirex.crutch.entity.RemindSetBean;
import com.quarirex.crutch.entity.StealthTimeBean;
import com.quarirex.crutch.entity.WearnSetsInfo;
import com.quarirex.crutch.entity.WeatherBean;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the business server's JSON into entities. Methods given a whole body read retCode and
 * message; the others get the value of "data". Bad JSON gives null, except where a caller uses the
 * result unchecked (track points, fences, alert categories, reminders): those always give an object.
 */
public class HttpResultParser {

	public static DrivingTrackPointsAck paserDrivingTrackPoint(String body) {
		DrivingTrackPointsAck ack = new DrivingTrackPointsAck();
		try {
			JSONObject jo = new JSONObject(body);
			// A body without retCode counts as -1, the same as a failed parse.
			ack.resultCode = jo.optInt("retCode", -1);
			ack.mMsg = jo.optString("message");
			JSONArray array = jo.optJSONArray("data");
			// A missing or non-array data value gives no points but keeps the body's retCode.
			for (int i = 0; array != null && i < array.length(); i++) {
				JSONObject p = array.getJSONObject(i);
				GpsPointInfo info = new GpsPointInfo();
				info.lat = p.optDouble("lat", 0);
				info.lng = p.optDouble("lng", 0);
				info.devtime = p.optString("devtime");
				info.gpstime = p.optString("gpstime");
				info.locationType = p.optInt("locationType");
				ack.driveTrackPoints.add(info);
			}
		} catch (Exception e) {
			// Clearing drops points parsed before the bad element, so callers get all points or
			// none. Example: data with two good points followed by a number gives code -1 and an
			// empty list.
			ack.resultCode = -1;
			ack.driveTrackPoints.clear();
		}
		return ack;
	}

	public static WeatherBean paserWeatherBean(String data) {
		try {
			JSONObject jo = new JSONObject(data);
			WeatherBean bean = new WeatherBean();
			bean.cityName = jo.optString("cityName");
			bean.forecastDate = jo.optString("forecastDate");
			// getJSONArray throws when weatherDataList is missing, so the result is null rather
			// than a bean with no days.
			JSONArray array = jo.getJSONArray("weatherDataList");
			for (int i = 0; i < array.length(); i++) {
				JSONObject d = array.getJSONObject(i);
				WeatherBean.WeatherDeatil detail = new WeatherBean.WeatherDeatil();
				detail.weather = d.optString("weather");
				detail.dayOfWeek = d.optString("dayOfWeek");
				detail.low = d.optString("low");
				detail.high = d.optString("high");
				bean.weatherDataList.add(detail);
			}
			return bean;
		} catch (Exception e) {
			return null;
		}
	}

	public static DeviceInfoBean parseDeviceInfo(String data) {
		try {
			// data must be a JSON object; an array or bad text gives null.
			return toDevice(new JSONObject(data));
		} catch (Exception e) {
			return null;
		}
	}

	public static List<DeviceInfoBean> parseDeviceList(String data) {
		try {
			JSONArray array = new JSONArray(data);
			List<DeviceInfoBean> list = new ArrayList<DeviceInfoBean>();
			// One element that is not an object makes the whole list null, not shorter.
			for (int i = 0; i < array.length(); i++) {
				list.add(toDevice(array.getJSONObject(i)));
			}
			return list;
		} catch (Exception e) {
			return null;
		}
	}

	private static DeviceInfoBean toDevice(JSONObject jo) {
		DeviceInfoBean bean = new DeviceInfoBean();
		bean.setSn(jo.optString("sn"));
		bean.setImei(jo.optString("imei"));
		// A missing role or sex reads as 1, not 0.
		bean.setRole(jo.optInt("role", 1));
		bean.setSex(jo.optInt("sex", 1));
		// The server spells this key "nicName"; the phone number and relation below also come from
		// differently named keys.
		bean.setNickName(jo.optString("nicName"));
		bean.setHeadIconPath(jo.optString("headIconPath"));
		bean.setPhoneNum(jo.optString("mobileno"));
		bean.setBirthday(jo.optString("birthday"));
		bean.setHeight(jo.optString("height"));
		bean.setWeight(jo.optString("weight"));
		bean.setRelation(jo.optString("relation_named"));
		bean.setTdcodePath(jo.optString("tdcodePath"));
		return bean;
	}

	public static List<GuardianInfo> parseGuardian(String data) {
		try {
			JSONArray array = new JSONArray(data);
			List<GuardianInfo> list = new ArrayList<GuardianInfo>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject jo = array.getJSONObject(i);
				GuardianInfo info = new GuardianInfo();
				info.setUserId(jo.optString("userId"));
				// role stays text here, unlike the int role of DeviceInfoBean.
				info.setRole(jo.optString("role"));
				info.setRelation(jo.optString("relation"));
				info.setMobileno(jo.optString("mobileno"));
				info.setHeadIconPath(jo.optString("headIconPath"));
				list.add(info);
			}
			return list;
		} catch (Exception e) {
			return null;
		}
	}

	public static List<StealthTimeBean> parseStealthTime(String data) {
		try {
			// Same all-or-null rule as the other list parsers.
			JSONArray array = new JSONArray(data);
			List<StealthTimeBean> list = new ArrayList<StealthTimeBean>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject jo = array.getJSONObject(i);
				StealthTimeBean bean = new StealthTimeBean();
				bean.setId(jo.optString("id"));
				bean.setBegintime(jo.optString("begintime"));
				bean.setEndtime(jo.optString("endtime"));
				bean.setWeeks(jo.optString("weeks"));
				bean.setOpenflag(jo.optString("openflag"));
				list.add(bean);
			}
			return list;
		} catch (Exception e) {
			return null;
		}
	}

	public static List<RemindSetBean> parseRemindSet(String data) {
		// The list exists before the try, so a failure returns it empty instead of returning null.
		List<RemindSetBean> list = new ArrayList<RemindSetBean>();
		try {
			JSONArray array = new JSONArray(data);
			for (int i = 0; i < array.length(); i++) {
				JSONObject jo = array.getJSONObject(i);
				RemindSetBean bean = new RemindSetBean();
				bean.id = jo.optString("id");
				bean.alerttime = jo.optString("alerttime");
				bean.alertdate = jo.optString("alertdate");
				bean.remark = jo.optString("remark");
				bean.openFlag = jo.optString("isopen");
				list.add(bean);
			}
		} catch (Exception e) {
			// Clearing drops reminders parsed before the failing element.
			list.clear();
		}
		return list;
	}

	public static List<Linkman> parseLinkMam(String data) {
		try {
			JSONArray array = new JSONArray(data);
			List<Linkman> list = new ArrayList<Linkman>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject jo = array.getJSONObject(i);
				Linkman man = new Linkman();
				man.alias = jo.optString("alias");
				man.number = jo.optString("number");
				// grade is 0 when the key is missing.
				man.grade = jo.optInt("grade");
				list.add(man);
			}
			return list;
		} catch (Exception e) {
			return null;
		}
	}

	public static FenceAck paserSearchFence(String body) {
		FenceAck ack = new FenceAck();
		try {
			JSONObject jo = new JSONObject(body);
			// retCode defaults to -1, but data is still parsed from the same body.
			ack.retCode = jo.optInt("retCode", -1);
			JSONArray array = jo.optJSONArray("data");
			ack.data = new ArrayList<FenceInfo>();
			for (int i = 0; array != null && i < array.length(); i++) {
				JSONObject f = array.getJSONObject(i);
				FenceBaseInfo base = new FenceBaseInfo();
				base.fenceId = f.optInt("fenceId", -1);
				base.radius = f.optInt("radius");
				base.mindType = f.optInt("mindType");
				base.lat = f.optDouble("lat", 0);
				base.lon = f.optDouble("lon", 0);
				base.desc = f.optString("desc");
				// has() keeps an absent address null, where plain optString would turn it into "".
				// Example: a fence with only baiduAddress gets google_address null.
				base.baidu_address = f.has("baiduAddress") ? f.optString("baiduAddress") : null;
				base.google_address = f.has("googleAddress") ? f.optString("googleAddress") : null;
				base.mapType = f.optInt("mapType");
				base.status = f.optInt("status");
				FenceInfo info = new FenceInfo();
				info.baseInfo = base;
				ack.data.add(info);
			}
		} catch (Exception e) {
			// So a failed parse gives retCode -1 with data null, while a body with no data array
			// gives an empty list.
			ack.retCode = -1;
			ack.data = null;
		}
		return ack;
	}

	public static WearnSetsInfo paserWearningCategory(String body) {
		WearnSetsInfo info = new WearnSetsInfo();
		try {
			// retCode and message are not read here; only the data array matters.
			JSONArray array = new JSONObject(body).optJSONArray("data");
			for (int i = 0; array != null && i < array.length(); i++) {
				JSONObject jo = array.getJSONObject(i);
				WearnSetsInfo.WearnSet set = new WearnSetsInfo.WearnSet();
				set.typeId = jo.optLong("typeId");
				set.typeName = jo.optString("typeName");
				info.data.add(set);
			}
		} catch (Exception e) {
			// Failure leaves an empty category list, never a partial one.
			info.data.clear();
		}
		return info;
	}

	public static List<MsgInfoDetail> paserMsgInfoDetails(String data) {
		try {
			JSONArray array = new JSONArray(data);
			List<MsgInfoDetail> list = new ArrayList<MsgInfoDetail>();
			// One bad element makes the whole result null.
			for (int i = 0; i < array.length(); i++) {
				MsgInfoDetail detail = new MsgInfoDetail();
				fillMsg(detail, array.getJSONObject(i));
				list.add(detail);
			}
			return list;
		} catch (Exception e) {
			return null;
		}
	}

	/** Fills target from one alert's JSON (the content of a type 2 push); bad JSON leaves it as it is. */
	public static void paserMsgInfoDetail(MsgInfoDetail target, String json) {
		try {
			fillMsg(target, new JSONObject(json));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets only the server fields, so date, locTime, flag and lineFlag of the target stay as they
	 * were. Missing keys give "" or msgType 0.
	 */
	private static void fillMsg(MsgInfoDetail detail, JSONObject jo) {
		detail.id = jo.optString("id");
		detail.serviceId = jo.optString("serviceId");
		detail.msgType = jo.optInt("msgType");
		detail.lat = jo.optString("lat");
		detail.lng = jo.optString("lng");
		detail.time = jo.optString("time");
		detail.msgContent = jo.optString("msgContent");
		detail.address = jo.optString("address");
	}
}
