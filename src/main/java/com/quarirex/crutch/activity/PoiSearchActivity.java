/*
 * Lets the user type a place name, searches it within the city from the "city" extra using Baidu
 * POI search, and lists each hit's name and address. Every text change starts a new search. The
 * search listener refills poiList and refreshes the adapter, which shares that same list. Tapping
 * a row ends the screen with RESULT_OK and the hit's latitude and longitude as "lat" and "lng"
 * doubles. The PoiSearch is created in onCreate and destroyed in onDestroy.
 */
package com.quarirex.crutch.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiInfo;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.quarirex.crutch.BaseActivity;
import com.quarirex.crutch.R;
import com.quarirex.crutch.adapter.CommonAdapter;
import com.quarirex.crutch.adapter.ViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * 在城市内搜索地点，选中后把经纬度（lat、lng）返回给围栏编辑界面
 */
public class PoiSearchActivity extends BaseActivity {

    /**
     * Backing list for the adapter. The adapter keeps this same object, so it is cleared and
     * refilled in place and never replaced.
     */
    private final List<PoiInfo> poiList = new ArrayList<PoiInfo>();
    private CommonAdapter<PoiInfo> adapter;
    private PoiSearch mPoiSearch;
    private String city;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_poi_search);
        ((TextView) findViewById(R.id.title_tv)).setText(R.string.search);
        findViewById(R.id.left_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Null when the caller sends no "city" extra; it is passed to every searchInCity call as
        // it is.
        city = getIntent().getStringExtra("city");

        mPoiSearch = PoiSearch.newInstance();
        mPoiSearch.setOnGetPoiSearchResultListener(new OnGetPoiSearchResultListener() {
            @Override
            public void onGetPoiResult(PoiResult result) {
                // Clearing first means a failed search empties the list instead of leaving the
                // previous keyword's hits on screen.
                poiList.clear();
                if (result.error == SearchResult.ERRORNO.NO_ERROR) {
                    poiList.addAll(result.getAllPoi());
                }
                // adapter is assigned further down in onCreate. This callback only follows a
                // searchInCity call, which only afterTextChanged makes, so adapter is set by then.
                adapter.notifyDataSetChanged();
            }
        });

        adapter = new CommonAdapter<PoiInfo>(this, poiList, R.layout.item_poi_search) {
            @Override
            public void convert(ViewHolder holder, PoiInfo item) {
                holder.setTextView(R.id.name_tv, item.name);
                holder.setTextView(R.id.address_tv, item.address);
            }
        };
        ListView listView = (ListView) findViewById(R.id.listview);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes poiList directly, which works because the adapter shows exactly
                // that list in the same order.
                PoiInfo poi = poiList.get(position);
                Intent data = new Intent();
                data.putExtra("lat", poi.location.latitude);
                data.putExtra("lng", poi.location.longitude);
                setResult(RESULT_OK, data);
                finish();
            }
        });

        final EditText edtSearch = (EditText) findViewById(R.id.search_et);
        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String keyword = s.toString().trim();
                // Because of the trim, a query of only spaces counts as empty: the list is cleared
                // and no search runs.
                if (TextUtils.isEmpty(keyword)) {
                    poiList.clear();
                    adapter.notifyDataSetChanged();
                } else {
                    mPoiSearch.searchInCity(city, keyword);
                }
            }
        });
        findViewById(R.id.clear_iv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting null text fires afterTextChanged with empty text, so the list is cleared
                // through the branch above.
                edtSearch.setText(null);
            }
        });
    }

    @Override
    protected void onDestroy() {
        mPoiSearch.destroy();
        super.onDestroy();
    }
}
