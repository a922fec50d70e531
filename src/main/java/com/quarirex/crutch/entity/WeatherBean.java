/*
 * The nested detail class is Serializable too, which Java serialization needs for the whole bean,
 * list included. The parser returns null when weatherDataList is missing.
 */
package com.quarirex.crutch.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The weather of a city; weatherDataList[0] is today.
 */
public class WeatherBean implements Serializable {

	public String cityName;
	public String forecastDate;
	public List<WeatherDeatil> weatherDataList = new ArrayList<WeatherDeatil>();

	public static class WeatherDeatil implements Serializable {
		public String weather;
		public String dayOfWeek;
		public String low;
		public String high;
	}
}
