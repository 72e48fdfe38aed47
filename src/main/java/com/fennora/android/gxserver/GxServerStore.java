/*
 * Persists the saved server list as one JSON array string in private shared preferences, next to
 * the id of the active server. Every public method is synchronized on the class, so the
 * read-modify-write in save does not interleave with another call into this store in the process.
 * Each read rebuilds the configs from JSON, and getActive and findSameEndpoint search that full
 * list.
 */
package com.fennora.android.gxserver;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The saved servers and the active one, kept in shared preferences with their tokens. */
public final class GxServerStore {
    private static final String PREFS = "gxserver_store";
    private static final String KEY_SERVERS = "servers";
    private static final String KEY_ACTIVE_ID = "active_id";

    private GxServerStore() {
    }

    public static synchronized List<GxServerConfig> list(Context context) {
        List<GxServerConfig> servers = new ArrayList<>();
        try {
            // The "[]" default means a first run reads as no servers.
            JSONArray array = new JSONArray(prefs(context).getString(KEY_SERVERS, "[]"));
            for (int i = 0; i < array.length(); i++) {
                GxServerConfig server = GxServerConfig.fromJson(array.optJSONObject(i));
                // Entries that fromJson rejects are skipped rather than failing the whole list.
                if (server != null) {
                    servers.add(server);
                }
            }
        } catch (JSONException ignored) {
            // An unreadable list counts as empty.
        }
        return servers;
    }

    public static synchronized GxServerConfig getActive(Context context) {
        String activeId = prefs(context).getString(KEY_ACTIVE_ID, null);
        for (GxServerConfig server : list(context)) {
            // With no active id saved, nothing matches and the result is null. The same happens
            // when the saved id no longer names a listed server.
            if (server.getId().equals(activeId)) {
                return server;
            }
        }
        return null;
    }

    /** The saved server at the same endpoint, so that a reconnect keeps its id and tokens. */
    public static synchronized GxServerConfig findSameEndpoint(Context context, GxServerConfig server) {
        for (GxServerConfig saved : list(context)) {
            // The first match in saved order wins.
            if (saved.sameEndpoint(server)) {
                return saved;
            }
        }
        return null;
    }

    /** Adds the server or replaces the saved one with its id. */
    public static synchronized void save(Context context, GxServerConfig server) {
        List<GxServerConfig> servers = list(context);
        JSONArray array = new JSONArray();
        boolean replaced = false;
        try {
            for (GxServerConfig saved : servers) {
                // Servers are matched by id, not by endpoint. A replaced server keeps its place in
                // the list, and a new one goes at the end.
                boolean same = saved.getId().equals(server.getId());
                replaced |= same;
                array.put((same ? server : saved).toJson(true));
            }
            if (!replaced) {
                array.put(server.toJson(true));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // apply updates the in-memory preferences at once and writes to disk later, so a list call
        // right after already sees the new array.
        prefs(context).edit().putString(KEY_SERVERS, array.toString()).apply();
    }

    public static synchronized void setActive(Context context, String serverId) {
        // The id is not checked against the list; an unknown id makes getActive return null.
        prefs(context).edit().putString(KEY_ACTIVE_ID, serverId).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
