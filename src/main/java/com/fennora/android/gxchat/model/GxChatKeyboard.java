/*
 * Holds a keyboard as a type string plus rows of GxChatKeyboardButton, built from button lists or
 * from loosely shaped JSON, and writes it back as JSON. fromJson resolves the type and the rows
 * array, then passes each button element to GxChatKeyboardButton.fromJson; toJson writes out the
 * buttons' raw JSON. Rows are copied into unmodifiable lists on construction, so instances are
 * immutable.
 */
package com.fennora.android.gxchat.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keyboard model: a type and rows of buttons, used both for inline keyboards
 * and normal reply keyboards.
 */
public final class GxChatKeyboard {

    @NonNull private final String type;
    @NonNull private final List<List<GxChatKeyboardButton>> rows;

    private GxChatKeyboard(
            @NonNull String type,
            @NonNull List<List<GxChatKeyboardButton>> rows
    ) {
        // Each row and the outer list are copied, so later changes to the caller's lists do not
        // reach this keyboard, and the lists getRows returns cannot be modified.
        this.type = type;
        List<List<GxChatKeyboardButton>> copy = new ArrayList<>();
        for (List<GxChatKeyboardButton> row : rows) {
            copy.add(Collections.unmodifiableList(new ArrayList<>(row)));
        }
        this.rows = Collections.unmodifiableList(copy);
    }

    @NonNull
    public static GxChatKeyboard inlineFromRows(@NonNull List<List<GxChatKeyboardButton>> rows) {
        return new GxChatKeyboard("inline", rows);
    }

    @NonNull
    public static GxChatKeyboard replyFromRows(@NonNull List<List<GxChatKeyboardButton>> rows) {
        return new GxChatKeyboard("reply", rows);
    }

    @NonNull
    public GxChatKeyboard asInline() {
        return new GxChatKeyboard("inline", rows);
    }

    /**
     * True for no rows or for rows that are all empty. fromJson never keeps empty rows, but
     * inlineFromRows and replyFromRows accept them.
     */
    public boolean isEmpty() {
        if (rows.isEmpty()) return true;
        for (List<GxChatKeyboardButton> row : rows) {
            if (row != null && !row.isEmpty()) return false;
        }
        return true;
    }

    @Nullable
    public static GxChatKeyboard fromJson(@Nullable Object value) {
        return fromJson(value, null);
    }

    @Nullable
    public static GxChatKeyboard fromJson(@Nullable Object value, @Nullable String fallbackType) {
        if (value == null || value == JSONObject.NULL) return null;

        // The type is resolved in steps: the fallback or "reply", then the object's own "type",
        // and finally "inline" whenever an inline_keyboard or inlineKeyboard key exists, even if
        // that array is empty and the rows came from "rows".
        String type = fallbackType;
        if (trimToNull(type) == null) type = "reply";
        JSONArray rawRows = null;

        if (value instanceof JSONArray) {
            rawRows = (JSONArray) value;
        } else if (value instanceof JSONObject) {
            JSONObject json = (JSONObject) value;
            String objectType = trimToNull(optString(json, "type"));
            if (objectType != null) type = objectType;
            rawRows = firstArray(
                    json.optJSONArray("rows"),
                    json.optJSONArray("inline_keyboard"),
                    json.optJSONArray("inlineKeyboard"),
                    json.optJSONArray("keyboard")
            );
            if (json.has("inline_keyboard") || json.has("inlineKeyboard")) {
                type = "inline";
            }
        }

        if (rawRows == null || rawRows.length() == 0) return null;

        List<List<GxChatKeyboardButton>> rows = new ArrayList<>();
        // Each element may be a row array or a single button object, which becomes a one-button
        // row. Other elements are skipped, as are buttons that fromJson rejects and rows left
        // empty. For [[b1,b2], b3, 5] this gives rows [b1,b2] and [b3].
        for (int rowIndex = 0; rowIndex < rawRows.length(); rowIndex++) {
            JSONArray rawRow = rawRows.optJSONArray(rowIndex);
            if (rawRow == null) {
                JSONObject singleButton = rawRows.optJSONObject(rowIndex);
                if (singleButton == null) continue;
                rawRow = new JSONArray();
                rawRow.put(singleButton);
            }

            List<GxChatKeyboardButton> buttons = new ArrayList<>();
            for (int buttonIndex = 0; buttonIndex < rawRow.length(); buttonIndex++) {
                GxChatKeyboardButton button = GxChatKeyboardButton.fromJson(rawRow.opt(buttonIndex));
                if (button != null) buttons.add(button);
            }
            if (!buttons.isEmpty()) rows.add(buttons);
        }

        // Returns null rather than an empty keyboard, so callers never receive a keyboard with no
        // rows from JSON.
        if (rows.isEmpty()) return null;
        return new GxChatKeyboard(type, rows);
    }

    public boolean isInline() {
        return "inline".equalsIgnoreCase(type);
    }

    /**
     * Buttons without raw JSON are dropped, and rows left empty are omitted. The same rows array
     * is written under inline_keyboard or keyboard and also under rows, so fromJson reads it back
     * through rows with the type kept. A failing put is swallowed and the partly filled object is
     * returned.
     */
    @NonNull
    public JSONObject toJson() {
        JSONObject root = new JSONObject();
        try {
            root.put("type", type);
            JSONArray rowsJson = new JSONArray();
            for (List<GxChatKeyboardButton> row : rows) {
                JSONArray rowJson = new JSONArray();
                for (GxChatKeyboardButton button : row) {
                    JSONObject raw = button.getRaw();
                    if (raw != null) rowJson.put(raw);
                }
                if (rowJson.length() > 0) rowsJson.put(rowJson);
            }
            root.put(isInline() ? "inline_keyboard" : "keyboard", rowsJson);
            root.put("rows", rowsJson);
        } catch (Exception ignored) {
        }
        return root;
    }

    @NonNull
    public List<List<GxChatKeyboardButton>> getRows() {
        return rows;
    }

    @Nullable
    private static JSONArray firstArray(@Nullable JSONArray... arrays) {
        if (arrays == null) return null;
        for (JSONArray array : arrays) {
            if (array != null && array.length() > 0) return array;
        }
        return null;
    }

    @Nullable
    private static String optString(@Nullable JSONObject json, @NonNull String key) {
        if (json == null || !json.has(key) || json.isNull(key)) return null;
        Object value = json.opt(key);
        return value == null ? null : String.valueOf(value);
    }

    @Nullable
    private static String trimToNull(@Nullable String value) {
        if (value == null) return null;
        String cleaned = value.trim();
        if (cleaned.isEmpty() || "null".equalsIgnoreCase(cleaned)) return null;
        return cleaned;
    }
}
