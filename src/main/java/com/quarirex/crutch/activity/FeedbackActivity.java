/*
 * Sends a free-text feedback message for the current user. Empty text is rejected locally.
 * Otherwise NetWorkManager.feedback is called behind a progress dialog that the response callback
 * closes. A zero retCode thanks the user and closes the screen; any other reply shows the server's
 * message and keeps the text for another attempt.
 */
package com.quarirex.crutch.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.quarirex.crutch.BaseActivity;
import com.quarirex.crutch.R;
import com.quarirex.crutch.networkmanager.NetResult;
import com.quarirex.crutch.networkmanager.NetWorkManager;
import com.quarirex.crutch.utils.CommonHelper;
import com.quarirex.crutch.utils.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 意见反馈
 */
public class FeedbackActivity extends BaseActivity implements View.OnClickListener {

    private EditText edtContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        ((TextView) findViewById(R.id.title_tv)).setText(R.string.me_return_suggestion);
        findViewById(R.id.left_back_btn).setOnClickListener(this);
        edtContent = (EditText) findViewById(R.id.more_yjfk_content);
        findViewById(R.id.more_yjfk_ok).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.left_back_btn:
            finish();
            break;
        case R.id.more_yjfk_ok:
            // Because of the trim, whitespace-only input counts as empty and is rejected in
            // submit.
            submit(edtContent.getText().toString().trim());
            break;
        default:
            break;
        }
    }

    private void submit(String content) {
        if (TextUtils.isEmpty(content)) {
            ToastUtils.showLong(this, R.string.set_feedback_null_forbidden);
            return;
        }
        CommonHelper.showProgress(this, R.string.uploading_feedback);
        NetWorkManager.getInstance().feedback(mAck.userId, content, new NetResult() {

            @Override
            public void onResult(int callingId, int reNet, byte[] data) {
                CommonHelper.closeProgress();
                // A missing payload and unparsable JSON both end in the same retry toast, and the
                // screen stays open so the text can be sent again.
                if (data == null) {
                    ToastUtils.showLong(FeedbackActivity.this, R.string.fback_try_again);
                    return;
                }
                try {
                    JSONObject obj = new JSONObject(new String(data));
                    if ("0".equals(obj.getString("retCode"))) {
                        ToastUtils.showLong(FeedbackActivity.this, R.string.feedback_received_thankyou);
                        finish();
                    } else {
                        ToastUtils.showLong(FeedbackActivity.this, obj.getString("message"));
                    }
                } catch (JSONException e) {
                    ToastUtils.showLong(FeedbackActivity.this, R.string.fback_try_again);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Keeps the progress dialog from outliving the activity when it is destroyed mid-request.
        CommonHelper.closeProgress();
        super.onDestroy();
    }
}
