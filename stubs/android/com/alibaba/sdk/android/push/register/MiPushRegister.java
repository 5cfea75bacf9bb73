// Stand-in for the push SDK the app calls (not served by any registry): no push server is
// reached; a push arrives as a broadcast that MessageReceiver hands on (see MessageReceiver).
package com.alibaba.sdk.android.push.register;

import android.content.Context;

/** A vendor channel: nothing to reach here. */
public class MiPushRegister {
    public static void register(Context context, String appId, String appKey) {
    }
}
