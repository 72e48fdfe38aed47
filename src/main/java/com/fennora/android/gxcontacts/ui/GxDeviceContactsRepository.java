/*
 * Reads phone rows from the system contacts provider and builds one GxDeviceContact per contact
 * key. The result is sorted with starred entries first, then by display name under the default
 * locale's collation. Rows go into a LinkedHashMap in query order, so the first row seen for a key
 * is the one kept. A null cursor yields an empty list, and the cursor is closed even if reading
 * throws.
 */
package com.fennora.android.gxcontacts.ui;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class GxDeviceContactsRepository {
    private GxDeviceContactsRepository() {
    }

    /**
     * The provider query is blocking and runs on the calling thread; without contacts read
     * permission the provider throws a SecurityException.
     */
    static List<GxDeviceContact> load(Context context) {
        ContentResolver resolver = context.getContentResolver();
        String[] projection = new String[]{
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER,
                ContactsContract.CommonDataKinds.Phone.STARRED
        };
        // Insertion order keeps the first row per key, which is also the first in the provider's
        // name order.
        Map<String, GxDeviceContact> contactsByKey = new LinkedHashMap<>();
        Cursor cursor = resolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                projection,
                null,
                null,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC"
        );
        // The resolver can return null instead of a cursor; that is reported as no contacts.
        if (cursor == null) {
            return Collections.emptyList();
        }
        try {
            // getColumnIndex returns -1 for an absent column; readString and readLong turn that
            // into null or the given default.
            int contactIdIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
            int lookupIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY);
            int displayNameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
            int fallbackNameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
            int numberIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            int normalizedIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER);
            int starredIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.STARRED);

            while (cursor.moveToNext()) {
                // -1 marks a missing id; contactKey and contactUri only use ids that are zero or
                // greater.
                long contactId = readLong(cursor, contactIdIndex, -1L);
                String lookupKey = readString(cursor, lookupIndex);
                String phoneNumber = GxDeviceContact.trimToNull(readString(cursor, numberIndex));
                String normalizedNumber = GxDeviceContact.trimToNull(readString(cursor, normalizedIndex));
                String displayName = firstNonEmpty(readString(cursor, displayNameIndex),
                        readString(cursor, fallbackNameIndex), phoneNumber);
                // The name already falls back to the number, so a row is dropped only when both
                // are blank.
                if (displayName == null && phoneNumber == null) {
                    continue;
                }
                // Any positive STARRED value counts as starred; a missing or null column counts as
                // not starred.
                boolean starred = readLong(cursor, starredIndex, 0L) > 0L;
                // Several phone rows of one contact collapse onto the same key; the first row wins.
                String key = contactKey(contactId, lookupKey, normalizedNumber, phoneNumber, displayName);
                if (contactsByKey.containsKey(key)) {
                    continue;
                }
                Uri contactUri = contactUri(contactId, lookupKey);
                contactsByKey.put(key, new GxDeviceContact(contactId, lookupKey, displayName, phoneNumber,
                        normalizedNumber, contactUri, starred));
            }
        } finally {
            cursor.close();
        }
        // Sorting again is needed even though the query was ordered by name: starred contacts must
        // come before all others. For example, a starred "Zoe" precedes an unstarred "Anna".
        List<GxDeviceContact> contacts = new ArrayList<>(contactsByKey.values());
        final Collator collator = Collator.getInstance(Locale.getDefault());
        Collections.sort(contacts, new Comparator<GxDeviceContact>() {
            @Override
            public int compare(GxDeviceContact left, GxDeviceContact right) {
                if (left.starred != right.starred) {
                    return left.starred ? -1 : 1;
                }
                return collator.compare(left.displayName, right.displayName);
            }
        });
        return contacts;
    }

    /**
     * Picks the most specific identity available, in this order: lookup key, non-negative id,
     * normalized number, raw number, then name. The prefixes keep sources apart, so id 5 ("id:5")
     * never collides with a number "5" ("phone:5").
     */
    private static String contactKey(long contactId, String lookupKey, String normalizedNumber,
            String phoneNumber, String displayName) {
        String lookup = GxDeviceContact.trimToNull(lookupKey);
        if (lookup != null) {
            return "lookup:" + lookup;
        }
        if (contactId >= 0L) {
            return "id:" + contactId;
        }
        String number = GxDeviceContact.trimToNull(normalizedNumber);
        if (number != null) {
            return "phone:" + number;
        }
        String phone = GxDeviceContact.trimToNull(phoneNumber);
        if (phone != null) {
            return "phone:" + phone;
        }
        String name = GxDeviceContact.trimToNull(displayName);
        return name != null ? "name:" + name : "unknown";
    }

    /**
     * With both a valid id and a lookup key this builds a lookup URI; with only an id, a plain
     * contact URI. Otherwise it returns null, which the contact stores as is.
     */
    private static Uri contactUri(long contactId, String lookupKey) {
        String lookup = GxDeviceContact.trimToNull(lookupKey);
        if (contactId >= 0L && lookup != null) {
            return ContactsContract.Contacts.getLookupUri(contactId, lookup);
        }
        if (contactId >= 0L) {
            return ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        }
        return null;
    }

    /**
     * Each candidate is trimmed first; the first non-blank one wins, and null is returned if all
     * are blank.
     */
    private static String firstNonEmpty(String first, String second, String third) {
        String normalizedFirst = GxDeviceContact.trimToNull(first);
        if (normalizedFirst != null) {
            return normalizedFirst;
        }
        String normalizedSecond = GxDeviceContact.trimToNull(second);
        if (normalizedSecond != null) {
            return normalizedSecond;
        }
        return GxDeviceContact.trimToNull(third);
    }

    /**
     * A negative index means the column is absent; a SQL NULL also comes back as null.
     */
    private static String readString(Cursor cursor, int index) {
        if (index < 0 || cursor.isNull(index)) {
            return null;
        }
        return cursor.getString(index);
    }

    private static long readLong(Cursor cursor, int index, long defaultValue) {
        if (index < 0 || cursor.isNull(index)) {
            return defaultValue;
        }
        return cursor.getLong(index);
    }
}
