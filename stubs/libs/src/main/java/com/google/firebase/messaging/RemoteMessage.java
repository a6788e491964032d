// Stand-in for Firebase Cloud Messaging's message: the push service cannot be had here, so a host builds the
// message from its data map (and, if it likes, a notification part) and hands it to the service.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;
    private final Notification notification;

    public RemoteMessage(Map<String, String> data) {
        this(data, null);
    }

    public RemoteMessage(Map<String, String> data, Notification notification) {
        this.data = Collections.unmodifiableMap(new HashMap<>(data));
        this.notification = notification;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    /**
     * The notification part of a message. Only title and body can be given; tag, sound, icon and click
     * action are absent (null), as in a message sent without them.
     */
    public static class Notification {
        private final String title;
        private final String body;

        public Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }

        public String getTag() {
            return null;
        }

        public String getSound() {
            return null;
        }

        public String getIcon() {
            return null;
        }

        public String getClickAction() {
            return null;
        }
    }
}
