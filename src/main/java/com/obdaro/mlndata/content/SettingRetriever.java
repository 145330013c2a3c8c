package com.obdaro.mlndata.content;

import com.google.common.base.Optional;

import rx.functions.Func1;

/**
 * Reads the app's settings by key.
 */
public interface SettingRetriever {

    /**
     * Absent when the key is missing. TopicOrderingService treats an empty value the same as an
     * absent one.
     */
    Optional<String> getSettingForKey(String key);

    /**
     * The setting, converted by the mapper; absent when the setting is missing or the mapper
     * gives null.
     */
    <T> Optional<T> getSettingForKey(String key, Func1<String, T> mapper);
}
