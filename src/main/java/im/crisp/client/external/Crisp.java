package im.crisp.client.external;

import android.content.Context;

import androidx.annotation.NonNull;

import im.crisp.client.internal.cache.ChatCache;

/**
 * The host application's entry point
 */
public final class Crisp {

    /**
     * Kept only in memory, so it is false again after every process start.
     */
    private static boolean chatClosed = false;

    private Crisp() {
    }

    /**
     * Sets the website whose chat {@link ChatActivity} opens. Call it before opening the chat.
     */
    public static void configure(@NonNull Context context, @NonNull String websiteId) {
        // Initializing the cache here lets this run before any chat window has opened.
        ChatCache.initialize(context).setWebsite(websiteId);
    }

    /**
     * Records, for the app's process, whether the user closed the chat window
     */
    public static void markChatClosed(@NonNull Context context, boolean closed) {
        chatClosed = closed;
    }

    public static boolean isChatClosed() {
        return chatClosed;
    }
}
