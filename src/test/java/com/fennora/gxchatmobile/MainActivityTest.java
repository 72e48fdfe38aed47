/*
 * Boots MainActivity under Robolectric and checks the bottom navigation. There must be five items,
 * their titles must come in menu order, and selecting each one must put a fragment into the
 * content frame. Only when the gx.server system property is set does the test go on: it drives the
 * Servers screen to connect, and with gx.login it also signs in through the Chats screen. Views
 * are read through the Ui helpers, which idle the main looper on every poll, so each wait also
 * lets queued UI work run.
 */
package com.fennora.gxchatmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.Menu;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The app starts with its five destinations. Run alone it is the app's start: see the README. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithTheFiveDestinations() throws Exception {
        // setup() takes the activity through create, start and resume, so the layout and the
        // navigation bar exist before they are read.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        BottomNavigationView navigation = findNavigation(activity);
        Menu menu = navigation.getMenu();
        // Printing every visible text gives a readable trace of the first screen when the test is
        // run by hand.
        System.out.println("MainActivity started: " + Ui.texts(activity.getWindow().getDecorView()));
        assertEquals(5, menu.size());
        // This holds only when no server is saved; under Robolectric the app's stored data starts
        // empty for each test.
        assertEquals("no server saved yet: the app opens on Servers", MainActivity.NAV_SERVERS, navigation.getSelectedItemId());
        // Index i checks both the title and the item selected, so this array must follow the
        // menu's item order exactly.
        String[] titles = {"Чаты", "Контакты", "Профиль", "Серверы", "Настройки"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], String.valueOf(menu.getItem(i).getTitle()));
            // The destination is chosen by calling selectDestination with the item's id rather
            // than by clicking the item; a fragment must then sit in the content frame.
            activity.selectDestination(menu.getItem(i).getItemId());
            assertNotNull(activity.getSupportFragmentManager().findFragmentById(MainActivity.CONTENT_FRAME_ID));
            // Only items 0 and 2 are expected to show the no-server notice; waitUntil polls for up
            // to 20 seconds, so the text may appear after queued work runs.
            if (i == 0 || i == 2) {
                Ui.waitUntil(titles[i] + " without a server", () -> Ui.shows(activity.findViewById(MainActivity.CONTENT_FRAME_ID), "Сервер не выбран"));
            }
        }

        // A run against a stub: -Dgx.server=http://127.0.0.1:PORT (one started by hand) or -Dgx.server=stub
        // (one started here) connects to it under Servers; -Dgx.login and -Dgx.password then sign in.
        String server = System.getProperty("gx.server");
        // Without gx.server the run ends here and passes on the navigation checks alone.
        if (server == null) {
            return;
        }
        // Only the literal value "stub" starts a server in this process; any other value is used
        // as the address of one already running, and stub stays null so finally leaves it alone.
        gxstub.GxStubServer stub = "stub".equals(server) ? gxstub.GxStubServer.start() : null;
        try {
            activity.selectDestination(MainActivity.NAV_SERVERS);
            android.view.View screen = activity.findViewById(MainActivity.CONTENT_FRAME_ID);
            // Field 0 is the first EditText of the Servers screen; the stub's base URL or the
            // given address is typed there before the connect button is pressed.
            Ui.typeAndClick(screen, 0, stub != null ? stub.baseUrl() : server, "Подключить");
            // Connecting counts as finished once no visible text starts with the in-progress
            // prefix, whether it succeeded or failed; the printed texts show which.
            Ui.waitUntil("connect", () -> !Ui.texts(screen).stream().anyMatch(t -> t.startsWith("Подключаемся")));
            System.out.println("Servers: " + Ui.texts(screen));
            String login = System.getProperty("gx.login");
            if (login != null) {
                activity.selectDestination(MainActivity.NAV_CHATS);
                android.view.View gate = activity.findViewById(MainActivity.CONTENT_FRAME_ID);
                Ui.waitUntil("gate", () -> Ui.find(gate, "Войти") != null);
                // The password goes straight into the second EditText, and is empty when
                // gx.password is unset; typeAndClick then fills the first field with the login and
                // presses sign-in, so both fields are filled before the click.
                Ui.all(gate, android.widget.EditText.class).get(1).setText(System.getProperty("gx.password", ""));
                Ui.typeAndClick(gate, 0, login, "Войти");
                // The title shows before the list: wait for the rows (or the list's status) under it.
                Ui.waitUntil("chats", () -> {
                    // The content frame is looked up again on every poll rather than captured
                    // once. More than one text, with the first starting with the chats title,
                    // means rows or a status line are present under the title.
                    java.util.List<String> shown = Ui.texts(activity.findViewById(MainActivity.CONTENT_FRAME_ID));
                    return shown.size() > 1 && shown.get(0).startsWith("Чаты");
                });
                System.out.println("Chats: " + Ui.texts(activity.findViewById(MainActivity.CONTENT_FRAME_ID)));
            }
        } finally {
            // This runs in finally so that a failed wait still stops the in-process stub and frees
            // its port.
            if (stub != null) {
                stub.stop();
            }
        }
    }

    /**
     * Takes the last child of the content root's first child as the navigation bar. This relies on
     * the layout placing the BottomNavigationView last; any other view there makes the cast throw
     * ClassCastException.
     */
    static BottomNavigationView findNavigation(MainActivity activity) {
        android.view.ViewGroup root = (android.view.ViewGroup)
                ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return (BottomNavigationView) root.getChildAt(root.getChildCount() - 1);
    }
}
