// Stand-in for Firebase Instance ID (com.google.firebase.iid), written from the app's callers:
// gives this device's push token. The token is a plain id made once per run of the app.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {

    private static FirebaseInstanceId sInstance;

    private final String mToken = UUID.randomUUID().toString();

    public static synchronized FirebaseInstanceId getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseInstanceId();
        }
        return sInstance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        // The task is already complete here, unlike Firebase, where it may finish later.
        return Tasks.forResult(new InstanceIdResult(mToken));
    }
}
