/*
 * Extracts contact and location cards from a chat message's JSON and holds each as an immutable
 * value. collectFromMessage scans entity arrays and single contact or location objects at several
 * nesting levels. It routes each candidate through appendEntity to the contact or location
 * builder, then drops duplicates by a key built from the normalized key, the phone, email or
 * title, or the coordinates. The static helpers share lenient parsing rules: blank or "null"
 * strings count as missing, numbers may arrive as text, and flags may be booleans, 1, or
 * "true"/"yes" text. toJson writes an entity back in the array-item shape that appendEntities
 * reads.
 */
package com.fennora.android.gxchat.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Immutable structured entity (contact or location) extracted from message payloads. */
public final class GxChatMessageEntity {
    private final String kind;
    private final String title;
    private final String phone;
    private final String email;
    /**
     * Set only for contacts; null means no verification evidence was found.
     */
    private final String verificationLabel;
    /**
     * Always null for contacts; for locations the builder guarantees latitude and longitude are
     * non-null, while accuracy may be null.
     */
    private final Double latitude;
    private final Double longitude;
    private final Double accuracy;
    /**
     * Comes from an entity array item; when present, it and kind alone decide duplicate identity.
     */
    private final String normalizedKey;

    /**
     * kind and title are never null, because blank input falls back to "unknown" or a fixed
     * generic title; the other strings are trimmed, and blank or "null" becomes null.
     */
    private GxChatMessageEntity(String kind, String title, String phone, String email,
                                String verificationLabel, Double latitude, Double longitude,
                                Double accuracy, String normalizedKey) {
        this.kind = firstNonEmptyOr("unknown", kind);
        this.title = firstNonEmptyOr("Сущность", title);
        this.phone = trimToNull(phone);
        this.email = trimToNull(email);
        this.verificationLabel = trimToNull(verificationLabel);
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.normalizedKey = trimToNull(normalizedKey);
    }

    /**
     * Never returns null; an absent payload, absent sub-objects or unknown kinds just contribute
     * nothing, so a plain text message yields an empty list.
     */
    @NonNull
    public static List<GxChatMessageEntity> collectFromMessage(@NonNull JSONObject wrappedMessage,
                                                               @Nullable JSONObject messagePayload) {
        List<GxChatMessageEntity> out = new ArrayList<>();
        JSONObject payload = wrappedMessage.optJSONObject("payload");
        JSONObject incoming = payload == null ? null : payload.optJSONObject("incoming");
        JSONObject meta = payload == null ? null : payload.optJSONObject("meta");

        // Arrays are scanned before the single objects, and dedupe keeps the first entity per key,
        // so an array entry wins over an identical standalone contact or location.
        appendEntities(out, wrappedMessage.optJSONArray("entities"));
        appendEntities(out, payload == null ? null : payload.optJSONArray("entities"));
        appendEntities(out, incoming == null ? null : incoming.optJSONArray("entities"));
        appendEntities(out, meta == null ? null : meta.optJSONArray("entities"));
        appendEntities(out, messagePayload == null ? null : messagePayload.optJSONArray("entities"));

        // Only the first non-null contact object among the five places is used, so a deeper one is
        // ignored when the wrapper already has one; location works the same way below.
        appendEntity(out, "contact", firstObject(
                wrappedMessage.optJSONObject("contact"),
                payload == null ? null : payload.optJSONObject("contact"),
                incoming == null ? null : incoming.optJSONObject("contact"),
                meta == null ? null : meta.optJSONObject("contact"),
                messagePayload == null ? null : messagePayload.optJSONObject("contact")));
        appendEntity(out, "location", firstObject(
                wrappedMessage.optJSONObject("location"),
                payload == null ? null : payload.optJSONObject("location"),
                incoming == null ? null : incoming.optJSONObject("location"),
                meta == null ? null : meta.optJSONObject("location"),
                messagePayload == null ? null : messagePayload.optJSONObject("location")));

        return dedupe(out);
    }

    /**
     * Each item names its kind via "kind" or "type". Its fields sit either in a nested "payload"
     * object or directly on the item, and non-object elements are skipped.
     */
    private static void appendEntities(@NonNull List<GxChatMessageEntity> out,
                                       @Nullable JSONArray entities) {
        if (entities == null) return;
        for (int i = 0; i < entities.length(); i++) {
            JSONObject item = entities.optJSONObject(i);
            if (item == null) continue;
            String kind = firstNonEmpty(optString(item, "kind"), optString(item, "type"));
            JSONObject payload = item.optJSONObject("payload");
            // Supports flat items whose fields live beside "kind" instead of under "payload".
            if (payload == null) payload = item;
            appendEntity(out, kind, payload,
                    firstNonEmpty(optString(item, "normalized_key"), optString(item, "normalizedKey")));
        }
    }

