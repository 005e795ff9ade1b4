package com.garnotra.testing;

import com.garnotra.stubs.StubServer;

import org.json.JSONObject;

import java.io.File;

/**
 * The local replacement server (stubs/), started once per class loader: under Robolectric, once per
 * sandbox. Tests read back what the app sent through {@link #state()}, holding the server's lock,
 * e.g. {@code synchronized (Stubs.start()) { ... Stubs.state().getJSONObject("twitter") ... }}.
 */
public final class Stubs {

    private static StubServer sServer;

    private Stubs() {}

    /** Starts the server unless it already runs, and returns it. */
    public static synchronized StubServer start() {
        if (sServer == null) {
            try {
                StubServer server = new StubServer(new File("stubs"));
                server.start();
                sServer = server;
            } catch (Exception e) {
                throw new IllegalStateException("Could not start the stub server", e);
            }
        }
        return sServer;
    }

    /** The server's live state (see stubs/seed.json for its shape). */
    public static JSONObject state() {
        return start().state;
    }

    /** The server's record of the seeded user alice@example.com. */
    public static JSONObject alice() throws Exception {
        return state().getJSONObject("api").getJSONObject("users").getJSONObject("alice@example.com");
    }
}
