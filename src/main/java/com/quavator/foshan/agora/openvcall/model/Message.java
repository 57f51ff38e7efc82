/*
 * Immutable message with a type, sender and content; the two-argument constructor sets the type to
 * 1.
 */
package com.quavator.foshan.agora.openvcall.model;

public class Message {
    private final int type;
    private final User sender;
    private final String content;

    public Message(int type, User sender, String content) {
        this.type = type;
        this.sender = sender;
        this.content = content;
    }

    public Message(User sender, String content) {
        this(1, sender, content);
    }

    public int getType() {
        return type;
    }

    public User getSender() {
        return sender;
    }

    public String getContent() {
        return content;
    }
}