    private static void appendEntity(@NonNull List<GxChatMessageEntity> out, @Nullable String kind,
                                     @Nullable JSONObject payload) {
        appendEntity(out, kind, payload, null);
    }

    private static void appendEntity(@NonNull List<GxChatMessageEntity> out, @Nullable String kind,
                                     @Nullable JSONObject payload, @Nullable String normalizedKey) {
        if (payload == null) return;
        // An explicit kind from the caller outranks any kind or type written inside the payload
        // itself.
        String resolvedKind = firstNonEmpty(kind, optString(payload, "kind"), optString(payload, "type"));
        if (resolvedKind == null) return;
        GxChatMessageEntity entity;
        // Matching is case-insensitive, so "GEO" or "Geolocation" become locations; any other kind
        // is dropped.
        String normalized = resolvedKind.toLowerCase(Locale.US).trim();
        if ("contact".equals(normalized)) {
            entity = contact(payload, normalizedKey);
        } else if ("location".equals(normalized) || "geo".equals(normalized)
                || "geolocation".equals(normalized)) {
            entity = location(payload, normalizedKey);
        } else {
            return;
        }
        // location() returns null when coordinates are missing, and such candidates are silently
        // skipped.
        if (entity != null) out.add(entity);
    }

    /**
     * Always builds an entity, even from an empty object, in which case the title is the fixed
     * contact fallback and all other fields are null.
     */
    @NonNull
    private static GxChatMessageEntity contact(@NonNull JSONObject payload, @Nullable String normalizedKey) {
        String phone = firstPhone(payload);
        String email = firstEmail(payload);
        String firstName = firstNonEmpty(optString(payload, "first_name"), optString(payload, "firstName"));
        String lastName = firstNonEmpty(optString(payload, "last_name"), optString(payload, "lastName"));
        String full = joinName(firstName, lastName);
        // Title priority is display name, name, joined first and last name, phone, email, then the
        // fixed fallback; e.g. only first_name "Ann" and phone "123" gives title "Ann".
        String title = firstNonEmpty(optString(payload, "display_name"), optString(payload, "displayName"),
                optString(payload, "name"), full, phone, email, "Контакт");
        return new GxChatMessageEntity("contact", title, phone, email,
                contactVerificationLabel(payload), null, null, null, normalizedKey);
    }

    /**
     * Accepts lat/lon/lng aliases and numeric strings; e.g. {"lat":"55.75","lng":37.6} yields
     * latitude 55.75 and longitude 37.6.
     */
    @Nullable
    private static GxChatMessageEntity location(@NonNull JSONObject payload, @Nullable String normalizedKey) {
        Double latitude = toDouble(firstValue(payload, "latitude", "lat"));
        Double longitude = toDouble(firstValue(payload, "longitude", "lon", "lng"));
        // A location without both numeric coordinates is rejected rather than stored half-filled.
        if (latitude == null || longitude == null) return null;
        String title = firstNonEmpty(optString(payload, "title"), optString(payload, "address"),
                optString(payload, "name"), "Геопозиция");
        return new GxChatMessageEntity("location", title, null, null, null,
                latitude, longitude, toDouble(firstValue(payload, "accuracy")), normalizedKey);
    }

    /**
     * LinkedHashMap keeps first-seen order, and later entities with an equal key are discarded
     * rather than merged.
     */
    @NonNull
    private static List<GxChatMessageEntity> dedupe(@NonNull List<GxChatMessageEntity> entities) {
        Map<String, GxChatMessageEntity> unique = new LinkedHashMap<>();
        for (GxChatMessageEntity entity : entities) {
            String key = entity.dedupeKey();
            if (!unique.containsKey(key)) unique.put(key, entity);
        }
        return new ArrayList<>(unique.values());
    }

    /**
     * Examples: a contact with phone "+7 900" gives "contact:+7 900"; a location at 55.750000,
     * 37.000000 gives "location:55.75,37".
     */
    @NonNull
    private String dedupeKey() {
        if (normalizedKey != null) return kind + ":" + normalizedKey;
        // title is never null, so this chain always has a value to lowercase.
        if ("contact".equals(kind)) return kind + ":" + firstNonEmpty(phone, email, title)
                .toLowerCase(Locale.US);
        if ("location".equals(kind)) {
            return kind + ":" + formatCoordinate(latitude) + "," + formatCoordinate(longitude);
        }
        return kind + ":" + title.toLowerCase(Locale.US);
    }

