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

/** J0: the app starts with its five destinations. Run alone it is the app's start: see the README. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithTheFiveDestinations() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        BottomNavigationView navigation = findNavigation(activity);
        Menu menu = navigation.getMenu();
        assertEquals(5, menu.size());
        String[] titles = {"Чаты", "Контакты", "Профиль", "Серверы", "Настройки"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], String.valueOf(menu.getItem(i).getTitle()));
            activity.selectDestination(menu.getItem(i).getItemId());
            assertNotNull(activity.getSupportFragmentManager().findFragmentById(MainActivity.CONTENT_FRAME_ID));
        }
        System.out.println("MainActivity started: " + Ui.texts(activity.getWindow().getDecorView()));

        // A run against a stub started by hand: -Dgx.server=http://127.0.0.1:PORT connects to it under Servers.
        String server = System.getProperty("gx.server");
        if (server != null) {
            activity.selectDestination(MainActivity.NAV_SERVERS);
            android.view.View screen = activity.findViewById(MainActivity.CONTENT_FRAME_ID);
            Ui.typeAndClick(screen, 0, server, "Подключить");
            Ui.waitUntil("connect", () -> !Ui.texts(screen).stream().anyMatch(t -> t.startsWith("Подключаемся")));
            System.out.println("Servers: " + Ui.texts(screen));
        }
    }

    static BottomNavigationView findNavigation(MainActivity activity) {
        android.view.ViewGroup root = (android.view.ViewGroup)
                ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return (BottomNavigationView) root.getChildAt(root.getChildCount() - 1);
    }
}
