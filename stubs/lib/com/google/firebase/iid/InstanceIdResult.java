// Stand-in for Firebase's InstanceIdResult (com.google.firebase.iid), written from the app's
// callers: carries the device's push token.
package com.google.firebase.iid;

public class InstanceIdResult {

    private final String mToken;

    InstanceIdResult(String token) {
        mToken = token;
    }

    public String getToken() {
        return mToken;
    }
}