    /**
     * Phone objects in the "phones" array take precedence over flat payload fields, and the first
     * item with any usable value wins.
     */
    @Nullable
    private static String firstPhone(@NonNull JSONObject payload) {
        JSONArray phones = payload.optJSONArray("phones");
        if (phones != null) {
            for (int i = 0; i < phones.length(); i++) {
                JSONObject item = phones.optJSONObject(i);
                if (item == null) continue;
                String value = firstNonEmpty(optString(item, "raw"), optString(item, "normalized"),
                        optString(item, "value"), optString(item, "phone"));
                if (value != null) return value;
            }
        }
        // The trailing "" trims to null, so the result is null when no phone is found.
        return firstNonEmpty(optString(payload, "phone"), optString(payload, "phone_number"),
                optString(payload, "phoneNumber"), optString(payload, "raw_phone"),
                optString(payload, "rawPhone"), "");
    }

    /**
     * Unlike phones, the "emails" array may hold plain strings as well as objects.
     */
    @Nullable
    private static String firstEmail(@NonNull JSONObject payload) {
        JSONArray emails = payload.optJSONArray("emails");
        if (emails != null) {
            for (int i = 0; i < emails.length(); i++) {
                JSONObject item = emails.optJSONObject(i);
                String value;
                if (item == null) {
                    // optString with a null fallback yields null for JSON null; trimToNull also
                    // discards blank text.
                    value = trimToNull(emails.optString(i, null));
                } else {
                    value = firstNonEmpty(optString(item, "value"), optString(item, "email"),
                            optString(item, "raw"));
                }
                if (value != null) return value;
            }
        }
        return firstNonEmpty(optString(payload, "email"), optString(payload, "mail"), "");
    }

    /**
     * An explicit label is returned as given. Otherwise any truthy flag on the payload or its
     * "verification" object yields a generic or provider-specific label, and with no flag it
     * returns null.
     */
    @Nullable
    private static String contactVerificationLabel(@NonNull JSONObject payload) {
        String explicit = firstNonEmpty(optString(payload, "verification_label"),
                optString(payload, "verificationLabel"));
        if (explicit != null) return explicit;

        JSONObject verification = payload.optJSONObject("verification");
        boolean verified = truthy(firstValue(payload, "is_verified_provider_contact",
                "isVerifiedProviderContact"))
                || truthy(firstValue(payload, "is_self_contact", "isSelfContact"))
                || truthy(firstValue(verification, "hash_valid", "hashValid"))
                || truthy(firstValue(verification, "user_id_match", "userIdMatch"))
                || truthy(firstValue(verification, "self_contact_confirmed",
                "selfContactConfirmed"));
        if (!verified) return null;

        String provider = firstNonEmpty(optString(payload, "provider"),
                optString(verification, "provider"));
        // Provider matching is by lowercase substring, checked in this order, so the first
        // matching branch decides the label.
        String key = provider == null ? "" : provider.toLowerCase(Locale.US);
        if ("max:botapi".equals(key) || key.contains("max")) return "Подтверждён MAX";
        if ("telegram:botapi".equals(key) || key.contains("telegram")) {
            return "Подтверждён Telegram";
        }
        return "Подтверждён";
    }

    /**
     * Returns "" rather than null when both parts are missing; the caller's firstNonEmpty then
     * skips it.
     */
    @NonNull
    private static String joinName(@Nullable String firstName, @Nullable String lastName) {
        String first = trimToNull(firstName);
        String last = trimToNull(lastName);
        if (first == null) return last == null ? "" : last;
        if (last == null) return first;
        return first + " " + last;
    }

    @Nullable
    private static JSONObject firstObject(@Nullable JSONObject... objects) {
        if (objects == null) return null;
        for (JSONObject object : objects) if (object != null) return object;
        return null;
    }

    /**
     * Keys are tried in order, and a key present with JSON null is treated like an absent key.
     */
    @Nullable
    private static Object firstValue(@Nullable JSONObject payload, @NonNull String... keys) {
        if (payload == null || keys == null) return null;
        for (String key : keys) {
            if (payload.has(key) && !payload.isNull(key)) return payload.opt(key);
        }
        return null;
    }

    /**
     * Non-string values are stringified, so a numeric phone such as 79001234567 still becomes
     * text.
     */
    @Nullable
    private static String optString(@Nullable JSONObject payload, @NonNull String key) {
        if (payload == null || !payload.has(key) || payload.isNull(key)) return null;
        Object value = payload.opt(key);
        return value == null ? null : String.valueOf(value);
    }

