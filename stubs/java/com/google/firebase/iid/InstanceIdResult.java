// Stand-in for Firebase InstanceIdResult (ProGuard-named): a() gives the device's messaging token.
package com.google.firebase.iid;

public final class InstanceIdResult {
    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    /** The messaging token. */
    public String a() {
        return token;
    }
}
