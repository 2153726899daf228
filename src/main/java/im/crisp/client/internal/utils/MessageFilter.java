package im.crisp.client.internal.utils;

import android.content.Context;

import androidx.annotation.NonNull;

import im.crisp.client.internal.data.ChatMessage;

public final class MessageFilter {

    // Ids under which the library inserts its own messages into the chat
    private static final long RESERVED_MESSAGE_ID_1 = -10002L;
    private static final long RESERVED_MESSAGE_ID_2 = -10003L;

    private MessageFilter() {
    }

    /**
     * @return Whether the message is one the library inserts itself
     */
    public static boolean isExcluded(@NonNull ChatMessage message) {
        long mid = message.getMessageId();
        // Only these two ids count; other negative ids are not excluded.
        return mid == RESERVED_MESSAGE_ID_1 || mid == RESERVED_MESSAGE_ID_2;
    }

    /**
     * @return The host application's label
     */
    @NonNull
    public static String getDisplayName(@NonNull Context context) {
        // loadLabel falls back to the package name when the application has no label.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
