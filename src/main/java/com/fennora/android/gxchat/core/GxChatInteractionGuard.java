/*
 * Keeps an in-memory map from key to expiry time. tryStart claims a key for a fixed window, finish
 * releases it early, and isBusy only queries. Every public method is synchronized on the instance,
 * so one guard can be shared across threads. Expired entries are purged lazily, on each tryStart
 * and isBusy call.
 */
package com.fennora.android.gxchat.core;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Short-lived guard against starting the same interaction twice in a row.
 */
public final class GxChatInteractionGuard {

    /**
     * A claim lasts 3500 ms unless finish runs first; tryStart at t=1000 blocks the key until
     * t=4500.
     */
    private static final long DEFAULT_WINDOW_MS = 3500L;

    private final Map<String, Long> busyUntil = new HashMap<>();

    /**
     * Blank and "null" keys are never guarded: the call returns true and records nothing.
     * Otherwise it returns false while an unexpired claim exists, and claims a new window when
     * none does.
     */
    public synchronized boolean tryStart(@Nullable String key) {
        String normalizedKey = normalizeKey(key);
        if (normalizedKey == null) {
            return true;
        }
        long now = System.currentTimeMillis();
        cleanup(now);
        Long until = busyUntil.get(normalizedKey);
        if (until != null && until > now) {
            return false;
        }
        busyUntil.put(normalizedKey, now + DEFAULT_WINDOW_MS);
        return true;
    }

    public synchronized void finish(@Nullable String key) {
        String normalizedKey = normalizeKey(key);
        if (normalizedKey != null) {
            busyUntil.remove(normalizedKey);
        }
    }

    public synchronized boolean isBusy(@Nullable String key) {
        String normalizedKey = normalizeKey(key);
        if (normalizedKey == null) {
            return false;
        }
        long now = System.currentTimeMillis();
        cleanup(now);
        Long until = busyUntil.get(normalizedKey);
        return until != null && until > now;
    }

    public synchronized void clear() {
        busyUntil.clear();
    }

    /**
     * Drops expired entries so that the map does not keep stale keys. An entry that ends exactly
     * at now counts as expired, matching the "until > now" busy test.
     */
    private void cleanup(long now) {
        Iterator<Map.Entry<String, Long>> iterator = busyUntil.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Long> entry = iterator.next();
            Long until = entry.getValue();
            if (until == null || until <= now) {
                iterator.remove();
            }
        }
    }

    @Nullable
    private static String normalizeKey(@Nullable String key) {
        if (key == null) {
            return null;
        }
        String value = key.trim();
        return value.isEmpty() || "null".equalsIgnoreCase(value) ? null : value;
    }
}
