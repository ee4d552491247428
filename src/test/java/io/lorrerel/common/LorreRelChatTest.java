/*
 * Follows LorreRelChat from sign-in through join, send, receive, leave, stop and start, with a
 * second member on a plain socket.io client as the other end. After login the chat is polled until
 * join succeeds. The second member is created and signed in through LorreRelGraphQLRequest, then
 * listens in room_01 and room_02 through member(). Lines sent by either side are matched on
 * channel, text and sender. The stop/start step shows join failing while disconnected and working
 * again afterwards.
 */
package io.lorrerel.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welrarel.hw.MainActivity;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import stubs.GameServer;
import stubs.Settle;
import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class LorreRelChatTest {

    @Test
    public void chatAfterSignInJoinsSendsLeavesStopsAndStarts() throws Exception {
        StubServers.start();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        c.get().SDKServiceLogin_Platform(0);
        assertTrue(Settle.until(() -> ShadowLog.getLogsForTag("Unity").stream()
                .anyMatch(l -> l.msg.startsWith("SDKService.OnLoginCallback")), 20000));
        String me = LorreRel.getInstance().getMemberId();
        LorreRelChat chat = LorreRelChat.getInstance();
        List<LorreRelChatMessage> mine = new CopyOnWriteArrayList<>();
        // Every message the chat delivers is collected in mine.
        chat.setListener(mine::add);

        // The chat connects with the member's token; channel names follow the rule.
        assertTrue(Settle.until(() -> chat.join("room_01"), 10000));
        assertFalse(chat.join("abc"));
        assertFalse(chat.join("room 1"));

        // A second member listens in room_01 and in room_02.
        String token = secondMemberToken();
        List<JSONObject> same = new CopyOnWriteArrayList<>();
        List<JSONObject> other = new CopyOnWriteArrayList<>();
        Socket b = member(token, "room_01", same);
        // Two sockets for one member: b shares room_01 with the app, while o sits in room_02 and
        // must hear nothing.
        Socket o = member(token, "room_02", other);

        assertTrue(chat.send(new LorreRelChatMessage("room_01", "hello")));
        assertTrue(Settle.until(() -> !same.isEmpty(), 10000));
        JSONObject line = same.get(0).getJSONObject("message");
        // Each line arrives wrapped under message, with the sender set to this device's member id.
        assertEquals("room_01|hello|" + me, line.getString("channel") + "|" + line.getString("message") + "|" + line.getString("sender"));

        b.emit("message", new JSONObject().put("channel", "room_01").put("message", "hi"));
        assertTrue(Settle.until(() -> received(mine, "hi"), 10000));
        LorreRelChatMessage hi = mine.stream().filter(m -> "hi".equals(m.getMessage())).findFirst().get();
        // Lines from the other member reach the listener with the sender that the server maps from
        // that member's token.
        assertEquals("room_01|" + GameServer.memberIdOfToken(token), hi.getChannel() + "|" + hi.getSender());

        // After leave, lines of the channel no longer arrive (the app's "bye" follows its leave).
        assertTrue(chat.leave("room_01"));
        chat.send(new LorreRelChatMessage("room_01", "bye"));
        // Waiting until b has both bye and gone shows the server handled them before the test
        // checks that mine got neither. The 300 ms idle gives any late delivery a chance to show.
        assertTrue(Settle.until(() -> same.stream().anyMatch(j -> j.toString().contains("bye")), 10000));
        b.emit("message", new JSONObject().put("channel", "room_01").put("message", "gone"));
        assertTrue(Settle.until(() -> same.stream().anyMatch(j -> j.toString().contains("gone")), 10000));
        Settle.idleFor(300);
        assertFalse(received(mine, "bye") || received(mine, "gone"));
        // room_02 never saw a line, so lines are routed by channel.
        assertTrue(other.isEmpty());

        // stop disconnects; start connects again, and a new join gets the channel's lines.
        chat.stop();
        // After stop, join fails; it is polled because the disconnect may complete later.
        assertTrue(Settle.until(() -> !chat.join("room_01"), 10000));
        chat.start();
        assertTrue(Settle.until(() -> chat.join("room_01"), 10000));
        chat.send(new LorreRelChatMessage("room_01", "back"));
        // The app's own line comes back to its listener once it has joined again.
        assertTrue(Settle.until(() -> received(mine, "back"), 10000));

        b.disconnect();
        o.disconnect();
        chat.stop();
        c.pause().stop().destroy();
    }

    private static boolean received(List<LorreRelChatMessage> lines, String text) {
        return lines.stream().anyMatch(m -> text.equals(m.getMessage()));
    }

    /** Creates and signs in another member on the game server; answers its token. */
    private static String secondMemberToken() {
        LorreRelGraphQLRequest server = new LorreRelGraphQLRequest("http://localhost");
        String project = GameServer.settings().optString("project_id");
        AtomicReference<String> token = new AtomicReference<>();
        // Calls createMember, then signIn inside its callback. Failures are ignored, so they show
        // up as a timeout in the wait below.
        server.createMember(project, "google", new LorreRelNetworkListener<CreateMemberMutation.Data>() {
            @Override
            public void onSuccess(CreateMemberMutation.Data data) {
                // signIn takes the id that LorreRelUtils.getGraphQLId gives from the created
                // member.
                String id = LorreRelUtils.getGraphQLId(data.createMember().member().id());
                server.signIn(project, id, "google", new LorreRelNetworkListener<SignInMutation.Data>() {
                    @Override
                    public void onSuccess(SignInMutation.Data signed) {
                        token.set(signed.signIn().token());
                    }

                    @Override
                    public void onFailure(LorreRelError error) {
                    }
                });
            }

            @Override
            public void onFailure(LorreRelError error) {
            }
        });
        assertTrue(Settle.until(() -> token.get() != null, 10000));
        return token.get();
    }

    /** A plain socket.io client of that member, joined to the channel, collecting what arrives. */
    private static Socket member(String token, String channel, List<JSONObject> got) throws Exception {
        IO.Options option = new IO.Options();
        // forceNew gives each socket its own connection, so b and o do not share one manager and
        // each subscribes separately.
        option.forceNew = true;
        // The member's token goes into the connection query as auth_token.
        option.query = "auth_token=" + token;
        Socket s = IO.socket("http://localhost:4001", option);
        AtomicBoolean joined = new AtomicBoolean();
        // Handlers are attached before connect so that no early message or connect event is
        // missed.
        s.on("message", args -> got.add((JSONObject) args[0]));
        s.on(Socket.EVENT_CONNECT, args -> {
            try {
                // Subscribes once connected. The acknowledgement sets joined, and member returns
                // only after it, so the channel is live when the test sends.
                s.emit("subscribe", new Object[] {new JSONObject().put("channel", channel)}, ack -> joined.set(true));
            } catch (Exception e) {
                // JSONObject.put throws a checked exception, which a listener lambda cannot throw.
                throw new IllegalStateException(e);
            }
        });
        s.connect();
        assertTrue(Settle.until(joined::get, 10000));
        return s;
    }
}
