/*
 * Holds one chat message. Its id, time, author, content, origin and delivery flag are fixed when
 * it is built. The read, latest-read, grouping, sending and failed flags are plain mutable
 * booleans that callers set. Nothing here orders messages or works out the grouping flags; the
 * getters only report what was last set. Every field type is serializable, so a whole message can
 * be written out with Java serialization.
 */
package im.crisp.client.internal.data;

import androidx.annotation.NonNull;

import im.crisp.client.internal.content.Content;
import im.crisp.client.internal.content.FileContent;

import java.io.Serializable;
import java.util.Date;

/**
 * One message of the chat, as the cache stores it
 */
public final class ChatMessage implements Serializable {

    private final long messageId;
    private final Date timestamp;
    private final MessageUser user;
    private final Content content;
    private final Origin origin;
    private final boolean delivered;
    /**
     * Starts false, so every new message reports itself unread until setRead(true) is called.
     */
    private boolean read = false;
    /**
     * Defaults to false like firstInGroup, and changes only through its setter.
     */
    private boolean latestRead = false;
    private boolean firstInGroup = false;
    // A new message ends its group until a later message of the same user follows it
    private boolean lastInGroup = true;
    private boolean sending = false;
    private boolean failed = false;

    public ChatMessage(
            long messageId,
            @NonNull Date timestamp,
            @NonNull MessageUser user,
            @NonNull Content content,
            @NonNull Origin origin,
            boolean delivered) {
        this.messageId = messageId;
        this.timestamp = timestamp;
        this.user = user;
        this.content = content;
        this.origin = origin;
        this.delivered = delivered;
    }

    public long getMessageId() {
        return messageId;
    }

    @NonNull
    public Date getTimestamp() {
        return timestamp;
    }

    @NonNull
    public MessageUser getUser() {
        return user;
    }

    @NonNull
    public Content getContent() {
        return content;
    }

    @NonNull
    public Origin getOrigin() {
        return origin;
    }

    public boolean isDelivered() {
        return delivered;
    }

    /**
     * Inverts the stored read flag instead of keeping a separate unread field, so setRead(false)
     * makes this return true.
     */
    public boolean isUnread() {
        return !read;
    }

    public boolean isLatestRead() {
        return latestRead;
    }

    public boolean isFirstInGroup() {
        return firstInGroup;
    }

    public boolean isLastInGroup() {
        return lastInGroup;
    }

    public boolean isFailed() {
        return failed;
    }

    /**
     * True only for a FileContent; a MediaContent or any other Content subclass gives false.
     */
    public boolean isFile() {
        return content instanceof FileContent;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public void setLatestRead(boolean latestRead) {
        this.latestRead = latestRead;
    }

    public void setFirstInGroup(boolean firstInGroup) {
        this.firstInGroup = firstInGroup;
    }

    public void setLastInGroup(boolean lastInGroup) {
        this.lastInGroup = lastInGroup;
    }

    public void setSending(boolean sending) {
        this.sending = sending;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }

    /**
     * Where a message comes from
     */
    public static final class Origin implements Serializable {

        /**
         * The only state of an Origin; being a serializable wrapper, it lets ChatMessage stay
         * serializable as a whole.
         */
        private final Type type;

        public Origin(@NonNull Type type) {
            this.type = type;
        }

        @NonNull
        public Type getType() {
            return type;
        }

        public enum Type {
            // Written on this device
            LOCAL,
            // Received from the chat service
            REMOTE
        }
    }
}
