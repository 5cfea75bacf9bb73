/*
 * Push intent service whose callbacks only write logs, all under the receiver's tag so both push
 * paths share one log tag. No callback here toasts, switches screens or opens an activity.
 */
package com.obnetor.yey;

import android.content.Context;
import android.util.Log;

import com.alibaba.sdk.android.push.AliyunMessageIntentService;
import com.alibaba.sdk.android.push.notification.CPushMessage;

import java.util.Map;

public class MyMessageIntentService extends AliyunMessageIntentService {
    private static final String TAG = "MyMessageIntentService";

    /**
     * Unlike MyMessageReceiver.onNotification, this only logs the title and summary.
     */
    @Override
    protected void onNotification(Context context, String title, String summary, Map<String, String> extraMap) {
        // 处理推送通知
        Log.i(MyMessageReceiver.REC_TAG, "收到一条推送通知 ： " + title + ", summary:" + summary);
    }

    /**
     * Custom push messages are logged with their title and content and are not acted on.
     */
    @Override
    protected void onMessage(Context context, CPushMessage cPushMessage) {
        // 处理推送消息
        Log.i(MyMessageReceiver.REC_TAG, "收到一条推送消息 ： " + cPushMessage.getTitle() + ", content:" + cPushMessage
                .getContent());
    }

    /**
     * The three strings are logged in the order they arrive.
     */
    @Override
    protected void onNotificationOpened(Context context, String s, String s1, String extMap) {
        Log.i(MyMessageReceiver.REC_TAG, "onNotificationOpened ：  : " + s + " : " + s1  + " : " + extMap);
    }

    @Override
    protected void onNotificationClickedWithNoAction(Context context, String s, String s1, String s2) {
        Log.i(MyMessageReceiver.REC_TAG, "onNotificationClickedWithNoAction ：  : " + s + " : " + s1  + " : " + s2);

    }

    @Override
    protected void onNotificationRemoved(Context context, String s) {
        Log.i(MyMessageReceiver.REC_TAG, "onNotificationRemoved ： " + s);
    }

    /**
     * Every argument is written to one log line; nothing is shown to the user.
     */
    @Override
    protected void onNotificationReceivedInApp(Context context, String s, String s1,
                                               Map<String, String> map, int i, String s2, String s3) {
        Log.i(MyMessageReceiver.REC_TAG, "onNotificationReceivedInApp ：  : " + s + " : " + s1  + "  " + map + " : " + i + " : " + s2 + " : " + s3);

    }
}
