package im.crisp.client.internal.network.events.inbound;

import androidx.annotation.NonNull;

import java.io.Serializable;

/**
 * Sent by the chat service once a session is joined
 */
public final class SessionJoinedEvent implements Serializable {

    /**
     * ChatManager passes this id back on join to resume the session, and with every push token it
     * sends.
     */
    private final String sessionId;
    private final SessionState sessionState;

    public SessionJoinedEvent(@NonNull String sessionId, @NonNull SessionState sessionState) {
        this.sessionId = sessionId;
        this.sessionState = sessionState;
    }

    @NonNull
    public String getSessionId() {
        return sessionId;
    }

    @NonNull
    public SessionState getSessionState() {
        return sessionState;
    }

    /**
     * The state of the joined session, as far as the chat window needs it
     */
    public static final class SessionState implements Serializable {

        /**
         * SessionState is Serializable because it is a field of the Serializable event.
         */
        private final boolean hideFeedback;

        public SessionState(boolean hideFeedback) {
            this.hideFeedback = hideFeedback;
        }

        public boolean shouldHideFeedback() {
            return hideFeedback;
        }
    }
}
