/*
 * Turns chat attachment records from JSON into an immutable value object. The JSON may use
 * snake_case or camelCase keys, and may nest preview or thumbnail objects. fromJson checks
 * candidate keys in priority order with optString, firstNonEmpty and firstValue, then passes
 * everything to the widest constructor. That constructor trims blank strings and the literal
 * "null" to null and clamps numbers at zero. The shorter constructors and the local factories
 * delegate to it. The query methods choose among the seven link variants in a different order for
 * each purpose: opening, sizing previews or deleting. toCacheJson writes keys that fromJson reads
 * back.
 */
package com.fennora.android.gxchat.model;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GxChatAttachment {
    /**
     * Zero when no id key is present or its value cannot be parsed as an integer; the local
     * factories also use zero.
     */
    private final long id;
    /**
     * Never negative; zero means no group id was found.
     */
    private final int groupId;
    /**
     * Never null or blank. A blank input is replaced by the default literal.
     */
    private final String name;
    /**
     * This and the six variant fields below hold trimmed text or null. They are never empty
     * strings, because each one passes through trimToNull.
     */
    private final String url;
    private final String tiny;
    private final String small;
    private final String compact;
    private final String medium;
    private final String large;
    private final String icon;
    private final String altText;
    private final String type;
    private final String mimeType;
    /**
     * Size, width and height are clamped so they are never negative. Zero means unknown.
     */
    private final long size;
    private final int width;
    private final int height;
    private final String storageMode;
    private final String storageCode;
    private final String lanStatus;
    /**
     * Size text as supplied by the source. It is stored as given and never computed from size.
     */
    private final String formattedSize;

    /**
     * Short form for attachments with only one medium-sized variant. Group, dimensions and storage
     * fields get their empty defaults.
     */
    public GxChatAttachment(long id, String name, String url, String medium, String type, String mimeType, long size) {
        this(id, name, url, null, null, null, medium, null, null, null, type, mimeType, size, 0, 0);
    }

    public GxChatAttachment(long id, String name, String url, String tiny, String small, String compact,
                            String medium, String large, String icon, String altText, String type,
                            String mimeType, long size, int width, int height) {
        this(id, name, url, tiny, small, compact, medium, large, icon, altText, type, mimeType, size, width, height, null, null, null, null);
    }

    public GxChatAttachment(long id, String name, String url, String tiny, String small, String compact,
                            String medium, String large, String icon, String altText, String type,
                            String mimeType, long size, int width, int height,
                            String storageMode, String storageCode, String lanStatus, String formattedSize) {
        this(id, 0, name, url, tiny, small, compact, medium, large, icon, altText, type, mimeType, size,
                width, height, storageMode, storageCode, lanStatus, formattedSize);
    }

    /**
     * Canonical constructor; every other constructor and factory ends here. A non-blank name is
     * stored as passed, without trimming. A blank name, or one reading "null", becomes the default
     * literal.
     */
    public GxChatAttachment(long id, int groupId, String name, String url, String tiny, String small,
                            String compact, String medium, String large, String icon, String altText,
                            String type, String mimeType, long size, int width, int height,
                            String storageMode, String storageCode, String lanStatus, String formattedSize) {
        this.id = id;
        this.groupId = Math.max(0, groupId);
        this.name = trimToNull(name) == null ? "Файл" : name;
        this.url = trimToNull(url);
        this.tiny = trimToNull(tiny);
        this.small = trimToNull(small);
        this.compact = trimToNull(compact);
        this.medium = trimToNull(medium);
        this.large = trimToNull(large);
        this.icon = trimToNull(icon);
        this.altText = trimToNull(altText);
        this.type = trimToNull(type);
        this.mimeType = trimToNull(mimeType);
        this.size = Math.max(0L, size);
        this.width = Math.max(0, width);
        this.height = Math.max(0, height);
        this.storageMode = trimToNull(storageMode);
        this.storageCode = trimToNull(storageCode);
        this.lanStatus = trimToNull(lanStatus);
        this.formattedSize = trimToNull(formattedSize);
    }

    /**
     * Expects a non-null object; o is dereferenced directly, so null throws NullPointerException.
     * Absent keys yield null strings and zero numbers.
     */
    public static GxChatAttachment fromJson(JSONObject o) {
        // Only the first nested object found is used. If both "preview" and "thumbnail" hold
        // objects, the contents of "thumbnail" are ignored.
        JSONObject preview = firstObject(
                o.optJSONObject("preview"),
                o.optJSONObject("previews"),
                o.optJSONObject("thumbnail"),
                o.optJSONObject("thumb"),
                o.optJSONObject("image"),
                o.optJSONObject("photo"),
                o.optJSONObject("sizes")
        );
        JSONObject thumbs = firstObject(
                o.optJSONObject("thumbnails"),
                o.optJSONObject("thumbs"),
                o.optJSONObject("variants"),
                o.optJSONObject("images")
        );

        // Top-level keys win over the nested preview. A preview "url" or "src" can also fill
        // compact (below), so one nested link may populate both fields.
        String url = firstNonEmpty(
                optString(o, "url"),
                optString(o, "href"),
                optString(o, "link"),
                optString(o, "src"),
                optString(o, "uri"),
                optString(o, "path"),
                optString(o, "file_path"),
                optString(o, "filePath"),
                optString(o, "file"),
                optString(o, "file_url"),
                optString(o, "fileUrl"),
                optString(o, "download"),
                optString(o, "download_url"),
                optString(o, "downloadUrl"),
                optString(o, "original"),
                optString(o, "original_url"),
                optString(o, "originalUrl"),
                optString(o, "full_url"),
                optString(o, "fullUrl"),
                optString(o, "source"),
                optString(o, "source_url"),
                optString(o, "sourceUrl"),
                optString(preview, "original"),
                optString(preview, "url"),
                optString(preview, "src")
        );
        String tiny = firstNonEmpty(
                optString(o, "tn"),
                optString(o, "tiny"),
                optString(o, "tiny_url"),
                optString(o, "tinyUrl"),
                optString(o, "tiny_size"),
                optString(o, "tinySize"),
                optString(preview, "tiny"),
                optString(thumbs, "tiny"),
                optString(thumbs, "tn")
        );
        // The string keys "thumbnail" and "thumb" count here only when they hold text. When they
        // hold an object, optString returns null and the object serves as preview instead.
        String small = firstNonEmpty(
                optString(o, "sm"),
                optString(o, "small"),
                optString(o, "small_url"),
                optString(o, "smallUrl"),
                optString(o, "small_size"),
                optString(o, "smallSize"),
                optString(o, "thumbnail_url"),
                optString(o, "thumbnailUrl"),
                optString(o, "thumb_url"),
                optString(o, "thumbUrl"),
                optString(o, "thumbnail"),
                optString(o, "thumb"),
                optString(preview, "small"),
                optString(preview, "thumbnail"),
                optString(preview, "thumb"),
                optString(thumbs, "small"),
                optString(thumbs, "sm"),
                optString(thumbs, "thumbnail"),
                optString(thumbs, "thumb")
        );
        String compact = firstNonEmpty(
                optString(o, "cm"),
                optString(o, "compact"),
                optString(o, "compact_url"),
                optString(o, "compactUrl"),
                optString(o, "compact_size"),
                optString(o, "compactSize"),
                optString(o, "preview_url"),
                optString(o, "previewUrl"),
                optString(o, "preview"),
                optString(preview, "compact"),
                optString(preview, "cm"),
                optString(preview, "preview"),
                optString(preview, "url"),
                optString(preview, "src"),
                optString(thumbs, "compact"),
                optString(thumbs, "cm"),
                optString(thumbs, "preview")
        );
        String medium = firstNonEmpty(
                optString(o, "md"),
                optString(o, "medium"),
                optString(o, "medium_url"),
                optString(o, "mediumUrl"),
                optString(o, "medium_size"),
                optString(o, "mediumSize"),
                optString(o, "image_url"),
                optString(o, "imageUrl"),
                optString(o, "photo_url"),
                optString(o, "photoUrl"),
                optString(o, "photo"),
                optString(o, "image"),
                optString(preview, "medium"),
                optString(preview, "md"),
                optString(thumbs, "medium"),
                optString(thumbs, "md")
        );
        String large = firstNonEmpty(
                optString(o, "lg"),
                optString(o, "large"),
                optString(o, "large_url"),
                optString(o, "largeUrl"),
                optString(o, "large_size"),
                optString(o, "largeSize"),
                optString(o, "original_image"),
                optString(o, "originalImage"),
                optString(preview, "large"),
                optString(preview, "lg"),
                optString(thumbs, "large"),
                optString(thumbs, "lg")
        );
        String icon = firstNonEmpty(
                optString(o, "icon"),
                optString(o, "icon_url"),
                optString(o, "iconUrl"),
                optString(o, "file_icon"),
                optString(o, "fileIcon"),
                optString(o, "preview_icon"),
                optString(o, "previewIcon"),
                optString(preview, "icon"),
                optString(thumbs, "icon")
        );
        String name = firstNonEmpty(
                optString(o, "name"),
                optString(o, "file_name"),
                optString(o, "fileName"),
                optString(o, "original_name"),
                optString(o, "originalName"),
                optString(o, "title"),
                optString(o, "alt_text"),
                optString(o, "altText"),
                lastPathSegment(firstNonEmpty(url, large, medium, compact, small, tiny, icon)),
                "Файл"
        );
        String type = firstNonEmpty(
                optString(o, "type"),
                optString(o, "type_file"),
                optString(o, "typeFile"),
                optString(o, "file_type"),
                optString(o, "fileType"),
                optString(o, "kind"),
                optString(o, "message_kind"),
                optString(o, "messageKind")
        );
        String mimeType = firstNonEmpty(
                optString(o, "mime"),
                optString(o, "mime_type"),
                optString(o, "mimeType"),
                optString(o, "content_type"),
                optString(o, "contentType")
        );

        // firstValue returns the first present, non-null key even when it is unparseable. For
        // {"id":"abc","file_id":5} the id becomes 0, not 5.
        return new GxChatAttachment(
                toLong(firstValue(o, "id", "file_id", "fileId", "fileid", "id_file", "idFile")),
                toInt(firstValue(o, "id_group", "idGroup", "group_id", "groupId", "gid", "files_group_id", "filesGroupId", "file_group_id", "fileGroupId")),
                name == null ? "Файл" : name,
                url,
                tiny,
                small,
                compact,
                medium,
                large,
                icon,
                firstNonEmpty(optString(o, "alt_text"), optString(o, "altText"), optString(o, "alt")),
                type,
                mimeType,
                toLong(firstValue(o, "size", "size_bytes", "sizeBytes", "file_size", "fileSize", "bytes", "length")),
                firstPositiveInt(
                        firstValue(o, "width", "w", "image_width", "imageWidth"),
                        firstValue(preview, "width", "w"),
                        firstValue(thumbs, "width", "w")
                ),
                firstPositiveInt(
                        firstValue(o, "height", "h", "image_height", "imageHeight"),
                        firstValue(preview, "height", "h"),
                        firstValue(thumbs, "height", "h")
                ),
                firstNonEmpty(optString(o, "storage_mode"), optString(o, "storageMode"), optString(o, "mode")),
                firstNonEmpty(optString(o, "storage_code"), optString(o, "storageCode")),
                firstNonEmpty(
                        optString(o, "lan_status"),
                        optString(o, "lanStatus"),
                        optString(o, "storage_status"),
                        optString(o, "storageStatus"),
                        optString(o, "direct_lan_status"),
                        optString(o, "directLanStatus"),
                        optString(o, "offer_status"),
                        optString(o, "offerStatus")
                ),
                firstNonEmpty(optString(o, "fsize"), optString(o, "formatted_size"), optString(o, "formattedSize"))
        );
    }

    /**
     * Builds an attachment for a file that exists only on the device: id 0 and no links.
     */
    public static GxChatAttachment local(String name, String mimeType) {
        return localPreview(name, mimeType, null, 0L);
    }

    /**
     * Only the url link is set, and the id is zero. A blank name becomes the default literal, and
     * a negative size becomes zero.
     */
    public static GxChatAttachment localPreview(String name, String mimeType, String url, long size) {
        return new GxChatAttachment(0L, firstNonEmpty(name, "Файл"), url, null, null, null, null, null, null, null,
                null, mimeType, Math.max(0L, size), 0, 0);
    }

    public long getId() {
        return id;
    }

    public int getGroupId() {
        return groupId;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getTiny() {
        return tiny;
    }

    public String getSmall() {
        return small;
    }

    public String getCompact() {
        return compact;
    }

    public String getMedium() {
        return medium;
    }

    public String getLarge() {
        return large;
    }

    public String getIcon() {
        return icon;
    }

    public String getAltText() {
        return altText;
    }

    public String getType() {
        return type;
    }

    public String getMimeType() {
        return mimeType;
    }

    public long getSize() {
        return size;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getStorageMode() {
        return storageMode;
    }

    public String getStorageCode() {
        return storageCode;
    }

    public String getLanStatus() {
        return lanStatus;
    }

    public String getFormattedSize() {
        return formattedSize;
    }

    /**
     * True for storage mode "lan_share" (any case). Otherwise it checks whether the first
     * available link, taken in the same order as getOpenUrl, starts with the LAN scheme.
     */
    public boolean isLan() {
        String mode = firstNonEmpty(storageMode);
        if (mode != null && "lan_share".equalsIgnoreCase(mode)) {
            return true;
        }
        String link = firstNonEmpty(url, large, medium, compact, small, tiny, icon);
        return link != null && link.startsWith("gxchat-lan://");
    }

    /**
     * Accepts both "direct_lan" and "direct-lan" as the mode, falling back to a direct-LAN scheme
     * prefix on the first available link.
     */
    public boolean isDirectLan() {
        String mode = firstNonEmpty(storageMode);
        if (mode != null && ("direct_lan".equalsIgnoreCase(mode) || "direct-lan".equalsIgnoreCase(mode))) {
            return true;
        }
        String link = firstNonEmpty(url, large, medium, compact, small, tiny, icon);
        return link != null && link.startsWith("gxchat-direct-lan://");
    }

    public boolean isNetworkOnly() {
        return isLan() || isDirectLan();
    }

    /**
     * Only an explicit storage mode can mark a remote upload as pending; links are not consulted.
     */
    public boolean isRemotePending() {
        String mode = firstNonEmpty(storageMode);
        return mode != null && "remote_pending".equalsIgnoreCase(mode.trim());
    }

    /**
     * Requires a usable link and excludes both LAN kinds and pending uploads, even when a link
     * string exists.
     */
    public boolean canOpenOnAndroid() {
        return !isNetworkOnly() && !isRemotePending() && getOpenUrl() != null;
    }

    /**
     * Only the first non-null value among type, mimeType and name is tested. With type "file" and
     * mime "image/png" the value tested is "file", so the result is false. Network-only
     * attachments are never images. Lowercasing uses the default locale.
     */
    public boolean isImage() {
        if (isNetworkOnly()) return false;
        String value = firstNonEmpty(type, mimeType, name);
        if (value == null) return false;
        String lower = value.toLowerCase();
        return "img".equals(lower)
                || "image".equals(lower)
                || lower.startsWith("image/")
                || lower.endsWith(".jpg")
                || lower.endsWith(".jpeg")
                || lower.endsWith(".png")
                || lower.endsWith(".webp")
                || lower.endsWith(".gif")
                || lower.endsWith(".avif");
    }

    public boolean hasImageDimensions() {
        return width > 0 && height > 0;
    }

    /**
     * Prefers the original url, then goes from largest to smallest variant, with the icon last.
     */
    public String getOpenUrl() {
        return firstNonEmpty(url, large, medium, compact, small, tiny, icon);
    }

    /**
     * For images the largest variant comes first, ahead of url. Non-images fall back to the open
     * link.
     */
    public String getBestImageUrl() {
        if (!isImage()) return getOpenUrl();
        return firstNonEmpty(large, medium, compact, small, url, tiny, icon);
    }

    /**
     * For images, medium is preferred and icon is never used. Other files prefer url. Both LAN
     * kinds, and any token that is a local URI (content, file or resource scheme), give null, so
     * only server-side references are returned.
     */
    public String getDeleteToken() {
        if (isNetworkOnly()) {
            return null;
        }
        final String token;
        if (isImage()) {
            token = firstNonEmpty(medium, compact, small, tiny, url, large);
        } else {
            token = firstNonEmpty(url, medium, large, compact, small, tiny, icon);
        }
        return isLocalUri(token) ? null : token;
    }

    /**
     * Widths up to 128 prefer small, up to 250 compact, and up to 650 medium; anything wider
     * prefers large. Each tier then falls back to nearby sizes. A width of 200 gives compact, or
     * medium if compact is null. Zero and negative widths are raised to 1 and so use the smallest
     * tier. Non-images return the document preview, which may be null.
     */
    public String getPreviewUrlForWidth(int requestedWidth) {
        if (!isImage()) return getDocPreviewUrl();
        int width = Math.max(1, requestedWidth);
        if (width <= 128) {
            return firstNonEmpty(small, tiny, compact, medium, large, url, icon);
        }
        if (width <= 250) {
            return firstNonEmpty(compact, medium, small, large, url, tiny, icon);
        }
        if (width <= 650) {
            return firstNonEmpty(medium, compact, large, small, url, tiny, icon);
        }
        return firstNonEmpty(large, medium, compact, small, url, tiny, icon);
    }

    /**
     * Uses the same order as the smallest preview tier, so composer thumbnails favour small
     * images.
     */
    public String getComposerPreviewUrl() {
        if (isImage()) {
            return firstNonEmpty(small, tiny, compact, medium, large, url, icon);
        }
        return getDocPreviewUrl();
    }

    /**
     * Considers only the icon and the four smaller variants. It never returns url or large, and
     * gives null when none is set.
     */
    public String getDocPreviewUrl() {
        return firstNonEmpty(icon, tiny, small, compact, medium);
    }

    /**
     * Null fields are written as "", which fromJson's trimToNull turns back into null. The group
     * id is written under both "id_group" and "gid". If put throws, the exception is swallowed and
     * a partly filled object is returned.
     */
    public JSONObject toCacheJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("id", id);
            o.put("id_group", groupId);
            o.put("gid", groupId);
            o.put("name", name);
            o.put("url", url == null ? "" : url);
            o.put("tiny", tiny == null ? "" : tiny);
            o.put("small", small == null ? "" : small);
            o.put("compact", compact == null ? "" : compact);
            o.put("medium", medium == null ? "" : medium);
            o.put("large", large == null ? "" : large);
            o.put("icon", icon == null ? "" : icon);
            o.put("alt_text", altText == null ? "" : altText);
            o.put("type", type == null ? "" : type);
            o.put("mime_type", mimeType == null ? "" : mimeType);
            o.put("size", size);
            o.put("width", width);
            o.put("height", height);
            o.put("storage_mode", storageMode == null ? "" : storageMode);
            o.put("storage_code", storageCode == null ? "" : storageCode);
            o.put("lan_status", lanStatus == null ? "" : lanStatus);
            o.put("fsize", formattedSize == null ? "" : formattedSize);
        } catch (Exception ignored) {
        }
        return o;
    }

    /**
     * Returns the first non-null argument, or null when all are null.
     */
    private static JSONObject firstObject(JSONObject... values) {
        if (values == null) return null;
        for (JSONObject value : values) {
            if (value != null) return value;
        }
        return null;
    }

    /**
     * Returns the raw value of the first key that is present and not JSON null, whatever its type.
     * Later keys are not consulted even if that value turns out to be unusable.
     */
    private static Object firstValue(JSONObject o, String... names) {
        if (o == null || names == null) return null;
        for (String name : names) {
            if (o.has(name) && !o.isNull(name)) {
                return o.opt(name);
            }
        }
        return null;
    }

    /**
     * Nested objects and arrays give null, so a key holding an object never counts as a link.
     * Numbers and booleans are turned into strings: 42 becomes "42".
     */
    private static String optString(JSONObject o, String name) {
        if (o == null || !o.has(name) || o.isNull(name)) return null;
        Object value = o.opt(name);
        if (value instanceof JSONObject || value instanceof JSONArray) return null;
        return value == null ? null : String.valueOf(value);
    }

    private static String firstNonEmpty(String... values) {
        if (values == null) return null;
        for (String value : values) {
            String text = trimToNull(value);
            if (text != null) return text;
        }
        return null;
    }

    /**
     * Only content, file and android.resource schemes count as local; every other string,
     * including relative paths, is treated as remote.
     */
    private static boolean isLocalUri(String value) {
        String text = trimToNull(value);
        return text != null && (
                text.startsWith("content://")
                        || text.startsWith("file://")
                        || text.startsWith("android.resource://")
        );
    }

    /**
     * Both empty text and the word "null" in any case, such as " NULL ", become null, since some
     * sources serialise missing values that way.
     */
    private static String trimToNull(String value) {
        if (value == null) return null;
        String next = value.trim();
        if (next.isEmpty() || "null".equalsIgnoreCase(next)) return null;
        return next;
    }

    /**
     * Drops any query string, then keeps the text after the last slash. If the slash is the final
     * character, as in "a/b/", the whole string is returned unchanged.
     */
    private static String lastPathSegment(String path) {
        String value = trimToNull(path);
        if (value == null) return null;
        int query = value.indexOf('?');
        if (query >= 0) value = value.substring(0, query);
        int slash = value.lastIndexOf('/');
        if (slash >= 0 && slash + 1 < value.length()) value = value.substring(slash + 1);
        return value;
    }

    /**
     * Numbers are truncated: 12.7 gives 12. Strings must be whole integers, so "12.5" or "abc"
     * gives 0, and so does null.
     */
    private static long toLong(Object value) {
        if (value instanceof Number) return ((Number) value).longValue();
        if (value == null) return 0L;
        try {
            return Long.parseLong(String.valueOf(value).trim());
        } catch (Exception ignored) {
            return 0L;
        }
    }

    /**
     * Zero and negatives become 0, and values above Integer.MAX_VALUE are capped. For example,
     * 5000000000 gives 2147483647.
     */
    private static int toInt(Object value) {
        long number = toLong(value);
        if (number <= 0L) return 0;
        if (number > Integer.MAX_VALUE) return Integer.MAX_VALUE;
        return (int) number;
    }

    /**
     * Skips values that are missing, non-numeric, zero or negative, so a later source can supply
     * the dimension.
     */
    private static int firstPositiveInt(Object... values) {
        if (values == null) return 0;
        for (Object value : values) {
            int next = toInt(value);
            if (next > 0) return next;
        }
        return 0;
    }
}
