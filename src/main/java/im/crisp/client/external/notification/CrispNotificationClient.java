package im.crisp.client.external.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;

import im.crisp.client.internal.cache.ChatCache;
import im.crisp.client.internal.manager.ChatManager;
import im.crisp.client.stub.PushService;

import java.util.function.Consumer;

/**
 * Push notifications of the chat. They are off until the host application turns them on.
 */
public final class CrispNotificationClient {

    /**
     * Kept only in memory; it reads false again after every process start until setEnabled(true).
     */
    private static boolean enabled = false;

    private CrispNotificationClient() {
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean enabled) {
        CrispNotificationClient.enabled = enabled;
    }

    /**
     * Creates the notification channel that chat notifications are posted to
     */
    public static void configure(@NonNull Context context, @NonNull String channelId, @NonNull String channelName) {
        // Notification channels exist from API 26 (VERSION_CODES.O); older versions post without
        // one, so nothing is created there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            // Calling this again with the same id keeps a single channel rather than adding
            // another.
            manager.createNotificationChannel(new NotificationChannel(
                    channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    /**
     * Gets this device's push token from the push service
     */
    public static void fetchToken(@NonNull Consumer<String> callback) {
        PushService.fetchToken(callback);
    }

    /**
     * Caches the push token and hands it to the chat service
     */
    public static void sendTokenToCrisp(@NonNull Context context, @NonNull String token) {
        // Cached first so the token can be sent again later; updatePushToken sends nothing while
        // no session is stored.
        ChatCache.initialize(context).setNotificationToken(token);
        ChatManager.getInstance().updatePushToken(token);
    }
}
