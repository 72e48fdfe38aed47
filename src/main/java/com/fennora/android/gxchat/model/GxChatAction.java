/*
 * Pairs a message action's string id, usually one of the constants below, with whether the action
 * is destructive. The id is not checked against the constants, so any string is accepted.
 */
package com.fennora.android.gxchat.model;

import androidx.annotation.NonNull;

public final class GxChatAction {
    public static final String COPY = "copy";
    public static final String SELECT = "select";
    public static final String FORWARD = "forward";
    public static final String EDIT = "edit";
    public static final String DELETE = "delete";
    public static final String PIN = "pin";
    public static final String UNPIN = "unpin";
    public static final String REPLY = "reply";
    public static final String RETRY = "retry";

    private final String id;
    private final boolean destructive;

    public GxChatAction(@NonNull String id, boolean destructive) {
        this.id = id;
        this.destructive = destructive;
    }

    @NonNull
    public String getId() {
        return id;
    }

    public boolean isDestructive() {
        return destructive;
    }
}
