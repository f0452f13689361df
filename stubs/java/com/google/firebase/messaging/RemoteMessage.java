// A small stand-in for Firebase Cloud Messaging's RemoteMessage, which can't be had here.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * A message built from a Bundle: "title", "body" and "click_action" make the notification, every
 * other key is a data entry.
 */
public class RemoteMessage {

    private final Notification notification;
    private final Map<String, String> data = new HashMap<>();

    public RemoteMessage(Bundle bundle) {
        String title = null, body = null, clickAction = null;
        boolean hasNotification = false;
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                String text = value == null ? null : String.valueOf(value);
                if (key.equals("title")) {
                    title = text;
                    hasNotification = true;
                } else if (key.equals("body")) {
                    body = text;
                    hasNotification = true;
                } else if (key.equals("click_action")) {
                    clickAction = text;
                    hasNotification = true;
                } else {
                    // Every other key becomes data in this stub, while the real class leaves out
                    // its own reserved keys, such as "from" and those starting "google.".
                    data.put(key, text);
                }
            }
        }
        notification = hasNotification ? new Notification(title, body, clickAction) : null;
    }

    /** The notification part, or null when the message carries none. */
    public Notification getNotification() {
        return notification;
    }

    public Map<String, String> getData() {
        return data;
    }

    public static class Notification {
        private final String title;
        private final String body;
        private final String clickAction;

        Notification(String title, String body, String clickAction) {
            this.title = title;
            this.body = body;
            this.clickAction = clickAction;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }

        public String getClickAction() {
            return clickAction;
        }
    }
}
