/*
 * Stand-in for the game's chat server (socket.io on the SDK domain's port 4001, localhost here),
 * which io.lorrerel.common.LorreRelChat talks to. It speaks the protocol of the app's
 * socket.io-client 1.0.x (Engine.IO 3) through netty-socketio. A connection must carry
 * "auth_token=<token>" that the game server stand-in issued; "subscribe" / "unsubscribe" with
 * {"channel": name} join and leave a channel; each "message" {"channel", "message"} goes to the
 * members of its channel as {"message": {"channel", "message", "sender": member id}}.
 */
package stubs;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;

import java.util.HashMap;
import java.util.Map;

public final class ChatServer {
    public static final int PORT = 4001;

    private static SocketIOServer server;

    private ChatServer() {
    }

    public static synchronized void start() {
        if (server != null) {
            return;
        }
        Configuration config = new Configuration();
        config.setHostname("localhost");
        config.setPort(PORT);
        // a restart binds the port again while connections of the last run are still closing
        config.getSocketConfig().setReuseAddress(true);
        config.setAuthorizationListener(data -> GameServer.isValidToken(data.getSingleUrlParam("auth_token")));
        SocketIOServer s = new SocketIOServer(config);
        s.addEventListener("subscribe", Map.class, (client, data, ack) -> {
            Object channel = data.get("channel");
            if (channel != null && !channel.toString().isEmpty()) {
                client.joinRoom(channel.toString());
            }
        });
        s.addEventListener("unsubscribe", Map.class, (client, data, ack) -> {
            Object channel = data.get("channel");
            if (channel != null) {
                client.leaveRoom(channel.toString());
            }
        });
        s.addEventListener("message", Map.class, (client, data, ack) -> {
            Object channel = data.get("channel");
            if (channel == null || channel.toString().isEmpty()) {
                return;
            }
            Map<String, Object> line = new HashMap<>();
            line.put("channel", channel.toString());
            line.put("message", data.get("message"));
            line.put("sender", GameServer.memberIdOfToken(token(client)));
            Map<String, Object> payload = new HashMap<>();
            payload.put("message", line);
            s.getRoomOperations(channel.toString()).sendEvent("message", payload);
        });
        try {
            s.start();
        } catch (Exception e) { // netty rethrows a failed bind (a checked exception) unchecked
            s.stop();
            throw e;
        }
        server = s;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    private static String token(SocketIOClient client) {
        return client.getHandshakeData().getSingleUrlParam("auth_token");
    }
}
