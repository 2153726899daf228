/*
 * Holds the id of a message's author. Nothing checks the id, so it may be null. It is serializable
 * so it can travel inside ChatMessage.
 */
package im.crisp.client.internal.data;

import java.io.Serializable;

/**
 * The author of a {@link ChatMessage}
 */
public final class MessageUser implements Serializable {

    private final String userId;

    public MessageUser(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
