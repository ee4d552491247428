package io.lorrerel.common;

/**
 * One chat line, mapped to and from JSON by Gson: the channel it goes to, its text, and the
 * member id of its sender, which the chat server fills in.
 */
public class LorreRelChatMessage {
    private String channel;
    private String message;
    private String sender;

    public LorreRelChatMessage(String channel, String message) {
        this.channel = channel;
        this.message = message;
    }

    public String getChannel() {
        return channel;
    }

    public String getMessage() {
        return message;
    }

    public String getSender() {
        return sender;
    }
}
