// Stand-in for the push SDK the app calls (not served by any registry): no push server is
// reached; a push arrives as a broadcast that MessageReceiver hands on (see MessageReceiver).
package com.alibaba.sdk.android.push.noonesdk;

import android.content.Context;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;

public class PushServiceFactory {
    private static Context appContext;
    private static String account;

    private static final CloudPushService service = new CloudPushService() {
        @Override
        public void register(Context context, CommonCallback callback) {
            appContext = context.getApplicationContext();
            callback.onSuccess("registered");
        }

        @Override
        public void bindAccount(String acc, CommonCallback callback) {
            if (appContext == null) {
                callback.onFailed("not_registered", "register the push service first");
                return;
            }
            account = acc;
            callback.onSuccess(acc);
        }
    };

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static CloudPushService getCloudPushService() {
        return service;
    }
}
