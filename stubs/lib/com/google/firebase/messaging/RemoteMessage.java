// Stand-in for Firebase Cloud Messaging's RemoteMessage (com.google.firebase.messaging), written
// from the app's callers: the key/value data of one push.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> mData;

    RemoteMessage(Map<String, String> data) {
        mData = data;
    }

    public Map<String, String> getData() {
        return mData;
    }
}
