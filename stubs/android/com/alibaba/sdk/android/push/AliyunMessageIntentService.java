// Stand-in for the push SDK the app calls (not served by any registry): no push server is
// reached; a push arrives as a broadcast that MessageReceiver hands on (see MessageReceiver).
package com.alibaba.sdk.android.push;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.alibaba.sdk.android.push.notification.CPushMessage;

import java.util.Map;

/** Hands a push intent on like MessageReceiver does. */
public abstract class AliyunMessageIntentService extends IntentService {
    public AliyunMessageIntentService() {
        super("AliyunMessageIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !MessageReceiver.RECEIVE.equals(intent.getAction())) return;
        String title = intent.getStringExtra("title");
        if (intent.hasExtra("summary")) {
            onNotification(this, title, intent.getStringExtra("summary"),
                    MessageReceiver.extras(intent.getBundleExtra("ext")));
        } else {
            onMessage(this, new CPushMessage(title, intent.getStringExtra("content")));
        }
    }

    protected abstract void onNotification(Context context, String title, String summary, Map<String, String> extraMap);

    protected abstract void onMessage(Context context, CPushMessage message);

    protected abstract void onNotificationOpened(Context context, String title, String summary, String extraMap);

    protected abstract void onNotificationClickedWithNoAction(Context context, String title, String summary,
            String extraMap);

    protected abstract void onNotificationRemoved(Context context, String messageId);

    protected abstract void onNotificationReceivedInApp(Context context, String title, String summary,
            Map<String, String> extraMap, int openType, String openActivity, String openUrl);
}
