/*
 * Keeps one local server in a static field for all subclasses in the JVM and, on every class,
 * points the host property back at it.
 */
package com.welrovan.smart.android.beta;

import localserver.LocalServer;
import org.junit.BeforeClass;

/** Starts the local server once per test JVM and points the app's host setting at it, before Robolectric creates the app. */
public abstract class ServerTestBase {
    protected static LocalServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null) {
            server = LocalServer.start(0);
        }
        System.setProperty("launcher.server", server.baseUrl());
    }
}
