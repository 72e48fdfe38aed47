/*
 * Builds one immutable search hit from a server JSON object: ids, a display snippet, date, author
 * name, and lists of match types, highlight ranges, file names and links. fromJson reads
 * alternative key spellings for each field. It merges explicit matched file names with names taken
 * from file objects and removes duplicates in first-seen order. It then picks the snippet through
 * a fallback chain that ends in a placeholder. The constructors copy every list into an
 * unmodifiable one and default the source to "server"; isLocal and hasMatchType query the stored
 * values, and MatchRange carries one highlight span.
 */
package com.fennora.android.gxchat.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GxChatSearchResult {
    private final long messageId;
    private final long chatMessageId;
    private final String snippet;
    private final String date;
    private final String authorName;
    /**
     * The original JSON object is stored by reference and returned as is by getRaw.
     */
    private final JSONObject raw;
    private final List<String> matchTypes;
    private final List<MatchRange> matchRanges;
    private final List<String> fileNames;
    private final List<String> links;
    /**
     * Defaults to "server"; isLocal matches "local" case-insensitively.
     */
    private final String source;

    public GxChatSearchResult(long messageId, long chatMessageId, @Nullable String snippet, @Nullable String date, @Nullable String authorName, @NonNull JSONObject raw) {
        // Short form: no match details, and the source is fixed to "server".
        this(messageId, chatMessageId, snippet, date, authorName, raw, Collections.<String>emptyList(),
                Collections.<MatchRange>emptyList(), Collections.<String>emptyList(),
                Collections.<String>emptyList(), "server");
    }

    public GxChatSearchResult(long messageId, long chatMessageId, @Nullable String snippet, @Nullable String date, @Nullable String authorName, @NonNull JSONObject raw, @Nullable List<String> matchTypes,
                              @Nullable List<MatchRange> matchRanges, @Nullable List<String> fileNames,
                              @Nullable List<String> links, @Nullable String source) {
        this.messageId = messageId;
        this.chatMessageId = chatMessageId;
        // The trailing placeholder makes the snippet always non-null.
        this.snippet = firstNonEmpty(snippet, "Сообщение");
        // Date and author are stored as given and may be null.
        this.date = date;
        this.authorName = authorName;
        this.raw = raw;
        // Copying detaches the stored lists from later changes to the caller's lists; a null list
        // becomes empty.
        this.matchTypes = matchTypes == null ? Collections.<String>emptyList() : Collections.unmodifiableList(new ArrayList<>(matchTypes));
        this.matchRanges = matchRanges == null ? Collections.<MatchRange>emptyList() : Collections.unmodifiableList(new ArrayList<>(matchRanges));
        this.fileNames = fileNames == null ? Collections.<String>emptyList() : Collections.unmodifiableList(new ArrayList<>(fileNames));
        this.links = links == null ? Collections.<String>emptyList() : Collections.unmodifiableList(new ArrayList<>(links));
        this.source = firstNonEmpty(source, "server");
    }

    @NonNull
    public static GxChatSearchResult fromJson(@NonNull JSONObject raw) {
        // optString tolerates a null author, so a hit with neither "author" nor "from" gets a null
        // name.
        JSONObject author = firstObject(raw.optJSONObject("author"), raw.optJSONObject("from"));
        // This firstArray skips empty arrays, so an empty "files" falls back to "attachments".
        JSONArray files = firstArray(raw.optJSONArray("files"), raw.optJSONArray("attachments"));
        List<String> fileNames = normalizeStringList(firstArray(
                raw.optJSONArray("matched_file_names"),
                raw.optJSONArray("matchedFileNames"),
                raw.optJSONArray("file_names"),
                raw.optJSONArray("fileNames")));
        // Explicit names come first, then names from file objects; uniqueStrings keeps first-seen
        // order. Example: matched ["a.pdf"] plus files [{name:"a.pdf"}, {title:"b.png"}] gives
        // ["a.pdf", "b.png"].
        fileNames.addAll(fileNamesFromFiles(files));
        fileNames = uniqueStrings(fileNames);
        List<String> links = uniqueStrings(normalizeStringList(firstArray(
                raw.optJSONArray("matched_links"),
                raw.optJSONArray("matchedLinks"),
                raw.optJSONArray("links"))));
        List<String> types = uniqueStrings(normalizeStringList(firstArray(
                raw.optJSONArray("match_types"),
                raw.optJSONArray("matchTypes"))));
        // Snippet order: the text fields, then the first file name with a prefix, the first link,
        // an image label or a link label chosen by match type, and finally the placeholder.
        String fallback = firstNonEmpty(
                optString(raw, "snippet"),
                optString(raw, "excerpt"),
                optString(raw, "text"),
                optString(raw, "message"),
                fileNames.isEmpty() ? null : "Файл: " + fileNames.get(0),
                links.isEmpty() ? null : links.get(0),
                hasType(types, "image") || hasType(types, "images") ? "Изображение" : null,
                hasType(types, "link") || hasType(types, "links") ? "Ссылка" : null,
                "Сообщение");

        return new GxChatSearchResult(
                toLong(firstValue(raw, "message_id", "messageId", "id")),
                toLong(firstValue(raw, "chat_message_id", "chatMessageId")),
                trimSnippet(fallback),
                firstNonEmpty(optString(raw, "date"), optString(raw, "created_at"), optString(raw, "createdAt")),
                firstNonEmpty(optString(author, "name"), optString(author, "userName"), optString(author, "user_name")),
                raw,
                types,
                normalizeMatchRanges(firstArray(raw.optJSONArray("match_ranges"), raw.optJSONArray("matchRanges"))),
                fileNames,
                links,
                "server"
        );
    }

    public long getMessageId() {
        return messageId;
    }

    public long getChatMessageId() {
        return chatMessageId;
    }

    public long getTargetChatMessageId() {
        // Prefers the chat message id and uses the message id only when the chat id is not
        // positive.
        return chatMessageId > 0L ? chatMessageId : messageId;
    }

    @NonNull
    public String getSnippet() {
        return snippet;
    }

    @Nullable
    public String getDate() {
        return date;
    }

    @Nullable
    public String getAuthorName() {
        return authorName;
    }

    @NonNull
    public JSONObject getRaw() {
        return raw;
    }

    @NonNull
    public List<String> getMatchTypes() {
        return matchTypes;
    }

    @NonNull
    public List<MatchRange> getMatchRanges() {
        return matchRanges;
    }

    @NonNull
    public List<String> getFileNames() {
        return fileNames;
    }

    @NonNull
    public List<String> getLinks() {
        return links;
    }

    @NonNull
    public String getSource() {
        return source;
    }

    public boolean isLocal() {
        return "local".equalsIgnoreCase(source);
    }

    public boolean hasMatchType(@Nullable String matchType) {
        // A blank query never matches; otherwise the comparison is trimmed and case-insensitive.
        String type = trimToNull(matchType);
        if (type == null) {
            return false;
        }
        for (String current : matchTypes) {
            if (type.equalsIgnoreCase(firstNonEmpty(current, ""))) {
                return true;
            }
        }
        return false;
    }

    @Nullable
    private static JSONObject firstObject(@Nullable JSONObject... objects) {
        if (objects == null) {
            return null;
        }
        for (JSONObject object : objects) {
            if (object != null) {
                return object;
            }
        }
        return null;
    }

    @Nullable
    private static JSONArray firstArray(@Nullable JSONArray... arrays) {
        if (arrays == null) {
            return null;
        }
        for (JSONArray array : arrays) {
            if (array != null && array.length() > 0) {
                return array;
            }
        }
        return null;
    }

    @Nullable
    private static Object firstValue(@Nullable JSONObject object, @NonNull String... keys) {
        if (object == null || keys == null) {
            return null;
        }
        for (String key : keys) {
            if (object.has(key) && !object.isNull(key)) {
                return object.opt(key);
            }
        }
        return null;
    }

    @Nullable
    private static String optString(@Nullable JSONObject object, @NonNull String key) {
        if (object == null || !object.has(key) || object.isNull(key)) {
            return null;
        }
        Object value = object.opt(key);
        return value == null ? null : String.valueOf(value);
    }

    @NonNull
    private static List<String> normalizeStringList(@Nullable JSONArray array) {
        List<String> out = new ArrayList<>();
        if (array == null) {
            return out;
        }
        for (int i = 0; i < array.length(); i++) {
            Object value = array.opt(i);
            String normalized = trimToNull(value == null ? null : String.valueOf(value));
            if (normalized != null) {
                out.add(normalized);
            }
        }
        return out;
    }

    @NonNull
    private static List<String> fileNamesFromFiles(@Nullable JSONArray files) {
        List<String> out = new ArrayList<>();
        if (files == null) {
            return out;
        }
        for (int i = 0; i < files.length(); i++) {
            JSONObject file = files.optJSONObject(i);
            if (file == null) {
                continue;
            }
            String name = firstNonEmpty(
                    optString(file, "name"),
                    optString(file, "title"),
                    optString(file, "original_name"),
                    optString(file, "originalName"),
                    optString(file, "filename"),
                    optString(file, "file_name"),
                    optString(file, "fileName"),
                    optString(file, "url"));
            if (name != null) {
                out.add(name);
            }
        }
        return out;
    }

    @NonNull
    private static List<MatchRange> normalizeMatchRanges(@Nullable JSONArray array) {
        List<MatchRange> out = new ArrayList<>();
        if (array == null) {
            return out;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) {
                continue;
            }
            int start = item.optInt("start", -1);
            int length = item.optInt("length", 0);
            if (start >= 0 && length > 0) {
                out.add(new MatchRange(start, length));
            }
        }
        return out;
    }

    private static boolean hasType(@NonNull List<String> matchTypes, @NonNull String expected) {
        for (String value : matchTypes) {
            String type = trimToNull(value);
            if (type != null && expected.equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

    @NonNull
    private static List<String> uniqueStrings(@NonNull List<String> values) {
        Set<String> out = new LinkedHashSet<>();
        for (String value : values) {
            String normalized = trimToNull(value);
            if (normalized != null) {
                out.add(normalized);
            }
        }
        return new ArrayList<>(out);
    }

    @Nullable
    private static String firstNonEmpty(@NonNull String... values) {
        if (values == null) {
            return null;
        }
        for (String value : values) {
            String normalized = trimToNull(value);
            if (normalized != null) {
                return normalized;
            }
        }
        return null;
    }

    @NonNull
    private static String trimSnippet(@Nullable String text) {
        String normalized = firstNonEmpty(text, "Сообщение");
        normalized = normalized.replaceAll("\\s+", " ");
        if (normalized.length() > 100) {
            return normalized.substring(0, 99) + "…";
        }
        return normalized;
    }

    @Nullable
    private static String trimToNull(@Nullable String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        if (trimmed.isEmpty() || "null".equalsIgnoreCase(trimmed)) {
            return null;
        }
        return trimmed;
    }

    private static long toLong(@Nullable Object value) {
        // Numbers are truncated with longValue; non-integer strings give 0.
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value == null) {
            return 0L;
        }
        try {
            return Long.parseLong(String.valueOf(value).trim());
        } catch (Exception ignored) {
            return 0L;
        }
    }

    public static final class MatchRange {
        /**
         * A highlight span within the snippet text; the constructor clamps negative start or
         * length to 0.
         */
        private final int start;
        private final int length;

        public MatchRange(int start, int length) {
            this.start = Math.max(0, start);
            this.length = Math.max(0, length);
        }

        public int getStart() {
            return start;
        }

        public int getLength() {
            return length;
        }
    }
}
