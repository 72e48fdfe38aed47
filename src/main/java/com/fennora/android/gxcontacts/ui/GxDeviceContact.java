/*
 * Holds one device contact ready for display. The constructor trims every text field and turns
 * blank text into null. It then derives the subtitle, a lowercase search string and up to two
 * initials from the result. displayName is never null: it falls back to the phone number, then to
 * a fixed placeholder label.
 */
package com.fennora.android.gxcontacts.ui;

import android.net.Uri;
import android.text.TextUtils;

import java.util.Locale;

final class GxDeviceContact {
    final long contactId;
    final String lookupKey;
    final String displayName;
    final String phoneNumber;
    final String normalizedNumber;
    final Uri contactUri;
    final boolean starred;

    GxDeviceContact(long contactId, String lookupKey, String displayName, String phoneNumber,
            String normalizedNumber, Uri contactUri, boolean starred) {
        this.contactId = contactId;
        this.lookupKey = trimToNull(lookupKey);
        String normalizedName = trimToNull(displayName);
        String normalizedPhone = trimToNull(phoneNumber);
        // Because of this chain and the trimming, displayName is always non-blank, so the methods
        // below use it without null checks.
        this.displayName = normalizedName != null
                ? normalizedName
                : (normalizedPhone != null ? normalizedPhone : "Без имени");
        this.phoneNumber = normalizedPhone;
        this.normalizedNumber = trimToNull(normalizedNumber);
        this.contactUri = contactUri;
        this.starred = starred;
    }

    String subtitle() {
        return phoneNumber != null ? phoneNumber : "из записной книги";
    }

    String searchableText() {
        StringBuilder builder = new StringBuilder(displayName);
        if (phoneNumber != null) {
            builder.append(' ').append(phoneNumber);
        }
        if (normalizedNumber != null) {
            builder.append(' ').append(normalizedNumber);
        }
        // Lowercased with the default locale, so callers can match it against a query lowercased
        // the same way.
        return builder.toString().toLowerCase(Locale.getDefault());
    }

    String initials() {
        String source = displayName.trim();
        if (source.length() == 0 && phoneNumber != null) {
            source = phoneNumber.trim();
        }
        if (source.length() == 0) {
            return "?";
        }

        // Example: "anna  maria lee" splits on whitespace runs; A and M are taken and the loop
        // stops at two, giving "AM". For "+7 900" the first word starts with a symbol and is
        // skipped, giving "9".
        String[] parts = source.split("\\s+");
        StringBuilder initials = new StringBuilder();
        for (String part : parts) {
            if (part.length() == 0) {
                continue;
            }
            int codePoint = part.codePointAt(0);
            if (Character.isLetterOrDigit(codePoint)) {
                initials.appendCodePoint(Character.toUpperCase(codePoint));
            }
            // This counts chars, not code points, so a single supplementary-plane initial already
            // fills the limit.
            if (initials.length() >= 2) {
                break;
            }
        }
        // If no word starts with a letter or digit, as in "--", the first code point of the whole
        // source is used, so the result is never empty.
        if (initials.length() == 0) {
            initials.appendCodePoint(Character.toUpperCase(source.codePointAt(0)));
        }
        return initials.toString();
    }

    /**
     * Returns null for null, empty or whitespace-only input, otherwise the trimmed text; the
     * repository uses it on every value read from the cursor.
     */
    static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return TextUtils.isEmpty(trimmed) ? null : trimmed;
    }
}
