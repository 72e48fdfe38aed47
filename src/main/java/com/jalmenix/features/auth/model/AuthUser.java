/*
 * Builds an immutable user record from a JSON object and derives display strings from it. fromJson
 * reads each field leniently: through firstNonEmpty, a missing value, blank text or the text
 * "null" counts as absent, and the name and image URL fall back along ordered lists of candidates.
 * The display helpers reuse the same check to pick the first usable contact field, and return an
 * empty string or "U" instead of null.
 */
package com.jalmenix.features.auth.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * Parsed user object.
 */
public final class AuthUser {
    /**
     * Is 0 when the JSON has no usable id.
     */
    private final int id;
    /**
     * Never null, because fromJson always supplies a fallback.
     */
    @NonNull private final String name;
    @Nullable private final String firstName;
    @Nullable private final String email;
    @Nullable private final String phone;
    @Nullable private final String imageUrl;
    @Nullable private final String startPage;
    @Nullable private final String roleName;

    private AuthUser(int id,
                     @NonNull String name,
                     @Nullable String firstName,
                     @Nullable String email,
                     @Nullable String phone,
                     @Nullable String imageUrl,
                     @Nullable String startPage,
                     @Nullable String roleName) {
        this.id = id;
        this.name = name;
        this.firstName = firstName;
        this.email = email;
        this.phone = phone;
        this.imageUrl = imageUrl;
        this.startPage = startPage;
        this.roleName = roleName;
    }

    /**
     * Returns null only for a null input; any other object, even an empty one, yields a user.
     */
    @Nullable
    public static AuthUser fromJson(@Nullable JSONObject obj) {
        if (obj == null) return null;

        int id = obj.optInt("id", 0);

        JSONObject role = obj.optJSONObject("role");
        JSONObject image = obj.optJSONObject("image");

        // Image sizes are tried in the order compact, small, medium, then the top-level photo; an
        // empty compact and a small of "a.png" give "a.png".
        String imageUrl = firstNonEmpty(
                image != null ? image.optString("compact", null) : null,
                image != null ? image.optString("small", null) : null,
                image != null ? image.optString("medium", null) : null,
                obj.optString("photo", null)
        );

        // The name falls back to email, then phone, then a fixed placeholder, so an object holding
        // only email "x@y" gets the name "x@y".
        return new AuthUser(
                id,
                firstNonEmpty(
                        obj.optString("name", null),
                        obj.optString("email", null),
                        obj.optString("phone", null),
                        "Пользователь"
                ),
                firstNonEmpty(obj.optString("first_name", null), null),
                firstNonEmpty(obj.optString("email", null), null),
                firstNonEmpty(obj.optString("phone", null), null),
                imageUrl,
                firstNonEmpty(obj.optString("start_page", null), null),
                role != null ? firstNonEmpty(role.optString("name", null), null) : null
        );
    }

    public int getId() { return id; }

    @NonNull public String getName() { return name; }

    @Nullable public String getFirstName() { return firstName; }

    @Nullable public String getEmail() { return email; }

    @Nullable public String getPhone() { return phone; }

    @Nullable public String getImageUrl() { return imageUrl; }

    @Nullable public String getStartPage() { return startPage; }

    @Nullable public String getRoleName() { return roleName; }

    /**
     * Prefers email, then phone, then role name, and is empty when none of them is set.
     */
    @NonNull
    public String getDisplaySubtitle() {
        String s = firstNonEmpty(email, phone, roleName);
        return s != null ? s : "";
    }

    @NonNull
    public String getPreferredIdentifier() {
        String s = firstNonEmpty(email, phone);
        return s != null ? s : "";
    }

    /**
     * Trims the chosen text and upper-cases its first character, so the name " anna" gives "A".
     */
    @NonNull
    public String getDisplayLetter() {
        String n = firstNonEmpty(name, email, phone, "U");
        if (n == null) return "U";
        n = n.trim();
        if (n.isEmpty()) return "U";
        return String.valueOf(Character.toUpperCase(n.charAt(0)));
    }

    /**
     * Returns the first matching value untrimmed, keeping any surrounding spaces.
     */
    private static String firstNonEmpty(String... values) {
        if (values == null) return null;
        for (String v : values) {
            if (v != null && !v.trim().isEmpty() && !"null".equalsIgnoreCase(v.trim())) {
                return v;
            }
        }
        return null;
    }
}
