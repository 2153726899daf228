package im.crisp.client.internal.data;

/**
 * A change made to a message already sent
 */
public final class MessageUpdate {

    /**
     * An edit of a message's content
     */
    public static final class Edit {
    }
}
