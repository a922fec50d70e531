/*
 * Plans a walking route from a start point to the device's position and draws it. Both points come
 * from double extras. The end always gets a marker and the camera; when the start is exactly 0,0,
 * only the failure text is shown and no search is made. Otherwise a RoutePlanSearch runs a walking
 * search. Its listener draws a polyline from the start through each step's exit location and
 * prints the total distance in kilometres.
 */
package com.quarirex.crutch.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.WalkingRouteResult;
import com.baidu.mapapi.search.route.WalkingStep;
import com.quarirex.crutch.BaseActivity;
import com.quarirex.crutch.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 从我的位置到设备位置的路线：地图上画出路线并显示全程距离
 */
public class NaviRoutePlanActivity extends BaseActivity {

    private MapView mMapView;
    private BaiduMap baiduMap;
    private TextView tvRoute;
    /**
     * This stays null when no search was started, which onDestroy checks before destroying it.
     */
    private RoutePlanSearch mSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navi_routeplan);
        ((TextView) findViewById(R.id.title_tv)).setText(R.string.navigation);
        findViewById(R.id.left_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tvRoute = (TextView) findViewById(R.id.content_tv);
        mMapView = (MapView) findViewById(R.id.mapview);
        baiduMap = mMapView.getMap();

        Bundle data = getIntent().getExtras();
        // Missing keys read as 0.0 from the Bundle, so an absent start point falls into the 0,0
        // check below.
        final LatLng start = new LatLng(data.getDouble("navigation_start_poi_lat"), data.getDouble("navigation_start_poi_lon"));
        LatLng end = new LatLng(data.getDouble("navigation_end_poi_lat"), data.getDouble("navigation_end_poi_lon"));
        baiduMap.addOverlay(new MarkerOptions().position(end).icon(BitmapDescriptorFactory.fromResource(R.drawable.point_end_b)));
        baiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(end, 15.0f));
        // 还没有手机定位时无法规划
        if (start.latitude == 0 && start.longitude == 0) {
            tvRoute.setText(R.string.route_plan_fialed);
            return;
        }
        baiduMap.addOverlay(new MarkerOptions().position(start).icon(BitmapDescriptorFactory.fromResource(R.drawable.point_start_b)));

        mSearch = RoutePlanSearch.newInstance();
        mSearch.setOnGetRoutePlanResultListener(new OnGetRoutePlanResultListener() {
            @Override
            public void onGetWalkingRouteResult(WalkingRouteResult result) {
                // A null result or any error code replaces the text with the failure message, and
                // nothing is drawn.
                if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
                    tvRoute.setText(R.string.route_plan_fialed);
                    return;
                }
                // The line starts at start and then follows each step's exit location in the order
                // the search returned them.
                List<LatLng> points = new ArrayList<LatLng>();
                points.add(start);
                for (WalkingStep step : result.getAllStep()) {
                    points.add(step.getExitLocation());
                }
                baiduMap.addOverlay(new PolylineOptions().width(8).color(0xAA19A9DA).points(points));
                // The distance is divided by 1000 and formatted to one decimal with a fixed
                // locale, so 2345 becomes "2.3" with a dot separator on every device.
                tvRoute.setText(getString(R.string.route_plan_success,
                        String.format(Locale.CHINA, "%.1f", result.getDistance() / 1000f)));
            }
        });
        // The search runs asynchronously, so the listener above must be set before this call.
        mSearch.walkingSearch(start, end);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    protected void onDestroy() {
        // The search exists only when a usable start point was available in onCreate.
        if (mSearch != null) {
            mSearch.destroy();
        }
        mMapView.onDestroy();
        super.onDestroy();
    }
}
