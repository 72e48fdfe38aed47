package com.fennora.android.gxchat.core;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Time parsing and formatting helpers.
 *
 * <p>Parsing goes through {@link SimpleDateFormat} with an explicit UTC/fixed-offset
 * {@link TimeZone} and strict {@code parse}; naive strings are treated as UTC.
 *
 * <p>Display formatting uses {@link SimpleDateFormat#format(java.util.Date)} on the local device
 * zone.
 */
public final class GxTime {
    /** Sentinel for null, empty, pseudo-null or unparseable input. */
    public static final long INVALID = Long.MIN_VALUE;

    private static final String[] PATTERNS = {
            "yyyy-MM-dd HH:mm:ss.SSS",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd HH:mm",
            "yyyy-MM-dd",
            "dd.MM.yyyy HH:mm:ss",
            "dd.MM.yyyy HH:mm",
            "dd.MM.yyyy"
    };

    private GxTime() {
    }

    /**
     * Parses a stored/displayed timestamp into epoch milliseconds.
     *
     * <p>Naive strings (no zone suffix) are interpreted as UTC. An explicit offset suffix
     * ({@code Z}, {@code ±HH:MM}, {@code ±HHMM}) is honoured — applied verbatim, never re-based
     * to the device zone. Pure-digit epoch values are also accepted (seconds below 10^11, else
     * milliseconds).
     *
     * @return epoch millis, or {@link #INVALID} for null/empty/pseudo-null/unparseable input.
     */
    public static long parseInstant(String raw) {
        String input = raw == null ? "" : raw.trim();
        if (input.isEmpty() || "null".equalsIgnoreCase(input)) {
            return INVALID;
        }
        // MySQL zero-date sentinel.
        if (input.startsWith("0000-00-00")) {
            return INVALID;
        }
        if (input.matches("-?\\d{9,19}")) {
            try {
                long epoch = Long.parseLong(input);
                return Math.abs(epoch) < 100000000000L ? epoch * 1000L : epoch;
            } catch (NumberFormatException ignored) {
                return INVALID;
            }
        }

        Offset offset = extractOffset(input);
        String body = offset.body.replace('T', ' ').trim();
        if (body.isEmpty()) {
            return INVALID;
        }
        TimeZone zone = offset.hasZone
                ? fixedZone(offset.offsetMinutes)
                : TimeZone.getTimeZone("UTC");

        for (String pattern : PATTERNS) {
            long parsed = tryPattern(body, pattern, zone);
            if (parsed != INVALID) {
                return parsed;
            }
        }
        return INVALID;
    }

    private static long tryPattern(String body, String pattern, TimeZone zone) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(zone);
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        java.util.Date date = format.parse(body, position);
        if (date != null && position.getIndex() == body.length()) {
            return date.getTime();
        }
        return INVALID;
    }

    /** Splits a trailing zone designator off {@code input}; naive strings are UTC by convention. */
    private static Offset extractOffset(String input) {
        if (input.length() > 1 && (input.endsWith("Z") || input.endsWith("z"))) {
            return new Offset(input.substring(0, input.length() - 1), true, 0);
        }
        for (int i = input.length() - 1; i >= Math.max(0, input.length() - 6); i--) {
            char c = input.charAt(i);
            if (c != '+' && c != '-') {
                continue;
            }
            String head = input.substring(0, i);
            // A sign only marks an offset after a time part; date dashes are skipped.
            if (head.indexOf(':') < 0) {
                continue;
            }
            String tail = input.substring(i + 1).replace(":", "");
            if (tail.matches("\\d{2}|\\d{4}")) {
                int hours = Integer.parseInt(tail.substring(0, 2));
                int minutes = tail.length() == 4 ? Integer.parseInt(tail.substring(2)) : 0;
                int totalMinutes = hours * 60 + minutes;
                int signed = c == '-' ? -totalMinutes : totalMinutes;
                return new Offset(head.trim(), true, signed);
            }
        }
        // Naive timestamp: treated as UTC.
        return new Offset(input, false, 0);
    }

    private static TimeZone fixedZone(int offsetMinutes) {
        if (offsetMinutes == 0) {
            return TimeZone.getTimeZone("UTC");
        }
        char sign = offsetMinutes < 0 ? '-' : '+';
        int absolute = Math.abs(offsetMinutes);
        return TimeZone.getTimeZone(String.format(Locale.US, "GMT%c%02d:%02d",
                sign, absolute / 60, absolute % 60));
    }

    /** Local wall-clock {@code HH:mm} for an epoch instant, or empty for {@link #INVALID}. */
    public static String formatClock(long epochMillis) {
        return format(epochMillis, "HH:mm");
    }

    /** Parses then formats {@code HH:mm} for a stored timestamp string; empty if unparseable. */
    public static String formatClock(String raw) {
        return formatClock(parseInstant(raw));
    }

    /** Local {@code yyyy-MM-dd} calendar-day key for an epoch instant. */
    public static String dayKey(long epochMillis) {
        return format(epochMillis, "yyyy-MM-dd");
    }

    /** Local calendar-day key for a stored timestamp string, or {@code null} if unparseable. */
    public static String dayKey(String raw) {
        long instant = parseInstant(raw);
        return instant == INVALID ? null : dayKey(instant);
    }

    /** Local {@code yyyy-MM-dd} of now. */
    public static String todayKey() {
        return dayKey(System.currentTimeMillis());
    }

    /** Local {@code yyyy-MM-dd} for {@code today + offsetDays}. */
    public static String dayKeyShifted(int offsetDays) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, offsetDays);
        return dayKey(calendar.getTimeInMillis());
    }

    private static String format(long epochMillis, String pattern) {
        if (epochMillis == INVALID) {
            return "";
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        format.setTimeZone(TimeZone.getDefault());
        return format.format(new java.util.Date(epochMillis));
    }

    /** ISO-8601 UTC {@code yyyy-MM-dd'T'HH:mm:ss'Z'} of now. */
    public static String nowIsoUtc() {
        return toIsoUtc(System.currentTimeMillis());
    }

    /** ISO-8601 UTC {@code yyyy-MM-dd'T'HH:mm:ss'Z'} for an epoch instant, or empty for invalid. */
    public static String toIsoUtc(long epochMillis) {
        if (epochMillis == INVALID) {
            return "";
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new java.util.Date(epochMillis));
    }

    private static final class Offset {
        final String body;
        final boolean hasZone;
        final int offsetMinutes;

        Offset(String body, boolean hasZone, int offsetMinutes) {
            this.body = body;
            this.hasZone = hasZone;
            this.offsetMinutes = offsetMinutes;
        }
    }
}
