// Stand-in for Firebase Cloud Messaging, a service that is not rebuilt here: no push arrives from outside.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

/** A push: its data payload. */
public final class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = new HashMap<>(data);
    }

    public Map<String, String> getData() {
        return data;
    }
}
