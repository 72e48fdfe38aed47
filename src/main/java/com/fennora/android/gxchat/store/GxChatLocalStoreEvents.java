/*
 * Broadcasts local-store change notices to a static, process-wide listener list. Each notify
 * method maps to one kind constant and passes an optional session id and a free-form reason.
 * dispatch then calls every registered listener in turn. Listeners stay registered until removed,
 * so each listener has to call removeListener when it is done.
 */
package com.fennora.android.gxchat.store;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells listeners what the local chat store changed. Notifications come on the thread that changed
 * the store; a screen that listens moves to its own thread.
 */
public final class GxChatLocalStoreEvents {
    public static final String CHAT_LIST = "chat_list";
    public static final String SESSION_DETAILS = "session_details";
    public static final String SESSION_MESSAGES = "session_messages";
    public static final String OUTBOX = "outbox";
    public static final String KEYBOARD_DRAFT = "keyboard_draft";
    public static final String READ_STATE = "read_state";
    public static final String UI_STATE = "ui_state";
    public static final String UNREAD_SUMMARY = "unread_summary";

    public interface Listener {
        /** kind is one of the constants; sessionId is null for list-wide changes. */
        void onLocalStoreChanged(String kind, String sessionId, String reason);
    }

    /**
     * Copy-on-write iteration works on a snapshot, so a listener may add or remove listeners
     * during a dispatch. Such a change applies from the next dispatch.
     */
    private static final CopyOnWriteArrayList<Listener> LISTENERS = new CopyOnWriteArrayList<>();

    private GxChatLocalStoreEvents() {
    }

    public static void addListener(Listener listener) {
        // Adding the same listener twice keeps one entry, so it hears each change once.
        LISTENERS.addIfAbsent(listener);
    }

    public static void removeListener(Listener listener) {
        LISTENERS.remove(listener);
    }

    public static void notifyChatListChanged(String query, String scope, Boolean unreadOnly, String reason) {
        // The query, scope and unread filter are not passed on; listeners only learn that the list
        // changed.
        dispatch(CHAT_LIST, null, reason);
    }

    public static void notifySessionDetailsChanged(String sessionId, String reason) {
        dispatch(SESSION_DETAILS, sessionId, reason);
    }

    public static void notifySessionMessagesChanged(String sessionId, String reason) {
        dispatch(SESSION_MESSAGES, sessionId, reason);
    }

    public static void notifyOutboxChanged(String sessionId, String reason) {
        dispatch(OUTBOX, sessionId, reason);
    }

    public static void notifyKeyboardDraftChanged(String sessionId, String reason) {
        dispatch(KEYBOARD_DRAFT, sessionId, reason);
    }

    public static void notifyReadStateChanged(String sessionId, String reason) {
        dispatch(READ_STATE, sessionId, reason);
    }

    public static void notifyUiStateChanged(String sessionId, String reason) {
        dispatch(UI_STATE, sessionId, reason);
    }

    public static void notifyUnreadSummaryChanged(String reason) {
        dispatch(UNREAD_SUMMARY, null, reason);
    }

    private static void dispatch(String kind, String sessionId, String reason) {
        for (Listener listener : LISTENERS) {
            try {
                // Only RuntimeException is caught; an Error thrown by a listener ends the
                // dispatch.
                listener.onLocalStoreChanged(kind, sessionId, reason);
            } catch (RuntimeException ignored) {
                // One failing listener does not keep the others from hearing the change.
            }
        }
    }
}
