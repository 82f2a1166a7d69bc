// Stand-in for Firebase Cloud Messaging (not served here): a token made on this device (a random UUID kept in the app's
// preferences) and topic subscriptions kept there too; answers with completed play-services Tasks.
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class FirebaseMessaging {
    private static final String KEY_TOKEN = "token";
    private static final String KEY_TOPICS = "topics";
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        SharedPreferences prefs = prefs();
        if (prefs == null) return Tasks.forException(new IllegalStateException("No application to keep the token in"));
        synchronized (this) {
            String token = prefs.getString(KEY_TOKEN, null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                prefs.edit().putString(KEY_TOKEN, token).apply();
            }
            // The task is already complete here; the SDK's completes later, once the token comes
            // back from the server.
            return Tasks.forResult(token);
        }
    }

    public Task<Void> subscribeToTopic(String topic) {
        return changeTopic(topic, true);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        return changeTopic(topic, false);
    }

    private synchronized Task<Void> changeTopic(String topic, boolean subscribe) {
        if (topic == null || !topic.matches("[a-zA-Z0-9-_.~%]{1,900}")) {
            return Tasks.forException(new IllegalArgumentException("Invalid topic name: " + topic));
        }
        SharedPreferences prefs = prefs();
        if (prefs == null) return Tasks.forException(new IllegalStateException("No application to keep topics in"));
        Set<String> topics = new HashSet<>(prefs.getStringSet(KEY_TOPICS, new HashSet<>()));
        if (subscribe) topics.add(topic); else topics.remove(topic);
        prefs.edit().putStringSet(KEY_TOPICS, topics).apply();
        return Tasks.forResult(null);
    }

    private static SharedPreferences prefs() {
        Application app = ActivityThread.currentApplication();
        return app == null ? null : app.getSharedPreferences("fcm_stand_in", Context.MODE_PRIVATE);
    }
}
