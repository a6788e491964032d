package io.meldatix.dieselmobile.host;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import java.io.IOException;

import io.meldatix.dieselmobile.server.ForumServer;

/** Base of the tests that run the app against the stand-in forum server, started fresh for each test class. */
public abstract class ServerTest extends AppTest {
    protected static ForumServer server;

    @BeforeClass
    public static void startServer() throws IOException {
        server = new ForumServer(0).start();
        System.setProperty("diesel.server", server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    protected static boolean logged(String start) {
        for (String line : server.log()) if (line.startsWith(start)) return true;
        return false;
    }

    protected static int count(String start) {
        int n = 0;
        for (String line : server.log()) if (line.startsWith(start)) n++;
        return n;
    }
}
