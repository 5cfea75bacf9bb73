// Stand-in for the push SDK the app calls (not served by any registry): no push server is
// reached; a push arrives as a broadcast that MessageReceiver hands on (see MessageReceiver).
package com.alibaba.sdk.android.push;

import android.app.Activity;
import android.os.Bundle;

import java.util.Map;

/** Opened with the notice's "title", "summary" and the extras Bundle "ext". */
public abstract class AndroidPopupActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onSysNoticeOpened(getIntent().getStringExtra("title"), getIntent().getStringExtra("summary"),
                MessageReceiver.extras(getIntent().getBundleExtra("ext")));
    }

    protected abstract void onSysNoticeOpened(String title, String content, Map<String, String> extMap);
}
