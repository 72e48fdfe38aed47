/*
 * Starts a fresh stub before each test and drives MainActivity's Servers destination against it.
 * One test connects and checks that the saved active config survives activity recreation. The
 * other feeds three bad addresses in turn and checks that each is refused with its own message and
 * that nothing is stored. Stored state is read back through GxServerStore on the Robolectric
 * application context.
 */
package com.fennora.gxchatmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.fennora.android.gxserver.GxServerConfig;
import com.fennora.android.gxserver.GxServerStore;

import gxstub.GxStubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.ServerSocket;

/** Connecting to a server by its address under Servers. */
@RunWith(RobolectricTestRunner.class)
public class ServersDestinationTest {
    private GxStubServer stub;

    @Before
    public void startStub() throws Exception {
        stub = GxStubServer.start();
    }

    @After
    public void stopStub() {
        stub.stop();
    }

    private static View openServers(ActivityController<MainActivity> controller) {
        controller.get().selectDestination(MainActivity.NAV_SERVERS);
        return controller.get().findViewById(MainActivity.CONTENT_FRAME_ID);
    }

    @Test
    public void connectsToTheStubAndKeepsItActiveAfterRecreation() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        View screen = openServers(controller);
        Ui.typeAndClick(screen, 0, stub.baseUrl(), "Подключить");
        // waitUntil polls here because the connected state appears only after the round trip to
        // the stub.
        Ui.waitUntil("connected", () -> Ui.shows(screen, "GX Stub — активный"));

        GxServerConfig active = GxServerStore.getActive(RuntimeEnvironment.getApplication());
        // Both URLs derive from the one base URL typed in: the manifest sits at /gx/server and the
        // API at the /api prefix that the stub's manifest names.
        assertEquals(stub.baseUrl() + "/gx/server", active.getManifestUrl());
        assertEquals(stub.baseUrl() + "/api", active.getApiBaseUrl());

        // recreate() destroys and rebuilds the activity, so the screen must be found again, and
        // the checks then see only what was kept.
        controller.recreate();
        View again = openServers(controller);
        assertTrue(Ui.shows(again, "GX Stub — активный"));
        assertTrue(Ui.shows(again, stub.baseUrl()));
    }

    @Test
    public void showsWhyAnAddressIsRefusedAndChangesNothing() throws Exception {
        View screen = openServers(Robolectric.buildActivity(MainActivity.class).setup());
        // A blank address is refused without any wait, so the message is checked at once.
        Ui.typeAndClick(screen, 0, "  ", "Подключить");
        assertTrue(Ui.shows(screen, "Ссылка на сервер обязательна"));

        // With this schema the stub stays reachable but its manifest names a schema the app
        // refuses.
        stub.manifestSchema = "gx.server.v2";
        Ui.typeAndClick(screen, 0, stub.baseUrl(), "Подключить");
        Ui.waitUntil("schema error", () -> Ui.shows(screen, "Неподдерживаемая schema: gx.server.v2"));

        int freePort;
        // Binding port 0 and then closing the socket gives a port that was free a moment ago, so
        // normally nothing answers there.
        try (ServerSocket socket = new ServerSocket(0)) {
            freePort = socket.getLocalPort();
        }
        Ui.typeAndClick(screen, 0, "http://127.0.0.1:" + freePort, "Подключить");
        Ui.waitUntil("unreachable", () -> Ui.texts(screen).stream().anyMatch(t -> t.startsWith("Сервер недоступен")));
        // After all three refusals there is neither an active server nor any saved entry.
        assertNull(GxServerStore.getActive(RuntimeEnvironment.getApplication()));
        assertTrue(GxServerStore.list(RuntimeEnvironment.getApplication()).isEmpty());
    }
}
