// Stand-in for the push SDK the app calls (not served by any registry): no push server is
// reached; a push arrives as a broadcast that MessageReceiver hands on (see MessageReceiver).
package com.alibaba.sdk.android.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.alibaba.sdk.android.push.notification.CPushMessage;

import java.util.HashMap;
import java.util.Map;

/**
 * A push is an intent with the action RECEIVE: with "summary" it is a notification (title,
 * summary, and the extras in the Bundle "ext"), otherwise a message (title, "content").
 */
public abstract class MessageReceiver extends BroadcastReceiver {
    public static final String RECEIVE = "com.alibaba.sdk.android.push.RECEIVE";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!RECEIVE.equals(intent.getAction())) return;
        String title = intent.getStringExtra("title");
        if (intent.hasExtra("summary")) {
            onNotification(context, title, intent.getStringExtra("summary"), extras(intent.getBundleExtra("ext")));
        } else {
            onMessage(context, new CPushMessage(title, intent.getStringExtra("content")));
        }
    }

    static Map<String, String> extras(Bundle ext) {
        if (ext == null) return null;
        Map<String, String> map = new HashMap<String, String>();
        for (String key : ext.keySet()) map.put(key, ext.getString(key));
        return map;
    }

    protected abstract void onNotification(Context context, String title, String summary, Map<String, String> extraMap);

    protected abstract void onNotificationReceivedInApp(Context context, String title, String summary,
            Map<String, String> extraMap, int openType, String openActivity, String openUrl);

    protected abstract void onMessage(Context context, CPushMessage message);

    protected abstract void onNotificationOpened(Context context, String title, String summary, String extraMap);

    protected abstract void onNotificationRemoved(Context context, String messageId);

    protected abstract void onNotificationClickedWithNoAction(Context context, String title, String summary,
            String extraMap);
}
