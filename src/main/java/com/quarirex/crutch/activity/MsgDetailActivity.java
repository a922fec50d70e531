/*
 * Shows one alarm message on a Baidu map. The position from the lat and lng extras gets a marker
 * and the map animates to it. An info window, inflated from a layout, shows the content, time and
 * address extras at that point. The activity's resume, pause and destroy callbacks are forwarded
 * to the MapView.
 */
package com.quarirex.crutch.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.quarirex.crutch.BaseActivity;
import com.quarirex.crutch.R;

/**
 * 一条报警消息：在地图上标出报警位置，并显示内容、时间和地址
 */
public class MsgDetailActivity extends BaseActivity {

    private MapView mMapView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msg_detail);
        ((TextView) findViewById(R.id.title_tv)).setText(R.string.msg_center);
        findViewById(R.id.left_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Intent intent = getIntent();
        // lat and lng arrive as strings; a missing or non-numeric extra makes parseDouble throw,
        // and onCreate fails.
        LatLng ll = new LatLng(Double.parseDouble(intent.getStringExtra("lat")),
                Double.parseDouble(intent.getStringExtra("lng")));
        mMapView = (MapView) findViewById(R.id.mapview);
        BaiduMap baiduMap = mMapView.getMap();
        baiduMap.addOverlay(new MarkerOptions().position(ll)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_gcoding)));
        baiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(ll, 17.0f));

        View info = LayoutInflater.from(this).inflate(R.layout.map_windowinfo, null);
        ((TextView) info.findViewById(R.id.content)).setText(intent.getStringExtra("content"));
        ((TextView) info.findViewById(R.id.gps_time)).setText(intent.getStringExtra("time"));
        ((TextView) info.findViewById(R.id.address)).setText(intent.getStringExtra("address"));
        // The info window is anchored at the marker's coordinates, with a vertical offset of -47.
        baiduMap.showInfoWindow(new InfoWindow(info, ll, -47));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The MapView is resumed and paused in step with the activity through these forwarded
        // calls.
        mMapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    protected void onDestroy() {
        // The map view is destroyed before the activity's own teardown runs.
        mMapView.onDestroy();
        super.onDestroy();
    }
}
