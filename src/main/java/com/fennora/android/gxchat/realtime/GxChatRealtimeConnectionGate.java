package com.fennora.android.gxchat.realtime;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Генерационная защита WebSocket-соединений.
 *
 * После stop() или следующего start() старый сокет ещё может успеть
 * вызвать onClose()/onFailure(). Если эти callback-и не отфильтровать, клиент
 * начнёт лишние reconnect-циклы и будет менять состояние интерфейса уже после
 * полного завершения SDK.
 */
public final class GxChatRealtimeConnectionGate {
    private final AtomicInteger generation = new AtomicInteger();
    private volatile boolean started;

    /**
     * Переводит клиент в рабочее состояние и инвалидирует старые соединения.
     * Увеличение generation происходит даже при повторном start():
     * каждый новый жизненный цикл должен иметь своё соединение.
     */
    public void markStarted() {
        started = true;
        generation.incrementAndGet();
    }

    /**
     * Полностью останавливает gate. Все ранее созданные соединения становятся устаревшими.
     */
    public void markStopped() {
        started = false;
        generation.incrementAndGet();
    }

    /**
     * Возвращает id нового connect-а только если SDK точно активен.
     * 0 запрещает вызывающему коду подключение.
     */
    public int nextConnectionId() {
        return started ? generation.incrementAndGet() : 0;
    }

    public int currentConnectionId() {
        return generation.get();
    }

    /**
     * Проверяет, что callback относится к самому последнему запущенному connect-у.
     */
    public boolean isCurrent(int connectionId) {
        return started && connectionId > 0 && generation.get() == connectionId;
    }
}
