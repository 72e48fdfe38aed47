/*
 * Keeps a chat realtime connection alive and reports it on the main thread. start opens a
 * WebSocket through the transport and routes incoming messages through GxChatEventPipeline, and
 * every listener call is posted to the main looper. A single-thread scheduler runs the reconnect
 * backoff, a ping-and-watch-touch loop and a polling loop that only fires while disconnected. The
 * connection gate hands out an id per connect attempt, and socket callbacks and retries act only
 * while their id is current. stop cancels everything, and start calls stop first, so a client can
 * be restarted.
 */
package com.fennora.android.gxchat.realtime;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fennora.android.gxchat.api.GxChatRepository;
import com.fennora.android.gxchat.core.GxChatEnvironment;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Реал-тайм клиент для мессенджера.
 *
 * Работает по схеме:
 *  1) WebSocket (приоритет) -> получает события моментально
 *  2) fallback polling -> каждые 12с listener.onPollingRefresh(), если WS недоступен
 *
 * Дополнительно периодически отправляется ping и watch touch.
 */
public final class GxChatRealtimeClient {
    public interface Listener {
        void onConnectionStateChanged(String stateText, boolean online);
        void onRealtimeEvent(GxChatRealtimeEvent event);
        void onPollingRefresh();
    }

    /**
     * Every listener callback goes through this handler, so listeners are only invoked on the main
     * thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final GxChatEventPipeline pipeline = new GxChatEventPipeline();
    private final GxChatSocketTransport socketTransport;
    private final GxChatRealtimeConnectionGate connectionGate = new GxChatRealtimeConnectionGate();

    private Context appContext;
    private Listener listener;
    /**
     * Created in start and shut down and nulled in stop. Methods that read it check for null, so
     * calls made after stop schedule nothing.
     */
    private ScheduledExecutorService scheduler;
    private ScheduledFuture<?> reconnectFuture;
    private ScheduledFuture<?> watchFuture;
    private ScheduledFuture<?> pollingFuture;

    /**
     * Chooses the watch scope: "chat_session" with this id when set, otherwise "chat_list".
     */
    private String activeSessionId;
    /**
     * Read from transport callback threads, the scheduler thread and the main thread, hence
     * volatile.
     */
    private volatile boolean started;
    private volatile boolean connected;
    private int reconnectAttempt;

    public GxChatRealtimeClient() {
        this(new GxChatWebSocketTransport());
    }

    /**
     * A null transport falls back to GxChatWebSocketTransport.
     */
    public GxChatRealtimeClient(GxChatSocketTransport socketTransport) {
        this.socketTransport = socketTransport == null ? new GxChatWebSocketTransport() : socketTransport;
    }

    /**
     * Calls stop first, so repeated starts never leave an older scheduler or socket running. The
     * pipeline listener is set before connecting so that the first frames are routed.
     */
    public void start(Context context, Listener l) {
        stop();
        appContext = context.getApplicationContext();
        listener = l;
        started = true;
        connected = false;
        reconnectAttempt = 0;
        connectionGate.markStarted();
        scheduler = Executors.newSingleThreadScheduledExecutor();
        pipeline.setListener(new GxChatEventPipeline.Listener() {
            @Override
            public void onRealtimeEvent(GxChatRealtimeEvent event) {
                postRealtimeEvent(event);
            }
        });

        notifyState("подключение…", false);
        connectSocketNow();
        startHeartbeatAndPolling();
    }

    /**
     * Does nothing when stopped or already connected. It resets the backoff and cancels a pending
     * retry so that two connects do not race.
     */
    public void reconnectNow() {
        if (!started || connected) {
            return;
        }
        reconnectAttempt = 0;
        cancelFuture(reconnectFuture);
        reconnectFuture = null;
        notifyState("подключение…", false);
        connectSocketNow();
    }

    /**
     * Clears started first, so handler posts and scheduled tasks still queued see false and do
     * nothing. shutdownNow also interrupts a running task.
     */
    public void stop() {
        started = false;
        connected = false;
        connectionGate.markStopped();
        pipeline.setListener(null);
        socketTransport.close();
        cancelFuture(reconnectFuture);
        cancelFuture(watchFuture);
        cancelFuture(pollingFuture);
        reconnectFuture = null;
        watchFuture = null;
        pollingFuture = null;

        ScheduledExecutorService current = scheduler;
        scheduler = null;
        if (current != null) {
            current.shutdownNow();
        }

        appContext = null;
        listener = null;
        activeSessionId = null;
    }

    /**
     * A blank id becomes null and switches the watch back to "chat_list". The touch runs on the
     * scheduler thread, not the caller's.
     */
    public void setActiveSessionId(String sessionId) {
        activeSessionId = trimToNull(sessionId);
        touchWatcherAsync();
    }

    public boolean isConnected() {
        return connected;
    }

    // ------------------------- internals -------------------------

