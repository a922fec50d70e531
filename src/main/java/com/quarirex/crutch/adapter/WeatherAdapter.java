/*
 * Binds forecast day entries to rows of the weather_gv_item layout, each showing the day, a
 * description, a low~high temperature and an icon. getView reuses recycled rows through a
 * ViewHolder stored in the view tag. The icon is picked by matching substrings of the weather text
 * against a fixed, ordered list of phrases.
 */
package com.quarirex.crutch.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarirex.crutch.R;
import com.quarirex.crutch.entity.WeatherBean;

import java.util.List;

public class WeatherAdapter extends BaseAdapter {

	Context context = null;
	List<WeatherBean.WeatherDeatil> data = null;

	public WeatherAdapter(Context context, List<WeatherBean.WeatherDeatil> data) {
		super();
		this.context = context;
		// The list is kept by reference and must not be null, since getCount calls size() on it.
		this.data = data;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int arg0) {
		return data.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		// Every item reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.i("info", "getview");
		WeatherBean.WeatherDeatil info = data.get(position);
		ViewHolder vh = null;
		// The holder is created once per inflated row and stored in its tag, so a reused row skips
		// the findViewById lookups.
		if (convertView == null) {
			// With a null parent the root layout params of the item are not applied.
			convertView = LayoutInflater.from(context).inflate(R.layout.weather_gv_item, null);
			vh = new ViewHolder();
			vh.date = (TextView) convertView.findViewById(R.id.weather_tv_date);
			vh.des = (TextView) convertView.findViewById(R.id.weather_tv_des);
			vh.temp = (TextView) convertView.findViewById(R.id.weather_tv_temp);
			vh.iv = (ImageView) convertView.findViewById(R.id.weather_tv_iv);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		int resId = getWeatherImage(info.weather);
		// -1 comes back only for null or empty text; hiding the icon then stops a recycled row
		// from keeping the previous day's image.
		if(resId != -1) {
			vh.iv.setImageResource(resId);
			vh.iv.setVisibility(View.VISIBLE);
		}else {
			vh.iv.setVisibility(View.GONE);
		}
		vh.date.setText(info.dayOfWeek);
		// For example, low 3 and high 9 give "3~9℃".
		vh.temp.setText(String.valueOf(info.low) + "~" + info.high + "℃");
		vh.des.setText(info.weather);
		return convertView;
	}

	class ViewHolder {
		TextView date;
		TextView temp;
		TextView des;
		ImageView iv;
	}
	
	
	/**
	 * contains() matches substrings, so compound phrases must be tested before their parts: "小雨转阴"
	 * gives w7 here but would give w8 if the "小雨" test came first. Text that matches nothing keeps
	 * the w0 default.
	 */
	private int getWeatherImage(String weather) {
		if(TextUtils.isEmpty(weather)) {
			return -1;
		}
		int resId = R.drawable.w0;
		if(weather.contains("阴转多云")) {
			resId = R.drawable.w1;
		} else if(weather.contains("小雨转阴")) {
			resId = R.drawable.w7;
		} else if(weather.contains("多云转小雨")) {
			resId = R.drawable.w8;
		} else if(weather.contains("小雨")) {
			resId = R.drawable.w8;
		} else if(weather.contains("中雨")) {
			resId = R.drawable.w9;
		} else if(weather.contains("大雨")) {
			resId = R.drawable.w10;
		} else if(weather.contains("暴雨")) {
			resId = R.drawable.w10;
		} else if(weather.contains("小雪")) {
			resId = R.drawable.w14;
		} else if(weather.contains("中雪")) {
			resId = R.drawable.w15;
		} else if(weather.contains("大雪")) {
			resId = R.drawable.w16;
		} else if(weather.contains("雨夹雪")) {
			resId = R.drawable.w6;
		} else if(weather.contains("多云")) {
			resId = R.drawable.w1;
		} else if(weather.contains("阵雨")) {
			resId = R.drawable.w3;
		} else if(weather.contains("阴")) {
			resId = R.drawable.w2;
		} else if(weather.contains("雾")) {
			resId = R.drawable.w18;
		} else if(weather.contains("晴")) {
			resId = R.drawable.w0;
		}
		return resId;
	}
	
}
