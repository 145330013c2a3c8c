/*
 * Kotlin helpers for the data layer: parsing JSON with Gson (by default the OkUtil instance),
 * reading optional settings, looking up enum constants by name without throwing, and taking
 * immutable Guava copies of lists and maps.
 */
package com.obdaro.android.mln.kotlin

import com.obdaro.mlndata.content.SettingRetriever
import com.obdaro.mlndata.content.util.AppSettings
import com.obdaro.mlndata.network.util.OkUtil
import com.google.common.collect.ImmutableList
import com.google.common.collect.ImmutableMap
import com.google.gson.Gson
import java.util.Locale

inline fun <reified R> String.parseJson(
    gson: Gson = OkUtil.gson()
): R = gson.fromJson(this, R::class.java)

/**
 * Any Throwable from Gson, such as malformed JSON, becomes null instead of propagating.
 */
inline fun <reified R> String.tryParseJson(
    gson: Gson = OkUtil.gson()
): R? = try { gson.fromJson(this, R::class.java) } catch (e: Throwable) { null }

fun SettingRetriever.getSetting(@AppSettings.Key key: String): String? =
    getSettingForKey(key).orNull()

fun <R> SettingRetriever.getSetting(@AppSettings.Key key: String, mapper: (String) -> R): R? =
    getSetting(key)?.let {
        mapper(it)
    }

inline fun <reified E : Enum<E>> String.toEnumValue(): E? =
    try { enumValueOf<E>(this) } catch (e: IllegalArgumentException) { null }

inline fun <reified E : Enum<E>> enumParse(name: String?): E? =
    name?.let { try { enumValueOf<E>(it.toUpperCase(Locale.US)) } catch (e: IllegalArgumentException) { null } }

/**
 * Guava's copyOf rejects null elements by throwing, unlike a plain list copy.
 */
fun <E> List<E>.immutableCopy(): List<E> = ImmutableList.copyOf(this)
fun <K, V> Map<K, V>.immutableCopy(): Map<K, V> = ImmutableMap.copyOf(this)
