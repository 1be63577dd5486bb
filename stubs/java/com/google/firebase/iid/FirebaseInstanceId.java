// Stand-in for Firebase Cloud Messaging, a service that is not rebuilt here: no push arrives from outside.
package com.google.firebase.iid;

import java.util.UUID;

/** This install's messaging token: made here once per process, as no messaging service issues one. */
public final class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return token;
    }
}