    private void connectSocketNow() {
        final Context context = appContext;
        if (!started || context == null) {
            return;
        }
        String wsUrl = GxChatEnvironment.getWebSocketUrl(context);
        // An id of 0 is taken as a refusal from the gate, and no connection is attempted.
        final int connectionId = connectionGate.nextConnectionId();
        if (connectionId == 0) {
            return;
        }

        // No retry is scheduled on this path. The polling loop keeps data fresh, and only
        // reconnectNow or a new start tries again.
        if (wsUrl == null) {
            // режим polling
            Log.w("GxRealtime", "ws url is null -> polling");
            notifyState("polling", false);
            return;
        }
        // The log masks credentials in the URL, so "?token=abc&x=1" is logged as "?token=***&x=1".
        Log.i("GxRealtime", "connecting: " + wsUrl.replaceAll("(?i)(gx_session|token|session)=[^&]+", "$1=***"));
        String token = GxChatEnvironment.getToken(context);

        socketTransport.connect(wsUrl, token, new GxChatSocketTransport.Listener() {
            @Override
            public void onOpen() {
                // Resets the backoff and cancels any pending retry, so the next failure starts
                // from attempt 0.
                if (!connectionGate.isCurrent(connectionId) || !started) {
                    return;
                }
                Log.i("GxRealtime", "socket OPEN");
                connected = true;
                reconnectAttempt = 0;
                cancelFuture(reconnectFuture);
                reconnectFuture = null;
                notifyState("онлайн", true);
                // сразу стартуем watcher
                touchWatcherAsync();
            }

            @Override
            public void onMessage(JSONObject json) {
                if (!connectionGate.isCurrent(connectionId) || !started) {
                    return;
                }
                Log.i("GxRealtime", "event " + json.optString("type", "?"));
                pipeline.dispatch(json);
            }

            @Override
            public void onClose() {
                handleSocketClosed(connectionId, null);
            }

            @Override
            public void onFailure(Exception error) {
                handleSocketClosed(connectionId, error);
            }
        });
    }

    /**
     * Stale ids are ignored, so an old socket closing after a newer connect cannot mark the client
     * disconnected.
     */
    private void handleSocketClosed(int connectionId, Exception error) {
        Log.w("GxRealtime", "socket closed: " + (error == null ? "no error" : error.toString()));
        if (!connectionGate.isCurrent(connectionId) || !started) {
            return;
        }

        connected = false;
        notifyState("polling", false);
        scheduleReconnect(connectionId);
    }

    /**
     * The attempt counter is post-incremented, so the first retry uses the delay for attempt 0 and
     * each later one the next step. The retry re-checks the id, so a connect made in the meantime
     * turns it into a no-op.
     */
    private void scheduleReconnect(final int failedConnectionId) {
        final ScheduledExecutorService current = scheduler;
        if (!started || current == null || !connectionGate.isCurrent(failedConnectionId)) {
            return;
        }
        cancelFuture(reconnectFuture);
        long delaySeconds = GxChatRealtimeTransportPolicy.reconnectDelaySeconds(reconnectAttempt++);
        reconnectFuture = current.schedule(new Runnable() {
            @Override
            public void run() {
                if (started && connectionGate.isCurrent(failedConnectionId)) {
                    connectSocketNow();
                }
            }
        }, delaySeconds, TimeUnit.SECONDS);
    }

    private void startHeartbeatAndPolling() {
        final ScheduledExecutorService current = scheduler;
        if (current == null) {
            return;
        }

        // The first run is after 2 s, then 25 s after each run ends. touchWatcherSync runs on the
        // only scheduler thread, so a slow touch also delays queued reconnects.
        watchFuture = current.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                if (!started) return;
                sendPing();
                touchWatcherSync();
            }
        }, 2, 25, TimeUnit.SECONDS);

        // Если WS не подключен - по таймеру просим слушателя обновить данные
        pollingFuture = current.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                if (!started) return;
                if (!connected) {
                    postPollingRefresh();
                }
            }
        }, 12, 12, TimeUnit.SECONDS);
    }

    /**
     * A failed send is treated as a closed socket: the transport is closed and the current id goes
     * through handleSocketClosed, so reconnect backoff begins.
     */
    private void sendPing() {
        if (!connected) return;
        try {
            socketTransport.sendJson(GxChatRealtimeTransportPolicy.newPingPayload());
        } catch (Exception e) {
            int failedConnectionId = connectionGate.currentConnectionId();
            socketTransport.close();
            handleSocketClosed(failedConnectionId, null);
        }
    }

    private void touchWatcherAsync() {
        final ScheduledExecutorService current = scheduler;
        if (!started || current == null) return;

        current.execute(new Runnable() {
            @Override
            public void run() {
                touchWatcherSync();
            }
        });
    }

    /**
     * Errors are swallowed, so a failing touch never stops the fixed-delay loop that calls it.
     */
    private void touchWatcherSync() {
        final Context context = appContext;
        if (!started || context == null) return;
        try {
            String sessionId = activeSessionId;
            if (sessionId != null) {
                GxChatRepository.watchTouch(context, "chat_session", sessionId);
            } else {
                GxChatRepository.watchTouch(context, "chat_list", null);
            }
        } catch (Exception ignored) {
            // touch не критичен
        }
    }

    /**
     * The listener is read at run time on the main thread, so events still queued after stop are
     * dropped.
     */
    private void postRealtimeEvent(final GxChatRealtimeEvent event) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Listener l = listener;
                if (started && l != null) {
                    l.onRealtimeEvent(event);
                }
            }
        });
    }

    private void postPollingRefresh() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Listener l = listener;
                if (started && l != null) {
                    l.onPollingRefresh();
                }
            }
        });
    }

    private void notifyState(final String stateText, final boolean online) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Listener l = listener;
                if (started && l != null) {
                    l.onConnectionStateChanged(stateText, online);
                }
            }
        });
    }

    /**
     * cancel(true) also interrupts a task that is already running.
     */
    private void cancelFuture(ScheduledFuture<?> future) {
        if (future != null) {
            future.cancel(true);
        }
    }

    /**
     * Blank text and case-insensitive "null" become null, for example " null " gives null.
     */
    private static String trimToNull(String value) {
        if (value == null) return null;
        String s = value.trim();
        if (s.isEmpty() || "null".equalsIgnoreCase(s)) return null;
        return s;
    }
}
