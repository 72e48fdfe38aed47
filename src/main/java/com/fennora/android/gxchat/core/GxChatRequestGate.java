package com.fennora.android.gxchat.core;

/**
 * Счетчик поколений запросов: позволяет отличить текущий запрос от устаревших.
 *
 * Счетчик изменяется synchronized-методами; после Integer.MAX_VALUE он
 * начинается заново с 1.
 */
public final class GxChatRequestGate {
    private int generation;

    public synchronized int next() {
        if (generation == Integer.MAX_VALUE) {
            generation = 0;
        }
        generation += 1;
        return generation;
    }

    public synchronized int snapshot() {
        return generation;
    }

    public synchronized void invalidate() {
        next();
    }

    public synchronized boolean isCurrent(int candidate) {
        return candidate == generation;
    }
}
