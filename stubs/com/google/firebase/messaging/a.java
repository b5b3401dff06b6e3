// Stand-in: the messaging client, under its shrunk name. It keeps the topics subscribed to.
package com.google.firebase.messaging;

import java.util.HashSet;
import java.util.Set;

public class a {

    private static final a instance = new a();
    public final Set<String> topics = new HashSet<>();

    public static a a() {
        return instance;
    }

    /** Subscribes to topic. */
    public void a(String topic) {
        topics.add(topic);
    }
}
