/*
 * Builds the push channel stores for one content app, each backed by one private shared
 * preferences file per content app id. The file holds a push-enabled flag and three JSON lists of
 * channels: topics, user topics and weather. Every factory method looks the file up through the
 * application context, so repos made from different Contexts with the same app id read and write
 * the same entries. Lists pass through the shared Gson from ChannelUtils, using a List<T> type
 * built when the repo is made. Writes use apply(), so they reach disk in the background.
 */
package com.obdaro.android.mln.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.obdaro.mlndata.channels.data.ChannelRepo;
import com.obdaro.mlndata.channels.data.PushStateRepo;
import com.obdaro.mlndata.channels.topics.TopicChannel;
import com.obdaro.mlndata.channels.users.UserChannel;
import com.obdaro.mlndata.channels.utils.ChannelUtils;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import timber.log.Timber;

/**
 * The push channel repos of one content app, kept on the device in that app's own shared
 * preferences file ("push-channels.<app id>"), the lists as JSON.
 */
public class ChannelRepos {

    /**
     * Keys inside the one file. userTopics and weatherChannels both hold UserChannel lists, but
     * under separate keys, so saving one never overwrites the other.
     */
    private static final String KEY_PUSH_ENABLED = "pushEnabled";
    private static final String KEY_TOPICS = "topics";
    private static final String KEY_USER_TOPICS = "userTopics";
    private static final String KEY_WEATHER = "weatherChannels";

    private final String contentAppId;

    public ChannelRepos(String contentAppId) {
        this.contentAppId = contentAppId;
    }

    /**
     * Push starts disabled until the user enables it.
     */
    public PushStateRepo stateRepo(Context context) {
        final SharedPreferences prefs = prefs(context);
        return new PushStateRepo() {
            @Override
            public boolean isPushEnabled() {
                return prefs.getBoolean(KEY_PUSH_ENABLED, false);
            }

            @Override
            public void setPushEnabled(boolean enabled) {
                prefs.edit().putBoolean(KEY_PUSH_ENABLED, enabled).apply();
            }
        };
    }

    public ChannelRepo<TopicChannel> topicRepo(Context context) {
        return new PrefsRepo<>(prefs(context), KEY_TOPICS, TopicChannel.class);
    }

    public ChannelRepo<UserChannel> userTopicRepo(Context context) {
        return new PrefsRepo<>(prefs(context), KEY_USER_TOPICS, UserChannel.class);
    }

    public ChannelRepo<UserChannel> weatherRepo(Context context) {
        return new PrefsRepo<>(prefs(context), KEY_WEATHER, UserChannel.class);
    }

    private SharedPreferences prefs(Context context) {
        // The application context makes the lookup independent of the caller's Context; with
        // contentAppId "a1" the file is "push-channels.a1".
        return context.getApplicationContext().getSharedPreferences("push-channels." + contentAppId, Context.MODE_PRIVATE);
    }

    private static final class PrefsRepo<T> implements ChannelRepo<T> {
        private final SharedPreferences prefs;
        private final String key;
        private final Type listType;

        PrefsRepo(SharedPreferences prefs, String key, Class<T> type) {
            this.prefs = prefs;
            this.key = key;
            // Gson needs the full parameterized type, for example List<TopicChannel>, to rebuild
            // each element as that class rather than as a generic map.
            this.listType = TypeToken.getParameterized(List.class, type).getType();
        }

        /**
         * A list that no longer reads is dropped, as if nothing was kept.
         */
        @NotNull
        @Override
        public List<T> load() {
            final String json = prefs.getString(key, null);
            if (json != null) {
                try {
                    final List<T> items = ChannelUtils.gson().fromJson(json, listType);
                    // Gson returns null for stored JSON such as "null" or an empty string; that
                    // case also falls through to the empty list.
                    if (items != null) {
                        return items;
                    }
                } catch (JsonParseException e) {
                    Timber.w(e, "Dropping unreadable %s", key);
                }
            }
            // A new mutable list on each call, so callers may add to it and pass it back to save.
            return new ArrayList<>();
        }

        @Override
        public void save(@NotNull List<T> items) {
            // Replaces the whole stored list; nothing is merged with what was kept before.
            prefs.edit().putString(key, ChannelUtils.gson().toJson(items, listType)).apply();
        }
    }
}
