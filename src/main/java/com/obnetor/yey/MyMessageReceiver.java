/*
 * Push receiver whose notification callback logs any extra key and value pairs, switches the home
 * screen to its first fragment and toasts the title and summary. It then opens a list screen
 * chosen by words in the title. Every other callback only writes a log line under REC_TAG, which
 * MyMessageIntentService also uses.
 */
package com.obnetor.yey;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.obnetor.yey.model.Const;
import com.obnetor.yey.model.TzZyT2PBase;

import com.alibaba.sdk.android.push.MessageReceiver;
import com.alibaba.sdk.android.push.notification.CPushMessage;

import java.util.Iterator;
import java.util.Map;

public class MyMessageReceiver extends MessageReceiver {
    // 消息接收部分的LOG_TAG
    public static final String REC_TAG = "receiver";

    @Override
    public void onNotification(Context context, String title, String summary, Map<String, String> extraMap) {
        // 处理推送通知
        if (extraMap != null) {
            // Each extra pair is logged; the extras do not affect the navigation below.
            Iterator<Map.Entry<String, String>> it = extraMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> entry = it.next();
                String key = entry.getKey();
                String value = entry.getValue();
                Log.i(REC_TAG, "@Get diy param : Key=" + key + " , Value=" + value);
            }
        } else {
            Log.i(REC_TAG, "@收到通知 && 自定义消息为空");
        }

        Log.i(REC_TAG, "收到一条推送通知 ： " + title + ", summary:" + summary);

        // This static call switches the home screen even when the title matches no screen below.
        HomeActivity.chooseFrag(0); // 跳到主界面
        App.toastShow(title + ", " + summary); // 提示

        // 跳转
        if (title.indexOf("通知") >= 0) {
            // "通知" is tested first, so a title containing both words opens the notice list.
            Intent i = new Intent(App.context, TzZyListActivity.class);
            i.putExtra("cat", TzZyT2PBase.CATS.Tz.val);
            // NEW_TASK is needed because the start comes from the application context, not from an
            // activity.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            App.context.startActivity(i);
        } else if (title.indexOf("叮嘱") >= 0 && (App.user.role == Const.Teacher || App.user.role == Const.Parent)) {
            // DzWyListActivity opens on its 叮嘱 tab when no "cat" is given.
            Intent i = new Intent(App.context, DzWyListActivity.class);
            // The 叮嘱 screen is opened only for teacher and parent accounts; other roles just get
            // the toast.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            App.context.startActivity(i);
        }
    }

    @Override
    protected void onNotificationReceivedInApp(Context context, String s, String s1, Map<String, String> map, int i,
                                               String s2, String s3) {
        Log.i(REC_TAG, "onNotificationReceivedInApp ：  : " + s + " : " + s1 + "  " + map + " : " + i + " : " + s2 + " : " + s3);

    }

    @Override
    public void onMessage(Context context, CPushMessage cPushMessage) {
        // 处理推送消息
        Log.i(REC_TAG, "收到一条推送消息 ： " + cPushMessage.getTitle() + ", content:" + cPushMessage
                .getContent());
    }

    @Override
    public void onNotificationOpened(Context context, String title, String summary, String extMap) {
        Log.i(REC_TAG, "onNotificationOpened ：  : " + title + " : " + summary  + " : " + extMap);
    }

    @Override
    public void onNotificationRemoved(Context context, String messageId) {
        Log.i(REC_TAG, "onNotificationRemoved ： " + messageId);
    }

    @Override
    protected void onNotificationClickedWithNoAction(Context context, String s, String s1, String s2) {
        Log.i(REC_TAG, "onNotificationClickedWithNoAction ：  : " + s + " : " + s1  + " : " + s2);
    }
}
