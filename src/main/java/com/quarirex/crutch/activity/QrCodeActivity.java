/*
 * Shows a device's QR code image, loaded through BitmapCacheManager from the "qrcode" extra, with
 * the serial number from the "imei" extra. When there is no code, or the image cannot be loaded,
 * the image view is hidden and an empty-state text is shown instead.
 */
package com.quarirex.crutch.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarirex.crutch.BaseActivity;
import com.quarirex.crutch.R;
import com.quarirex.crutch.bitmapmanager.BitmapCacheManager;

/**
 * 设备二维码：供他人扫码绑定
 */
public class QrCodeActivity extends BaseActivity {

    private ImageView ivQrcode;
    private TextView tvEmpty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode);
        ((TextView) findViewById(R.id.title_tv)).setText(R.string.device_qrcode);
        findViewById(R.id.left_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ivQrcode = (ImageView) findViewById(R.id.qrcode_iv);
        tvEmpty = (TextView) findViewById(R.id.empty_tv);
        ((TextView) findViewById(R.id.imei_tv)).setText(getString(R.string.serial_number, getIntent().getStringExtra("imei")));

        String qrcode = getIntent().getStringExtra("qrcode");
        // With no address there is nothing to load: the empty state shows and onCreate returns
        // before any loading starts.
        if (TextUtils.isEmpty(qrcode)) {
            showEmpty();
            return;
        }
        BitmapCacheManager.getInstance(this).loadImage(qrcode, new BitmapCacheManager.RetrieveBitmapListener() {

            @Override
            public void onBitmapRetrieve(Bitmap bitmap, String url) {
                // A null bitmap is the loader's failure result here; it falls back to the same
                // empty state as a missing address.
                if (bitmap != null) {
                    ivQrcode.setImageBitmap(bitmap);
                } else {
                    showEmpty();
                }
            }
        });
    }

    /**
     * Swaps the image view for the empty-state text.
     */
    private void showEmpty() {
        ivQrcode.setVisibility(View.GONE);
        tvEmpty.setVisibility(View.VISIBLE);
    }
}
