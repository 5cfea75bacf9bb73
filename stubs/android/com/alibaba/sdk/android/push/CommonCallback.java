// Stand-in for the push SDK the app calls (not served by any registry): no push server is
// reached; a push arrives as a broadcast that MessageReceiver hands on (see MessageReceiver).
package com.alibaba.sdk.android.push;

public interface CommonCallback {
    void onSuccess(String response);

    void onFailed(String errorCode, String errorMessage);
}
