/*
 * Shows a weather forecast screen from a WeatherBean passed in the launching Intent. The first day
 * fills the header text views and the remaining days go to a grid through WeatherAdapter. A
 * background image pans left and back without end, using two 25-second translations that start
 * each other. When today's weather text contains the rain or snow string, the SnowView is shown
 * with a drop image and sized to the display. A RefreshHandler loop then keeps redrawing it by
 * re-posting message 0 to itself until onDestroy removes the pending message.
 */
package com.quarirex.crutch.activity;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarirex.crutch.BaseActivity;
import com.quarirex.crutch.R;
import com.quarirex.crutch.adapter.WeatherAdapter;
import com.quarirex.crutch.entity.WeatherBean;
import com.quarirex.crutch.view.weather.SnowView;

import java.util.List;

public class WeatherActivity extends BaseActivity {

	private ImageView runImage;
	WeatherAdapter adapter;
	GridView gv;
	TranslateAnimation right;
	TranslateAnimation left;
	SnowView snowview;
	WeatherBean weatherBean;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_weather);
		
		// The launching code must supply a WeatherBean under this key, because initWidget reads
		// its fields without a null check.
		weatherBean = (WeatherBean)getIntent().getSerializableExtra("weather_info_s");

		initWidget(weatherBean.weatherDataList);
	}

	private void initWidget(List<WeatherBean.WeatherDeatil> weatherDataList) {
		// remove(0) changes the bean's own list, so the adapter gets only the following days: five
		// entries give one header day and four grid cells. An empty list throws
		// IndexOutOfBoundsException here.
		WeatherBean.WeatherDeatil today = weatherDataList.remove(0);
		TextView temperature = (TextView)findViewById(R.id.temperature_tv);
		
		TextView city = (TextView)findViewById(R.id.city_tv);
		TextView weather = (TextView)findViewById(R.id.weather_tv);
		TextView pm25 = (TextView)findViewById(R.id.pm25_tv);
		TextView date = (TextView)findViewById(R.id.date_tv);
		
		city.setText(weatherBean.cityName);
		weather.setText(today.weather);
		pm25.setText(today.dayOfWeek);
		temperature.setText(today.low + "~" + today.high + "℃");
		date.setText(weatherBean.forecastDate);
		
		gv = (GridView) findViewById(R.id.weather_gridview);
		gv.setSelector(new ColorDrawable(Color.TRANSPARENT));
		adapter = new WeatherAdapter(this, weatherDataList);
		gv.setAdapter(adapter);
		
		
		int bg_resId = R.drawable.weather_bg;
		
		runImage = (ImageView)findViewById(R.id.run_image);
		runImage.setImageResource(bg_resId);
		runAnimation();
		
		// isShow records whether either branch matched, so the display lookup and the redraw loop
		// start only for rain or snow. Rain is tested first, so text containing both strings gets
		// the raindrop image.
		boolean isShow = false;
		snowview = (SnowView) findViewById(R.id.snowview);
		if(today.weather.contains(getString(R.string.rain))){
			isShow = true;
			snowview.setVisibility(View.VISIBLE);
			snowview.LoadSnowImage(R.drawable.raindrop_l);
		}else if(today.weather.contains(getString(R.string.snow))){
			isShow = true;
			snowview.setVisibility(View.VISIBLE);
			snowview.LoadSnowImage(R.drawable.snow);
		}
		if(isShow){
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			// SetView takes the height first and the width second.
			snowview.SetView(dm.heightPixels, dm.widthPixels);
			update();
		}
	}

	public void runAnimation() {
		// A target Y of 0 keeps both translations purely horizontal.
		int toYValue = 0;
		// right moves the image from its place to one parent width to the left, and left moves it
		// back. Each one's end listener starts the other, so the two alternate indefinitely.
		right = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0,
				Animation.RELATIVE_TO_PARENT, -1, Animation.RELATIVE_TO_PARENT, 0,
				Animation.RELATIVE_TO_PARENT, toYValue);

		left = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1,
				Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0,
				Animation.RELATIVE_TO_PARENT, toYValue);
		right.setDuration(25000);
		left.setDuration(25000);

		// Fill-after holds each end position until the next animation starts, so the image does
		// not snap back between the two halves.
		right.setFillAfter(true);
		left.setFillAfter(true);

		right.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				runImage.startAnimation(left);
			}
		});
		left.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				runImage.startAnimation(right);
			}
		});
		runImage.startAnimation(right);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// the redraw loop ends with the screen
		mRedrawHandler.removeMessages(0);
	}

	// 初始化雪花
	public void update() {
		snowview.addRandomSnow();
		mRedrawHandler.sleep(600);
	}

	/**
	 * Built by a field initializer, so the no-argument Handler attaches to the looper of the
	 * thread constructing the activity.
	 */
	private RefreshHandler mRedrawHandler = new RefreshHandler();

	class RefreshHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			snowview.invalidate();
			// Each message schedules the next one, so snowview is redrawn every 100 ms until
			// onDestroy drops the pending one.
			sleep(100);
		}

		public void sleep(long delayMillis) {
			// Dropping any queued message 0 first keeps at most one redraw pending, so a repeated
			// call to update does not speed up the loop.
			this.removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delayMillis);
		}
	};
}
