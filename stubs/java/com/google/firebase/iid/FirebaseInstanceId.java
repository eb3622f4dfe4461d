// Stand-in for Firebase FirebaseInstanceId: no messaging service here, so it hands out one local token per
// process run.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public final class FirebaseInstanceId {
    private static FirebaseInstanceId instance;
    private final String token = "local-" + UUID.randomUUID();

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return new Task<InstanceIdResult>(new InstanceIdResult(token));
    }
}
