/*
 * Checks that the Contacts destination reads the device's phone contacts, orders them, merges
 * duplicate rows and filters them, and that it asks for access when the permission is denied.
 * PhoneRows stands in for the system contacts provider: it returns every row in the static ROWS
 * list whatever the query asks. So the ordering, merging and filtering seen on screen must all
 * happen in the app. openContacts builds MainActivity and switches to Contacts after the
 * permission and the provider are set up.
 */
package com.fennora.gxchatmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The Contacts destination lists the device's phone contacts, filters them, and asks for access. */
@RunWith(RobolectricTestRunner.class)
public class ContactsDestinationTest {

    /** The device's contacts provider: phone rows as the system gives them. */
    public static class PhoneRows extends ContentProvider {
        /**
         * Static, so it is shared by every test in the class; a test clears it before filling it.
         */
        static final List<Object[]> ROWS = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The column order must match the order of values in each row added to ROWS: contact
            // id, lookup key, name, number, normalized number, starred.
            String[] all = {ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER,
                    ContactsContract.CommonDataKinds.Phone.STARRED};
            // Projection, selection and sort are ignored, so all rows come back unfiltered and in
            // insertion order.
            MatrixCursor cursor = new MatrixCursor(all);
            for (Object[] row : ROWS) {
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * The destination's content frame is returned, so the checks only see the Contacts views.
     */
    private View openContacts() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.selectDestination(MainActivity.NAV_CONTACTS);
        return activity.findViewById(MainActivity.CONTENT_FRAME_ID);
    }

    @Test
    public void listsStarredFirstAndFiltersBySearch() {
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.READ_CONTACTS);
        PhoneRows.ROWS.clear();
        // Борис is starred and has two numbers under one contact id; Анна and Вера are not
        // starred.
        PhoneRows.ROWS.add(new Object[]{1L, "k1", "Анна", "+7 900 111-11-11", "+79001111111", 0});
        PhoneRows.ROWS.add(new Object[]{2L, "k2", "Борис", "+7 900 222-22-22", "+79002222222", 1});
        PhoneRows.ROWS.add(new Object[]{2L, "k2", "Борис", "+7 900 333-33-33", "+79003333333", 1});
        PhoneRows.ROWS.add(new Object[]{3L, "k3", "Вера", "+7 900 444-44-44", "+79004444444", 0});
        Robolectric.setupContentProvider(PhoneRows.class, ContactsContract.AUTHORITY);

        View screen = openContacts();
        Ui.waitUntil("contacts", () -> Ui.shows(screen, "Вера"));
        List<String> texts = Ui.texts(screen);
        // The starred contact comes first, and then Анна comes before Вера.
        assertTrue(texts.indexOf("Борис") < texts.indexOf("Анна"));
        assertTrue(texts.indexOf("Анна") < texts.indexOf("Вера"));
        assertTrue(texts.contains("+7 900 111-11-11"));
        // The two rows for contact 2 become a single entry.
        assertEquals("one row per contact", 1, texts.stream().filter("Борис"::equals).count());

        EditText search = Ui.all(screen, EditText.class).get(0);
        // The lowercase query still finds "Вера", so matching ignores case.
        search.setText("вер");
        Ui.waitUntil("filter", () -> !Ui.shows(screen, "Анна"));
        assertTrue(Ui.shows(screen, "Вера"));
        assertFalse(Ui.shows(screen, "Борис"));

        search.setText("нет такого");
        // A query that matches nothing shows the empty-result text.
        Ui.waitUntil("empty filter", () -> Ui.shows(screen, "Ничего не найдено"));
    }

    @Test
    public void deniedPermissionShowsItsMessage() {
        // Without READ_CONTACTS, the screen shows the access message and a button to grant access.
        shadowOf(RuntimeEnvironment.getApplication())
                .denyPermissions(Manifest.permission.READ_CONTACTS);
        View screen = openContacts();
        Ui.waitUntil("permission message", () -> Ui.shows(screen, "Нужен доступ к контактам"));
        assertTrue(Ui.shows(screen, "Разрешить доступ"));
    }
}
