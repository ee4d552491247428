/*
 * Starts the stand-ins for the servers that the app's settings point at: the game's server
 * (http://localhost, port 80), its chat server (port 4001) and the hot update server (port 8090).
 * Used by the start's driver and by the tests; no part of the app.
 */
package stubs;

public final class StubServers {
    private StubServers() {
    }

    public static synchronized void start() {
        GameServer.start();
        ChatServer.start();
        UpdateServer.start();
    }
}
