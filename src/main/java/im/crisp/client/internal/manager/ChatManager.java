/*
 * Keeps one process-wide manager that joins the cached website through ChatService, passing the
 * stored session id if there is one. The service's settings and session callbacks are posted to
 * the main thread. There each is first saved into ChatCache and, if the save reports success,
 * handed to every registered listener. Push tokens go to the service only once a cached session
 * exists, both when a token arrives and when notification permission is granted.
 */
package im.crisp.client.internal.manager;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import im.crisp.client.internal.cache.ChatCache;
import im.crisp.client.internal.channel.Channels;
import im.crisp.client.internal.content.FileContent;
import im.crisp.client.internal.content.MediaContent;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.MessageUpdate;
import im.crisp.client.internal.helpdesk.HelpdeskArticle;
import im.crisp.client.internal.helpdesk.HelpdeskCategory;
import im.crisp.client.internal.helpdesk.HelpdeskSearch;
import im.crisp.client.internal.helpdesk.HelpdeskState;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.upload.UploadEvent;
import im.crisp.client.stub.ChatService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Joins the configured website through the chat service and hands what happens in the chat to
 * its listeners.
 */
public final class ChatManager {

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static ChatManager instance;

    /**
     * Copy-on-write, so notifyListeners iterates a snapshot. A listener added or removed during a
     * callback affects the next event, not the one being delivered, and iteration never throws
     * ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Bound to the main looper, so every runnable posted here runs on the main thread whatever
     * thread posted it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Passed to ChatService on every join. Its two callbacks are the events this class dispatches
     * itself.
     */
    private final ChatService.Client serviceClient = new ChatService.Client() {
        @Override
        public void onSettingsUpdated(@NonNull SettingsEvent settings) {
            postToListeners(() -> ChatCache.getInstance().saveSettings(settings),
                    listener -> listener.onSettingsUpdated(settings));
        }

        @Override
        public void onSessionJoined(@NonNull SessionJoinedEvent session) {
            postToListeners(() -> ChatCache.getInstance().saveSession(session),
                    listener -> listener.onSessionJoined(session));
        }
    };

    private ChatManager() {
    }

    @NonNull
    public static synchronized ChatManager getInstance() {
        // The synchronized method keeps two threads from both seeing null and building two
        // managers.
        if (instance == null) {
            instance = new ChatManager();
        }
        return instance;
    }

    public void addListener(@NonNull Listener listener) {
        // addIfAbsent compares with equals, so a listener added twice is still called once per
        // event.
        listeners.addIfAbsent(listener);
    }

    public void removeListener(@NonNull Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Hands an event to every registered listener, on the calling thread
     */
    public void notifyListeners(@NonNull Consumer<Listener> event) {
        for (Listener listener: listeners) {
            // A listener that throws ends the loop, and the listeners after it miss that event.
            event.accept(listener);
        }
    }

    /**
     * Joins the configured website with the stored session, if any. The answer reaches the
     * listeners on the main thread, after what runs there now, such as the asking activity's start.
     */
    public void join() {
        ChatCache cache = ChatCache.getInstance();
        SessionJoinedEvent session = cache.getSession();
        // With no stored session, the service is asked to join with a null session id.
        ChatService.getInstance().join(cache.getWebsite(),
                session != null ? session.getSessionId() : null, serviceClient);
    }

    /**
     * Hands the push token to the chat service for the current session
     */
    public void updatePushToken(@NonNull String token) {
        SessionJoinedEvent session = ChatCache.getInstance().getSession();
        // Without a cached session nothing is sent. sendTokenToCrisp has already cached the token,
        // so a later call such as onNotificationPermissionGranted can send it once a session
        // exists.
        if (session != null) {
            ChatService.getInstance().registerPushToken(session.getSessionId(), token);
        }
    }

    /**
     * Hands the cached push token to the chat service, now that notifications may be shown
     */
    public void onNotificationPermissionGranted() {
        String token = ChatCache.getInstance().getNotificationToken();
        if (token != null) {
            updatePushToken(token);
        }
    }

    /**
     * Saves, then hands the event to the listeners if it was saved, both on the main thread
     */
    private void postToListeners(@NonNull BooleanSupplier save, @NonNull Consumer<Listener> event) {
        // Saving inside the posted runnable, not before posting, means the cache and the listeners
        // change on the same thread. Listeners therefore read a cache that already holds the
        // event, and events arrive in the order they were posted.
        mainHandler.post(() -> {
            if (save.getAsBoolean()) {
                notifyListeners(event);
            }
        });
    }

    /**
     * This class itself fires only onSettingsUpdated and onSessionJoined; every other callback
     * reaches listeners through notifyListeners.
     */
    public interface Listener {
        void onHelpdeskOpened(@NonNull HelpdeskState.Page state);

        void onChannelsReceived(@NonNull List<Channels.Channel> channels);

        void onChatOpened(@NonNull String header, @NonNull String chat);

        void onMediaRequested(boolean reset);

        void onConnected();

        void onDisconnected();

        void onChannelsCloseRequested();

        void onChatResetRequested();

        void onSessionLoaded();

        void onNotificationPermissionRequested();

        void onChatRequested();

        void onHelpdeskSearchLoaded(@NonNull HelpdeskSearch data);

        void onHelpdeskCategoryLoaded(@NonNull HelpdeskCategory data);

        void onHelpdeskStateLoaded(@NonNull HelpdeskState data);

        void onHelpdeskArticleLoaded(@NonNull HelpdeskArticle data);

        void onMessageReceived(@NonNull ChatMessage message);

        void onMessageEdited(@NonNull MessageUpdate.Edit editedMessage);

        void onSessionJoined(@NonNull SessionJoinedEvent data);

        void onSettingsUpdated(@NonNull SettingsEvent data);

        void onUpload(@NonNull UploadEvent data);

        void onError(@NonNull Throwable error);

        void onMediaContent(MediaContent data);

        void onFileOpened(@NonNull FileContent file);

        void onMessageRead(@NonNull ChatMessage message);

        void onFeedbackRequested(boolean isAvailable);

        void onTemporaryMessagesRemoved(@NonNull List<Long> temporaryMessagesIds);

        void onMessageUpdated(@NonNull ChatMessage message);

        void onMessageDeleted(@NonNull ChatMessage message);

        void onMessagePending(@NonNull ChatMessage message);

        void onMessageSent(@NonNull ChatMessage message);

        void onMessageSendFailed(@NonNull ChatMessage message);

        void onChatClosed();

        void onTypingStarted();

        void onGalleryDismissRequested();

        void onTypingStopped();

        void onGameRequested();

        void onHelpdeskRequested();
    }
}
