// Stand-in for Firebase Cloud Messaging's push message (no registry serves it without AndroidX): carries the data map it is given.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }
}
