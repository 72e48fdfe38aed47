package com.fennora.gxchatmobile;

import android.view.View;

import androidx.fragment.app.Fragment;

import gxstub.GxStubServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Test harness: the app started as a user starts it, connected to the stub under Servers. */
final class App {
    final GxStubServer stub;
    final ActivityController<MainActivity> controller;

    private App(GxStubServer stub, ActivityController<MainActivity> controller) {
        this.stub = stub;
        this.controller = controller;
    }

    /** Starts the stub and the app, and connects the app to the stub through the Servers destination. */
    static App connected() throws Exception {
        GxStubServer stub = GxStubServer.start();
        App app = new App(stub, Robolectric.buildActivity(MainActivity.class).setup());
        View servers = app.open(MainActivity.NAV_SERVERS);
        Ui.typeAndClick(servers, 0, stub.baseUrl(), "Подключить");
        Ui.waitUntil("connected", () -> Ui.shows(servers, "GX Stub — активный"));
        return app;
    }

    /** Connects, then signs in as the given stub account through the sign-in gate. */
    static App signedIn(String login, String password) throws Exception {
        App app = connected();
        View gate = app.open(MainActivity.NAV_CHATS);
        Ui.waitUntil("gate", () -> Ui.shows(gate, "Вход в GX Stub"));
        Ui.all(gate, android.widget.EditText.class).get(1).setText(password);
        Ui.typeAndClick(gate, 0, login, "Войти");
        Ui.waitUntil("signed in", () -> !(app.content() instanceof com.jalmenix.features.auth.ui.AuthGateFragment));
        return app;
    }

    MainActivity activity() {
        return controller.get();
    }

    View open(int destination) {
        activity().selectDestination(destination);
        return activity().findViewById(MainActivity.CONTENT_FRAME_ID);
    }

    Fragment content() {
        return activity().getSupportFragmentManager().findFragmentById(MainActivity.CONTENT_FRAME_ID);
    }

    View screen() {
        return activity().findViewById(MainActivity.CONTENT_FRAME_ID);
    }

    void stop() {
        stub.stop();
    }
}
