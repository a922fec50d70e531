/*
 * Opens a business page from NetWorkManager in an in-app WebView, chosen by the "type" extra. Each
 * page's title goes into the title bar as it arrives.
 */
package com.quarirex.crutch.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.quarirex.crutch.BaseActivity;
import com.quarirex.crutch.R;
import com.quarirex.crutch.networkmanager.NetWorkManager;

/**
 * 首页网页：type 1 商城，2 帮助，3 健康管理；标题取网页标题
 */
public class WebViewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        final TextView tvTitle = (TextView) findViewById(R.id.title_tv);
        findViewById(R.id.left_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        WebView webView = (WebView) findViewById(R.id.web_layout);
        // A plain WebViewClient makes links load inside this WebView instead of being handed to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                tvTitle.setText(title);
            }
        });
        // A missing extra means type 1, so the URL path is "page/1"; type 3 gives "page/3".
        int type = getIntent().getIntExtra("type", 1);
        webView.loadUrl(NetWorkManager.getInstance().getBusinessUrl("page/" + type));
    }
}
