/*
 * Forwards a changed message to the chat listeners through one eagerly created instance.
 * notifyMessageUpdated hands ChatManager.notifyListeners a lambda that calls onMessageUpdated with
 * the message.
 */
package im.crisp.client.internal.notifier;

import androidx.annotation.NonNull;

import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.manager.ChatManager;

/**
 * Tells the {@link ChatManager} listeners about message changes made by the cache
 */
public final class MessageNotifier {

    /**
     * Created when the class loads, so getInstance needs no locking and never returns null.
     */
    private static final MessageNotifier instance = new MessageNotifier();

    private MessageNotifier() {
    }

    @NonNull
    public static MessageNotifier getInstance() {
        return instance;
    }

    public void notifyMessageUpdated(@NonNull ChatMessage message) {
        // ChatManager.getInstance() is looked up on every call, so a replaced manager's listeners
        // are the ones reached.
        ChatManager.getInstance().notifyListeners(listener -> listener.onMessageUpdated(message));
    }
}
