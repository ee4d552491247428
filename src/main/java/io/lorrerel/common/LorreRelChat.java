/*
 * Provides a process-wide Socket.IO chat client reached through getInstance(). setup() must run
 * first. It disconnects any earlier socket, opens a new connection on port 4001 of the given base
 * URL using the current LorreRel token, and routes incoming "message" events to the registered
 * LorreRelChatListener. send, join and leave each require network connectivity and an already
 * connected socket, and return false otherwise. start and stop reconnect or disconnect the same
 * socket without rebuilding it.
 */
package io.lorrerel.common;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.gson.Gson;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LorreRelChat {
    /**
     * Eagerly created single instance returned by getInstance.
     */
    private static final LorreRelChat ourInstance = new LorreRelChat();

    /**
     * Event names the server receives for joining and leaving a channel.
     */
    private final String EVENT_JOIN = "subscribe";
    private final String EVENT_LEAVE = "unsubscribe";

    private LorreRelChatListener listener;
    private Socket socket;
    private Gson gson;

    /**
     * Full server address with port; empty until setup succeeds.
     */
    private String BASE_URL = "";

    public static LorreRelChat getInstance() {
        return ourInstance;
    }

    public LorreRelChat() {
        this.gson = new Gson();
    }

    void setup(String baseUrl) {
        // An empty base URL is rejected before anything changes, so any existing socket stays as
        // it was.
        if (TextUtils.isEmpty(baseUrl)) {
            LorreRelLog.e("LorreRelChat initialize fail! baseurl is empty");
            return;
        }

        BASE_URL = baseUrl + ":4001";
        LorreRelLog.d("LorreRelChat init - " + BASE_URL);
        try {
            // Any earlier socket, connected or still connecting, is disconnected before a new one
            // replaces it on re-setup.
            doDisconnect();

            IO.Options option = new IO.Options();
            // forceNew gives this socket its own connection instead of reusing a cached one for
            // the same address.
            option.forceNew = true;
            // The token is read once here, so a new token takes effect only after setup runs
            // again.
            option.query = "auth_token=" + LorreRel.getInstance().getToken();

            socket = IO.socket(BASE_URL, option);

            socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... objects) {
                    LorreRelLog.d("socket connected");
                }
            }).on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... objects) {
                    LorreRelLog.d("socket disconnected");
                }
            }).on(Socket.EVENT_ERROR, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    // The try covers an error event fired with no arguments.
                    try {
                        if (args[0] != null) {
                            LorreRelLog.d("socket error - " + args[0]);
                        }
                    } catch (Exception e) {

                    }
                }
            }).on("message", new Emitter.Listener() {
                @Override
                public void call(Object... objects) {
                    try {
                        if (objects[0] != null) {

                            // The payload must be a JSONObject; any other type fails the cast and
                            // is logged below.
                            JSONObject jobj = ((JSONObject) objects[0]);
                            LorreRelLog.d("message - " + jobj.toString());

                            // Messages that arrive before setListener is called are logged and
                            // dropped.
                            if (listener != null) {
                                // Only the payload's "message" field is mapped to
                                // LorreRelChatMessage. A failed conversion is logged and the
                                // message dropped.
                                listener.onMessage(gson.fromJson(jobj.opt("message").toString(), LorreRelChatMessage.class));
                            }
                        }
                    } catch (Exception e) {
                        LorreRelLog.e("receive message convert failed", e);
                    }
                }
            });

            // Connect runs last so every handler is in place before the first event arrives.
            doConnect();
        } catch (Exception e) {
            LorreRelLog.e("socket init failed", e);
        }
    }

    public void setListener(@NonNull LorreRelChatListener listener) {
        LorreRelLog.d("setListener");
        // Replaces any earlier listener, so only one receives messages at a time.
        this.listener = LorreRelUtils.checkNotNull(listener);
    }

    private void doConnect() {
        LorreRelLog.d("doConnect");
        // Connect is skipped when the socket is already connected. Before setup the socket is null
        // and nothing happens.
        if (socket != null && !socket.connected()) {
            socket.connect();
        }
    }

    private void doDisconnect() {
        LorreRelLog.d("doDisconnect");
        if (socket != null) {
            socket.disconnect();
        }
    }

    public void start() {
        doConnect();
    }

    /**
     * Disconnects but keeps the socket, so start can reconnect it.
     */
    public void stop() {
        doDisconnect();
    }

    public boolean send(@NonNull LorreRelChatMessage message) {
        LorreRelLog.d("send");

        // The checks run in order (connectivity, null message, connected socket), and the first
        // one that fails returns false.
        if(!LorreRelUtils.isConnectivity(LorreRel.getInstance().getApplicationContext())) {
            LorreRelLog.w("Your network connection is poor");
            return false;
        }

        if (message == null) {
            LorreRelLog.d("message is null");
            return false;
        }
        if (socket != null && socket.connected()) {
            try {
                // Outgoing messages use the same "message" event name as incoming ones. Gson
                // serializes them and the result is wrapped as a JSONObject.
                socket.emit("message", new JSONObject(gson.toJson(message)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // True means the emit was issued on a connected socket, not that the server received
            // it.
            return true;
        } else {
            LorreRelLog.w("socket is wrong");
        }
        return false;
    }

    /**
     * 채팅방 입장
     * @param channel 채널값
     * @return 입장여부 (입장실패시 false)
     *
     * 4 ~ 256 글자
     * 영문/숫자/_/-
     */
    public boolean join(@NonNull String channel) {
        LorreRelLog.d("join");

        if(!LorreRelUtils.isConnectivity(LorreRel.getInstance().getApplicationContext())) {
            LorreRelLog.w("Your network connection is poor");
            return false;
        }

        if(TextUtils.isEmpty(channel)) {
            LorreRelLog.d("channel is empty");
            return false;
        }

        // For example, "ab" fails as too short, "room_01" passes, and "room 1" fails on the space.
        String channel_regex = "(^[a-zA-Z0-9-_]{4,256}$)";
        Pattern p = Pattern.compile(channel_regex);
        if (!p.matcher(channel).matches()) {
            LorreRelLog.d("invalid format. " + channel_regex);
            return false;
        }

        if (socket != null && socket.connected()) {
            try {
                JSONObject msg = new JSONObject();
                msg.put("channel", channel);
                // The server receives {"channel": channel} under the join event.
                socket.emit(EVENT_JOIN, msg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return true;
        } else {
            LorreRelLog.w("socket is wrong");
        }
        return false;
    }

    public boolean leave(@NonNull String channel) {
        LorreRelLog.d("leave");

        if(!LorreRelUtils.isConnectivity(LorreRel.getInstance().getApplicationContext())) {
            LorreRelLog.w("Your network connection is poor");
            return false;
        }

        // Only emptiness is checked here; the format that join enforces is not applied.
        if(TextUtils.isEmpty(channel)) {
            LorreRelLog.d("channel is empty");
            return false;
        }

        if (socket != null && socket.connected()) {
            try {
                JSONObject msg = new JSONObject();
                msg.put("channel", channel);
                socket.emit(EVENT_LEAVE, msg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return true;
        } else {
            LorreRelLog.w("socket is wrong");
        }
        return false;
    }

    /**
     * Holds a JSON array of banned words and a converted message text, both empty at first.
     */
    public class BannedWord {
        JSONArray bannedWordList = new JSONArray();
        String convertMessage = "";

        public JSONArray getBannedWordList() {
            return bannedWordList;
        }

        public String getConvertMessage() {
            return convertMessage;
        }

        /**
         * Serializes both fields; by default the result is
         * {"bannedWordList":[],"convertMessage":""}. A JSONException is only printed, and the
         * object built so far is returned.
         */
        public String buildJSONString() {
            JSONObject jo = new JSONObject();
            try {
                jo.put("bannedWordList", bannedWordList);
                jo.put("convertMessage", convertMessage);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jo.toString();
        }
    }
}
