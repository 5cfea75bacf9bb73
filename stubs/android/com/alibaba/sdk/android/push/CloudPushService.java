// Stand-in for the push SDK the app calls (not served by any registry): no push server is
// reached; a push arrives as a broadcast that MessageReceiver hands on (see MessageReceiver).
package com.alibaba.sdk.android.push;

import android.content.Context;

public interface CloudPushService {
    void register(Context context, CommonCallback callback);

    void bindAccount(String account, CommonCallback callback);
}
