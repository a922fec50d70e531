/*
 * Shows a static about screen with a back button that closes it, the application label read from
 * the package manager and the installed version name prefixed with "V".
 */
package com.quarirex.crutch.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.quarirex.crutch.BaseActivity;
import com.quarirex.crutch.R;
import com.quarirex.crutch.utils.ContextUtil;

/**
 * 关于我们：应用名称和版本
 */
public class AboutUsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or those lookups return
        // null.
        setContentView(R.layout.activity_about_us);
        ((TextView) findViewById(R.id.title_tv)).setText(R.string.about_us);
        findViewById(R.id.left_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ((TextView) findViewById(R.id.name_tv)).setText(getApplicationInfo().loadLabel(getPackageManager()));
        ((TextView) findViewById(R.id.upgrade_hint_tv)).setText("V" + ContextUtil.getAppVersionName(this));
    }
}
