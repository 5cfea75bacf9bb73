package com.obnetor.yey;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.obnetor.yey.model.Const;
import com.obnetor.yey.model.TzZyT2PBase;

import com.alibaba.sdk.android.push.AndroidPopupActivity;

import java.util.Map;

/**
 * Popup activity for system-channel pushes that the user opens; it toasts the push and routes it
 * to the same screens as MyMessageReceiver.
 */
public class PopMessageActivity extends AndroidPopupActivity {

    static final String TAG = "PopupPushActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onSysNoticeOpened(String title, String content, Map<String, String> extMap) {
        Log.d(TAG, "OnMiPushSysNoticeOpened, title: " + title + ", content: " + content + ", extMap: " + extMap);
        // Unlike the receiver, this does not switch the home fragment before routing.
        App.toastShow(title + ", " + content);

        // "通知" wins when a title has both words; a title with neither only shows the toast.
        if (title.indexOf("通知") >= 0) {
            Intent i = new Intent(App.context, TzZyListActivity.class);
            i.putExtra("cat", TzZyT2PBase.CATS.Tz.val);
            // The start uses the application context with NEW_TASK, as in the receiver.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            App.context.startActivity(i);
        } else if (title.indexOf("叮嘱") >= 0 && (App.user.role == Const.Teacher || App.user.role == Const.Parent)) {
            // DzWyListActivity opens on its 叮嘱 tab when no "cat" is given.
            Intent i = new Intent(App.context, DzWyListActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            App.context.startActivity(i);
        }
    }

}