    @NonNull
    private static String firstNonEmptyOr(@NonNull String fallback, @Nullable String... values) {
        String out = firstNonEmpty(values);
        return out == null ? fallback : out;
    }

    @Nullable
    private static String firstNonEmpty(@Nullable String... values) {
        if (values == null) return null;
        for (String value : values) {
            String out = trimToNull(value);
            if (out != null) return out;
        }
        return null;
    }

    /**
     * The literal text "null" in any case is treated as missing, which guards against serialized
     * nulls.
     */
    @Nullable
    private static String trimToNull(@Nullable String value) {
        if (value == null) return null;
        String out = value.trim();
        if (out.isEmpty() || "null".equalsIgnoreCase(out)) return null;
        return out;
    }

    /**
     * Number types convert directly; other values are parsed as text, and unparseable text such as
     * "abc" or a boolean yields null.
     */
    @Nullable
    private static Double toDouble(@Nullable Object value) {
        if (value instanceof Number) return ((Number) value).doubleValue();
        if (value == null) return null;
        try {
            return Double.parseDouble(String.valueOf(value).trim());
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Numbers count as true only when their int value is 1, so 0 and 2 are false.
     */
    private static boolean truthy(@Nullable Object value) {
        if (value instanceof Boolean) return (Boolean) value;
        if (value instanceof Number) return ((Number) value).intValue() == 1;
        if (value == null) return false;
        String raw = String.valueOf(value).trim();
        return "1".equals(raw) || "true".equalsIgnoreCase(raw) || "yes".equalsIgnoreCase(raw);
    }

    /**
     * Prints six decimals, then strips trailing zeros and a bare point, e.g. 12.3456789 becomes
     * "12.345679" and 37.0 becomes "37".
     */
    @NonNull
    private static String formatCoordinate(@Nullable Double value) {
        if (value == null) return "";
        String out = String.format(Locale.US, "%.6f", value);
        while (out.contains(".") && out.endsWith("0")) {
            out = out.substring(0, out.length() - 1);
        }
        return out.endsWith(".") ? out.substring(0, out.length() - 1) : out;
    }

    /**
     * Accessors follow the nullability rules of the fields.
     */
    @NonNull public String getKind() { return kind; }
    @NonNull public String getTitle() { return title; }
    @Nullable public String getPhone() { return phone; }
    @Nullable public String getEmail() { return email; }
    @Nullable public String getVerificationLabel() { return verificationLabel; }
    @Nullable public Double getLatitude() { return latitude; }
    @Nullable public Double getLongitude() { return longitude; }
    @Nullable public Double getAccuracy() { return accuracy; }

    /**
     * Uses ", " as a separator for display, unlike the plain comma in the dedupe key; returns ""
     * for contacts.
     */
    @NonNull
    public String formattedCoordinates() {
        if (latitude == null || longitude == null) return "";
        return formatCoordinate(latitude) + ", " + formatCoordinate(longitude);
    }

    /**
     * Writes contacts with display_name, phones[{raw}], emails[{value}] and the label, and
     * locations with title and coordinates; reading this back through collectFromMessage rebuilds
     * an equal entity, and other kinds get an empty payload.
     */
    @NonNull
    public JSONObject toJson() {
        JSONObject out = new JSONObject();
        JSONObject payload = new JSONObject();
        try {
            out.put("kind", kind);
            if (normalizedKey != null) out.put("normalized_key", normalizedKey);
            if ("contact".equals(kind)) {
                payload.put("display_name", title);
                if (phone != null) {
                    JSONArray phones = new JSONArray();
                    JSONObject item = new JSONObject(); item.put("raw", phone); phones.put(item);
                    payload.put("phones", phones);
                }
                if (email != null) {
                    JSONArray emails = new JSONArray();
                    JSONObject item = new JSONObject(); item.put("value", email); emails.put(item);
                    payload.put("emails", emails);
                }
                if (verificationLabel != null) {
                    // The flag marks the contact as verified, but the stored label is read first
                    // anyway when parsing it back.
                    payload.put("is_verified_provider_contact", 1);
                    payload.put("verification_label", verificationLabel);
                }
            } else if ("location".equals(kind)) {
                payload.put("title", title);
                if (latitude != null) payload.put("latitude", latitude);
                if (longitude != null) payload.put("longitude", longitude);
                if (accuracy != null) payload.put("accuracy", accuracy);
            }
            out.put("payload", payload);
        } catch (Exception ignored) {}
        return out;
    }
}
