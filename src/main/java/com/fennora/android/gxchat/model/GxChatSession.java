package com.fennora.android.gxchat.model;

import com.fennora.android.gxobject.core.GxObjectText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GxChatSession {
    private final String sessionId;
    private final String title;
    private final String avatarUrl;
    private final String subtitle;
    private final String lastMessage;
    private final String lastMessagePreviewPrefix;
    private final String lastMessageImageThumbnailUrl;
    private final String updatedAt;
    private final String providerTitle;
    private final String listColor;
    private final String listAccentColor;
    private final GxChatProviderInfo providerInfo;
    private final GxChatBotRuntime botRuntime;
    private final List<GxChatTag> tags;
    private final int unreadCount;
    private final boolean group;
    private final boolean pinned;

    private GxChatSession(
            String sessionId,
            String title,
            String avatarUrl,
            String subtitle,
            String lastMessage,
            String lastMessagePreviewPrefix,
            String lastMessageImageThumbnailUrl,
            String updatedAt,
            String providerTitle,
            GxChatProviderInfo providerInfo,
            GxChatBotRuntime botRuntime,
            List<GxChatTag> tags,
            String listColor,
            String listAccentColor,
            int unreadCount,
            boolean group,
            boolean pinned
    ) {
        this.sessionId = sessionId;
        this.title = title;
        this.avatarUrl = avatarUrl;
        this.subtitle = subtitle;
        this.lastMessage = lastMessage;
        this.lastMessagePreviewPrefix = firstNonEmpty(lastMessagePreviewPrefix);
        this.lastMessageImageThumbnailUrl = firstNonEmpty(lastMessageImageThumbnailUrl);
        this.updatedAt = updatedAt;
        this.providerTitle = providerTitle;
        this.providerInfo = providerInfo;
        this.botRuntime = botRuntime;
        this.tags = tags == null
                ? Collections.emptyList()
                : Collections.unmodifiableList(new ArrayList<>(tags));
        this.listColor = normalizeColor(listColor);
        this.listAccentColor = normalizeColor(listAccentColor);
        this.unreadCount = Math.max(0, unreadCount);
        this.group = group;
        this.pinned = pinned;
    }

    public static GxChatSession fromJson(JSONObject json, long selfPersonId) {
        String sessionId = firstNonEmpty(
                optString(json, "session_id"),
                optString(json, "sessionId"),
                optString(json, "session_key"),
                optString(json, "sessionKey"),
                optString(json, "chat_session_key"),
                optString(json, "chatSessionKey"),
                optString(json, "key"),
                optString(json, "id")
        );

        boolean group = normalizeBoolean(firstValue(json, "is_group", "isGroup"))
                || "group".equalsIgnoreCase(firstNonEmpty(
                optString(json, "type"),
                optString(json, "chat_type")
        ));
        JSONObject lastMessageJson = firstObject(
                json.optJSONObject("last"),
                json.optJSONObject("last_message"),
                json.optJSONObject("lastMessage"),
                json.optJSONObject("last_message_obj"),
                json.optJSONObject("message")
        );
        Object lastMessageValue = firstValue(json, "lastMessage", "last_message");

        String title = firstNonEmpty(
                optString(json, "chatName"),
                optString(json, "chat_name"),
                optString(json, "title"),
                optString(json, "name"),
                parseTitleFromUsers(json.optJSONArray("users"), selfPersonId, group),
                "Без названия"
        );

        String avatarUrl = firstNonEmpty(
                optString(json, "chatIcon"),
                optString(json, "chat_icon"),
                optString(json, "avatar"),
                optString(json, "photo"),
                parseAvatarFromUsers(json.optJSONArray("users"), selfPersonId)
        );

        JSONObject unreadJson = firstObject(
                json.optJSONObject("unread"),
                json.optJSONObject("read_state"),
                json.optJSONObject("readState")
        );
        int unreadCount = firstPositiveInt(
                toInt(firstValue(json, "unread_count", "unreadCount")),
                unreadJson == null ? 0 : toInt(firstValue(unreadJson, "unread_count", "unreadCount", "count"))
        );

        String lastMessage = normalizePreviewText(firstNonEmpty(
                parseLastMessageObject(lastMessageValue),
                parseLastMessage(lastMessageJson),
                parseLastMessage(json.optJSONObject("last")),
                parseLastMessage(json.optJSONObject("last_message_obj")),
                parseLastMessage(json.optJSONObject("message")),
                optString(json, "lastMessage"),
                optString(json, "last_message")
        ));

        String lastMessagePreviewPrefix = firstNonEmpty(
                optString(json, "preview_prefix"),
                optString(json, "previewPrefix"),
                parsePreviewPrefix(lastMessageJson),
                parsePreviewPrefix(json.optJSONObject("last")),
                parsePreviewPrefix(json.optJSONObject("last_message_obj")),
                parsePreviewPrefix(json.optJSONObject("message"))
        );

        String lastMessageImageThumbnailUrl = firstNonEmpty(
                optString(json, "last_message_image_thumbnail_url"),
                optString(json, "lastMessageImageThumbnailUrl"),
                optString(json, "last_message_thumbnail_url"),
                optString(json, "lastMessageThumbnailUrl"),
                optString(json, "last_message_image_thumbnail"),
                optString(json, "lastMessageImageThumbnail"),
                optString(json, "last_message_thumbnail"),
                optString(json, "lastMessageThumbnail"),
                optString(json, "last_message_image_url"),
                optString(json, "lastMessageImageUrl"),
                parseLastMessageImageThumbnail(lastMessageJson),
                parseLastMessageImageThumbnail(json.optJSONObject("last")),
                parseLastMessageImageThumbnail(json.optJSONObject("last_message")),
                parseLastMessageImageThumbnail(json.optJSONObject("lastMessage")),
                parseLastMessageImageThumbnail(json.optJSONObject("last_message_obj")),
                parseLastMessageImageThumbnail(json.optJSONObject("message")),
                parseLastMessageImageThumbnailObject(lastMessageValue)
        );

        String updatedAt = firstNonEmpty(
                optString(json, "updated_at"),
                optString(json, "updatedAt"),
                optString(json, "last_message_at"),
                optString(json, "lastMessageAt"),
                optString(json, "date"),
                parseDate(lastMessageJson),
                parseDate(json.optJSONObject("last")),
                parseDate(json.optJSONObject("last_message")),
                parseDate(json.optJSONObject("lastMessage")),
                parseDate(json.optJSONObject("last_message_obj")),
                parseDate(json.optJSONObject("message")),
                parseDateObject(lastMessageValue)
        );

        GxChatProviderInfo providerInfo = GxChatProviderInfo.fromJson(json);
        String providerTitle = firstNonEmpty(
                optString(json, "providerTitle"),
                optString(json, "provider_title"),
                optString(json, "channelTitle"),
                optString(json, "channel_title"),
                providerInfo.getTitle(),
                optString(json, "provider"),
                optString(json, "channel")
        );

        String subtitle = firstNonEmpty(
                providerTitle,
                group ? "Группа" : null
        );

        JSONObject sessionMeta = firstObject(
                json.optJSONObject("session_meta"),
                json.optJSONObject("sessionMeta"),
                json.optJSONObject("meta")
        );
        JSONObject listPrefs = firstObject(
                json.optJSONObject("list_prefs"),
                json.optJSONObject("listPrefs"),
                json.optJSONObject("list_preferences"),
                json.optJSONObject("listPreferences"),
                sessionMeta == null ? null : sessionMeta.optJSONObject("list_prefs"),
                sessionMeta == null ? null : sessionMeta.optJSONObject("listPrefs")
        );
        GxChatBotRuntime botRuntime = GxChatBotRuntime.fromJson(firstObject(
                json.optJSONObject("bot_runtime"),
                json.optJSONObject("botRuntime"),
                sessionMeta == null ? null : sessionMeta.optJSONObject("bot_runtime"),
                sessionMeta == null ? null : sessionMeta.optJSONObject("botRuntime")
        ));
        List<GxChatTag> tags = parseTags(json, sessionMeta, listPrefs);
        String listColor = firstNonEmpty(
                optString(json, "list_color"),
                optString(json, "listColor"),
                optString(json, "color"),
                optString(listPrefs, "color"),
                optString(listPrefs, "list_color"),
                optString(listPrefs, "listColor")
        );
        String listAccentColor = firstNonEmpty(
                optString(json, "list_accent_color"),
                optString(json, "listAccentColor"),
                optString(json, "accent_color"),
                optString(json, "accentColor"),
                optString(listPrefs, "accent_color"),
                optString(listPrefs, "accentColor"),
                listColor
        );

        boolean pinned = normalizeBoolean(firstValue(json, "pinned", "is_pinned", "isPinned"))
                || (listPrefs != null && normalizeBoolean(firstValue(listPrefs, "pinned", "is_pinned", "isPinned")));

        return new GxChatSession(
                sessionId == null ? "" : sessionId,
                title,
                avatarUrl,
                subtitle,
                lastMessage,
                lastMessagePreviewPrefix,
                lastMessageImageThumbnailUrl,
                updatedAt,
                providerTitle,
                providerInfo,
                botRuntime,
                tags,
                listColor,
                listAccentColor,
                unreadCount,
                group,
                pinned
        );
    }

    private static String parseTitleFromUsers(JSONArray users, long selfPersonId, boolean group) {
        if (users == null || users.length() == 0) {
            return null;
        }
        String fallbackTitle = null;
        String botTitle = null;
        int visibleNonSelfUsers = 0;
        for (int index = 0; index < users.length(); index++) {
            JSONObject user = users.optJSONObject(index);
            if (user == null) {
                continue;
            }
            long personId = toLong(firstValue(user, "person_id", "personId"));
            if (personId > 0L && personId == selfPersonId) {
                continue;
            }
            if (user.has("active") && !user.isNull("active") && toInt(firstValue(user, "active")) == 0) {
                continue;
            }
            String title = firstNonEmpty(
                    optString(user, "userName"),
                    optString(user, "user_name"),
                    optString(user, "name"),
                    optString(user, "title")
            );
            if (title == null) {
                continue;
            }
            String role = firstNonEmpty(
                    optString(user, "role"),
                    optString(user, "type")
            );
            if ("bot".equalsIgnoreCase(role)) {
                if (botTitle == null) {
                    botTitle = title;
                }
                continue;
            }
            visibleNonSelfUsers++;
            if (fallbackTitle == null) {
                fallbackTitle = title;
            }
        }
        if (group && visibleNonSelfUsers > 1) {
            return fallbackTitle + " +" + (visibleNonSelfUsers - 1);
        }
        return firstNonEmpty(fallbackTitle, botTitle);
    }

    private static String parseAvatarFromUsers(JSONArray users, long selfPersonId) {
        if (users == null || users.length() == 0) {
            return null;
        }
        for (int index = 0; index < users.length(); index++) {
            JSONObject user = users.optJSONObject(index);
            if (user == null) {
                continue;
            }
            long personId = toLong(firstValue(user, "person_id", "personId"));
            if (personId > 0L && personId == selfPersonId) {
                continue;
            }
            String avatarUrl = firstNonEmpty(
                    optString(user, "avatar"),
                    optString(user, "photo"),
                    optString(user, "userPhoto")
            );
            if (avatarUrl != null) {
                return avatarUrl;
            }
        }
        return null;
    }

    private static List<GxChatTag> parseTags(
            JSONObject session,
            JSONObject sessionMeta,
            JSONObject listPrefs) {
        Map<String, GxChatTag> tags = new LinkedHashMap<>();
        mergeTags(tags, GxChatTag.listFromJson(session.optJSONArray("tags")));
        mergeTags(tags, GxChatTag.listFromJson(session.optJSONArray("chat_tags")));
        mergeTags(tags, GxChatTag.listFromJson(session.optJSONArray("chatTags")));
        if (sessionMeta != null) {
            mergeTags(tags, GxChatTag.listFromJson(sessionMeta.optJSONArray("tags")));
            mergeTags(tags, GxChatTag.listFromJson(sessionMeta.optJSONArray("chat_tags")));
            mergeTags(tags, GxChatTag.listFromJson(sessionMeta.optJSONArray("chatTags")));
        }
        if (listPrefs != null) {
            mergeTags(tags, GxChatTag.listFromJson(listPrefs.optJSONArray("tags")));
            mergeTags(tags, GxChatTag.listFromJson(listPrefs.optJSONArray("chat_tags")));
            mergeTags(tags, GxChatTag.listFromJson(listPrefs.optJSONArray("chatTags")));
        }
        return new ArrayList<>(tags.values());
    }

    private static void mergeTags(Map<String, GxChatTag> target, List<GxChatTag> tags) {
        if (tags == null) {
            return;
        }
        for (GxChatTag tag : tags) {
            target.put(tag.getKey(), tag);
        }
    }

    private static String parsePreviewPrefix(JSONObject lastMessage) {
        if (lastMessage == null) {
            return null;
        }
        String explicit = firstNonEmpty(
                optString(lastMessage, "preview_prefix"),
                optString(lastMessage, "previewPrefix"),
                optString(lastMessage, "author_preview"),
                optString(lastMessage, "authorPreview")
        );
        if (explicit != null) {
            return explicit;
        }
        JSONObject sender = firstObject(
                lastMessage.optJSONObject("sender"),
                lastMessage.optJSONObject("author"),
                lastMessage.optJSONObject("from"),
                lastMessage.optJSONObject("sender_actor"),
                lastMessage.optJSONObject("senderActor")
        );
        if (sender == null) {
            return null;
        }
        return firstNonEmpty(
                optString(sender, "display_name"),
                optString(sender, "displayName"),
                optString(sender, "name"),
                optString(sender, "title"),
                optString(sender, "username"),
                optString(sender, "service_code"),
                optString(sender, "serviceCode")
        );
    }

    private static String parseLastMessage(JSONObject lastMessage) {
        if (lastMessage == null) {
            return null;
        }
        String objectPreview = GxObjectText.previewFromMessageJson(lastMessage);
        if (objectPreview != null) {
            return normalizePreviewText(objectPreview);
        }
        String directText = firstNonEmpty(
                optString(lastMessage, "text"),
                optString(lastMessage, "plain_text"),
                optString(lastMessage, "plainText"),
                optString(lastMessage, "body"),
                optString(lastMessage, "message"),
                optString(lastMessage, "caption"),
                optString(lastMessage, "content"),
                optString(lastMessage, "preview")
        );
        if (directText != null) {
            return normalizePreviewText(directText);
        }
        String nestedText = firstNonEmpty(
                parseLastMessageObject(lastMessage.opt("last")),
                parseLastMessageObject(lastMessage.opt("message")),
                parseLastMessageObject(lastMessage.opt("data"))
        );
        if (nestedText != null) {
            return normalizePreviewText(nestedText);
        }
        return normalizePreviewText(parseAttachmentPreviewLabel(lastMessage));
    }

    private static String parseLastMessageObject(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof JSONObject) {
            return parseLastMessage((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int index = 0; index < array.length(); index++) {
                String nestedText = parseLastMessageObject(array.opt(index));
                if (nestedText != null) {
                    return nestedText;
                }
            }
            return null;
        }
        return normalizePreviewText(String.valueOf(value));
    }

    private static String parseAttachmentPreviewLabel(JSONObject message) {
        String imageThumbnail = parseImageThumbnailFromMessageObject(message);
        if (imageThumbnail != null) {
            return "Изображение";
        }
        if (hasNonEmptyArray(message, "files")
                || hasNonEmptyArray(message, "attachments")
                || hasNonEmptyArray(message, "media")
                || message.optJSONObject("file") != null
                || message.optJSONObject("attachment") != null) {
            return "Вложение";
        }
        return null;
    }

    private static String parseLastMessageImageThumbnailObject(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof JSONObject) {
            return parseLastMessageImageThumbnail((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int index = 0; index < array.length(); index++) {
                String nestedThumbnail = parseLastMessageImageThumbnailObject(array.opt(index));
                if (nestedThumbnail != null) {
                    return nestedThumbnail;
                }
            }
            return null;
        }
        String raw = firstNonEmpty(String.valueOf(value));
        if (raw == null || !looksLikeJson(raw)) {
            return null;
        }
        try {
            if (raw.startsWith("{")) {
                return parseLastMessageImageThumbnail(new JSONObject(raw));
            }
            if (raw.startsWith("[")) {
                return parseLastMessageImageThumbnailObject(new JSONArray(raw));
            }
        } catch (Exception ignored) {
            return null;
        }
        return null;
    }

    private static String parseLastMessageImageThumbnail(JSONObject lastMessage) {
        if (lastMessage == null) {
            return null;
        }
        String direct = firstNonEmpty(
                optString(lastMessage, "last_message_image_thumbnail_url"),
                optString(lastMessage, "lastMessageImageThumbnailUrl"),
                optString(lastMessage, "last_message_thumbnail_url"),
                optString(lastMessage, "lastMessageThumbnailUrl"),
                optString(lastMessage, "last_message_image_thumbnail"),
                optString(lastMessage, "lastMessageImageThumbnail"),
                optString(lastMessage, "last_message_thumbnail"),
                optString(lastMessage, "lastMessageThumbnail"),
                optString(lastMessage, "image_thumbnail_url"),
                optString(lastMessage, "imageThumbnailUrl"),
                optString(lastMessage, "thumbnail_url"),
                optString(lastMessage, "thumbnailUrl")
        );
        if (direct != null) {
            return direct;
        }
        String attachmentThumbnail = parseImageThumbnailFromMessageObject(lastMessage);
        if (attachmentThumbnail != null) {
            return attachmentThumbnail;
        }
        return firstNonEmpty(
                parseLastMessageImageThumbnail(lastMessage.optJSONObject("last")),
                parseLastMessageImageThumbnail(lastMessage.optJSONObject("last_message")),
                parseLastMessageImageThumbnail(lastMessage.optJSONObject("lastMessage")),
                parseLastMessageImageThumbnail(lastMessage.optJSONObject("last_message_obj")),
                parseLastMessageImageThumbnail(lastMessage.optJSONObject("message")),
                parseLastMessageImageThumbnail(lastMessage.optJSONObject("data"))
        );
    }

    private static String parseImageThumbnailFromMessageObject(JSONObject message) {
        String fromFiles = parseImageThumbnailArray(message.optJSONArray("files"));
        if (fromFiles != null) {
            return fromFiles;
        }
        String fromAttachments = parseImageThumbnailArray(message.optJSONArray("attachments"));
        if (fromAttachments != null) {
            return fromAttachments;
        }
        String fromMedia = parseImageThumbnailArray(message.optJSONArray("media"));
        if (fromMedia != null) {
            return fromMedia;
        }
        return firstNonEmpty(
                parseImageThumbnailObject(message.optJSONObject("file")),
                parseImageThumbnailObject(message.optJSONObject("attachment"))
        );
    }

    private static String parseImageThumbnailArray(JSONArray attachments) {
        if (attachments == null) {
            return null;
        }
        for (int index = 0; index < attachments.length(); index++) {
            String thumbnail = parseImageThumbnailObject(attachments.optJSONObject(index));
            if (thumbnail != null) {
                return thumbnail;
            }
        }
        return null;
    }

    private static String parseImageThumbnailObject(JSONObject attachment) {
        if (attachment == null) {
            return null;
        }
        GxChatAttachment parsed = GxChatAttachment.fromJson(attachment);
        if (parsed.isImage()) {
            return firstNonEmpty(
                    parsed.getPreviewUrlForWidth(96),
                    parsed.getBestImageUrl(),
                    parsed.getOpenUrl()
            );
        }
        String url = firstNonEmpty(
                optString(attachment, "thumbnail_url"),
                optString(attachment, "thumbnailUrl"),
                optString(attachment, "thumb_url"),
                optString(attachment, "thumbUrl"),
                optString(attachment, "thumbnail"),
                optString(attachment, "thumb"),
                optString(attachment, "preview_url"),
                optString(attachment, "previewUrl"),
                optString(attachment, "image_url"),
                optString(attachment, "imageUrl"),
                optString(attachment, "photo_url"),
                optString(attachment, "photoUrl"),
                optString(attachment, "image"),
                optString(attachment, "photo"),
                optString(attachment, "url")
        );
        if (url == null) {
            return null;
        }
        String type = firstNonEmpty(
                optString(attachment, "type"),
                optString(attachment, "kind"),
                optString(attachment, "mime"),
                optString(attachment, "mime_type"),
                optString(attachment, "mimeType"),
                optString(attachment, "content_type"),
                optString(attachment, "contentType"),
                optString(attachment, "name"),
                optString(attachment, "file_name"),
                optString(attachment, "fileName"),
                url
        );
        return looksLikeImageType(type) ? url : null;
    }

    private static boolean looksLikeImageType(String rawType) {
        String type = firstNonEmpty(rawType);
        if (type == null) {
            return false;
        }
        String normalized = type.toLowerCase();
        return "img".equals(normalized)
                || "image".equals(normalized)
                || normalized.startsWith("image/")
                || normalized.endsWith(".jpg")
                || normalized.endsWith(".jpeg")
                || normalized.endsWith(".png")
                || normalized.endsWith(".webp")
                || normalized.endsWith(".gif")
                || normalized.endsWith(".avif")
                || normalized.contains(".jpg?")
                || normalized.contains(".jpeg?")
                || normalized.contains(".png?")
                || normalized.contains(".webp?")
                || normalized.contains(".gif?")
                || normalized.contains(".avif?");
    }

    private static String normalizePreviewText(String value) {
        String text = firstNonEmpty(value);
        if (text == null) {
            return null;
        }
        String jsonPreview = parseJsonPreview(text);
        if (jsonPreview != null) {
            return compactPreviewWhitespace(jsonPreview);
        }
        if (looksLikeJson(text)) {
            return "Сообщение";
        }
        String withoutHtml = stripHtmlPreview(decodeHtmlEntitiesForPreview(text));
        return compactPreviewWhitespace(GxObjectText.replaceObjectRefsForPreview(withoutHtml));
    }

    private static String stripHtmlPreview(String value) {
        if (!containsHtmlLikeTags(value)) {
            return value;
        }
        return value
                .replaceAll("(?is)<script\\b[^>]*>[\\s\\S]*?</script>", " ")
                .replaceAll("(?is)<style\\b[^>]*>[\\s\\S]*?</style>", " ")
                .replaceAll("(?i)</?[a-z][a-z0-9:-]*(?:\\s+[^<>]*?)?>", " ");
    }

    private static String decodeHtmlEntitiesForPreview(String value) {
        return value
                .replace("&nbsp;", " ")
                .replace("&NBSP;", " ")
                .replace("&amp;", "&")
                .replace("&AMP;", "&")
                .replace("&lt;", "<")
                .replace("&LT;", "<")
                .replace("&gt;", ">")
                .replace("&GT;", ">")
                .replace("&quot;", "\"")
                .replace("&QUOT;", "\"")
                .replace("&#39;", "'")
                .replace("&apos;", "'")
                .replace("&APOS;", "'");
    }

    private static boolean containsHtmlLikeTags(String value) {
        return value.matches("(?is).*?</?[a-z][a-z0-9:-]*(?:\\s+[^<>]*?)?>.*");
    }

    private static String compactPreviewWhitespace(String value) {
        String text = firstNonEmpty(value);
        if (text == null) {
            return null;
        }
        String normalized = text
                .replace("\r\n", "\n")
                .replace('\r', '\n')
                .replaceAll("\\s*\\n+\\s*", " ")
                .replaceAll("[ \\t\\f\\u000B]+", " ")
                .trim();
        return normalized.length() == 0 ? null : normalized;
    }

    private static String parseJsonPreview(String value) {
        String text = value.trim();
        try {
            if (text.startsWith("{")) {
                JSONObject object = new JSONObject(text);
                String payloadPreview = GxObjectText.previewFromMessageJson(object);
                if (payloadPreview != null) {
                    return payloadPreview;
                }
                String lastMessageText = parseLastMessage(object);
                if (lastMessageText != null && !looksLikeJson(lastMessageText)) {
                    return lastMessageText;
                }
                if (hasNonEmptyArray(object, "files") || hasNonEmptyArray(object, "attachments")) {
                    return "Вложение";
                }
                if (object.has("keyboard") || object.has("inline_keyboard") || object.has("inlineKeyboard")) {
                    return "Кнопки";
                }
                return "Сообщение";
            }
            if (text.startsWith("[")) {
                JSONArray array = new JSONArray(text);
                for (int index = 0; index < array.length(); index++) {
                    String nestedText = parseLastMessageObject(array.opt(index));
                    if (nestedText != null && !looksLikeJson(nestedText)) {
                        return nestedText;
                    }
                }
                if (array.length() > 0) {
                    return "Сообщение";
                }
            }
        } catch (Exception ignored) {
            return null;
        }
        return null;
    }

    private static boolean hasNonEmptyArray(JSONObject object, String name) {
        JSONArray array = object.optJSONArray(name);
        return array != null && array.length() > 0;
    }

    private static boolean looksLikeJson(String value) {
        String text = firstNonEmpty(value);
        if (text == null) {
            return false;
        }
        return (text.startsWith("{") && text.endsWith("}")) || (text.startsWith("[") && text.endsWith("]"));
    }

    private static String normalizeColor(String value) {
        String color = firstNonEmpty(value);
        if (color == null || !color.startsWith("#")) {
            return null;
        }
        int length = color.length();
        return length == 4 || length == 7 || length == 9 ? color : null;
    }

    private static String parseDate(JSONObject lastMessage) {
        if (lastMessage == null) {
            return null;
        }
        return firstNonEmpty(
                optString(lastMessage, "date"),
                optString(lastMessage, "created_at"),
                optString(lastMessage, "createdAt"),
                optString(lastMessage, "updated_at"),
                optString(lastMessage, "updatedAt"),
                optString(lastMessage, "sent_at"),
                optString(lastMessage, "sentAt")
        );
    }

    private static String parseDateObject(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            return firstNonEmpty(
                    parseDate(object),
                    parseDate(object.optJSONObject("last")),
                    parseDate(object.optJSONObject("message")),
                    parseDate(object.optJSONObject("data"))
            );
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int index = 0; index < array.length(); index++) {
                String nestedDate = parseDateObject(array.opt(index));
                if (nestedDate != null) {
                    return nestedDate;
                }
            }
            return null;
        }
        String raw = firstNonEmpty(String.valueOf(value));
        if (raw == null || !looksLikeJson(raw)) {
            return null;
        }
        try {
            if (raw.startsWith("{")) {
                return parseDateObject(new JSONObject(raw));
            }
            if (raw.startsWith("[")) {
                return parseDateObject(new JSONArray(raw));
            }
        } catch (Exception ignored) {
            return null;
        }
        return null;
    }

    private static Object firstValue(JSONObject json, String... keys) {
        for (String key : keys) {
            if (json.has(key) && !json.isNull(key)) {
                return json.opt(key);
            }
        }
        return null;
    }

    private static JSONObject firstObject(JSONObject... items) {
        if (items == null) {
            return null;
        }
        for (JSONObject item : items) {
            if (item != null) {
                return item;
            }
        }
        return null;
    }

    private static String optString(JSONObject json, String key) {
        if (json == null || !json.has(key) || json.isNull(key)) {
            return null;
        }
        Object value = json.opt(key);
        return value == null ? null : String.valueOf(value);
    }

    private static String firstNonEmpty(String... values) {
        if (values == null) {
            return null;
        }
        for (String value : values) {
            if (value == null) {
                continue;
            }
            String normalized = value.trim();
            if (normalized.isEmpty() || "null".equalsIgnoreCase(normalized)) {
                continue;
            }
            return normalized;
        }
        return null;
    }

    private static boolean normalizeBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() == 1;
        }
        if (value != null) {
            String normalized = String.valueOf(value).trim();
            return "1".equals(normalized)
                    || "true".equalsIgnoreCase(normalized)
                    || "yes".equalsIgnoreCase(normalized);
        }
        return false;
    }

    private static int firstPositiveInt(int... values) {
        if (values == null) {
            return 0;
        }
        for (int value : values) {
            if (value > 0) {
                return value;
            }
        }
        return 0;
    }

    private static int toInt(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value != null) {
            try {
                return Integer.parseInt(String.valueOf(value).trim());
            } catch (Exception ignored) {
                return 0;
            }
        }
        return 0;
    }

    private static long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value != null) {
            try {
                return Long.parseLong(String.valueOf(value).trim());
            } catch (Exception ignored) {
                return 0L;
            }
        }
        return 0L;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getTitle() {
        return title;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public String getLastMessagePreviewPrefix() {
        return lastMessagePreviewPrefix;
    }

    public String getLastMessageImageThumbnailUrl() {
        return lastMessageImageThumbnailUrl;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public String getProviderTitle() {
        return providerTitle;
    }

    public GxChatProviderInfo getProviderInfo() {
        return providerInfo;
    }

    public GxChatBotRuntime getBotRuntime() {
        return botRuntime;
    }

    public List<GxChatTag> getTags() {
        return tags;
    }

    public String getListColor() {
        return listColor;
    }

    public String getListAccentColor() {
        return listAccentColor;
    }

    public String getProviderKey() {
        return providerInfo.getKey();
    }

    public String getProviderBadge() {
        return providerInfo.getShortTitle();
    }

    public String getProviderDisplayTitle() {
        String providerTitle = providerInfo.getTitle();
        return providerTitle == null ? "" : providerTitle;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public boolean isGroup() {
        return group;
    }

    public boolean isPinned() {
        return pinned;
    }

    public boolean hasTagKey(String tagKey) {
        String normalizedKey = firstNonEmpty(tagKey);
        if (normalizedKey == null) {
            return false;
        }
        for (GxChatTag tag : tags) {
            if (normalizedKey.equals(tag.getKey())) {
                return true;
            }
        }
        return false;
    }
}
