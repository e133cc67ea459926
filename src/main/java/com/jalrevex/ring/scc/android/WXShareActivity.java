/*
 * Shows a share screen and, when the wxOK view is tapped, passes AppMainActivity.serialNumber and
 * this activity to WeChatApi.shareToSession.
 */
package com.jalrevex.ring.scc.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.jalrevex.ring.R;

public class WXShareActivity extends Activity {
    private WeChatApi api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api         =   new WeChatApi(this);
        setContentView(R.layout.activitywxshare);
        findViewById(R.id.wxOK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // serialNumber is read at tap time, so the static value current at the click is
                // shared, not the one present when the screen opened.
                api.shareToSession(AppMainActivity.serialNumber, WXShareActivity.this);
            }
        });

    }
}
