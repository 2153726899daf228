/*
 * STAND-IN for the remote chat service, which can't be reached from here. It runs in the app's
 * process and does the service's part for real: it joins a website with a new or the same session,
 * answers with the website's settings (plain defaults until the owner changes them) and the
 * session, keeps the push token of each session, and pushes a settings change made by the
 * website's owner to every client joined to that website.
 */
package im.crisp.client.stub;

import androidx.annotation.NonNull;

import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class ChatService {

    /**
     * What a joined client is told
     */
    public interface Client {
        void onSettingsUpdated(@NonNull SettingsEvent settings);

        void onSessionJoined(@NonNull SessionJoinedEvent session);
    }

    private static ChatService instance;

    private final Map<String, SettingsEvent> settings = new HashMap<>();
    private final Map<String, Set<Client>> clients = new HashMap<>();
    private final Map<String, String> pushTokens = new HashMap<>();

    @NonNull
    public static synchronized ChatService getInstance() {
        if (instance == null) {
            instance = new ChatService();
        }
        return instance;
    }

    /**
     * Joins the website with the given session, or a new one when none is given, and answers with
     * the website's settings, then the session.
     */
    public synchronized void join(@NonNull String websiteId, String sessionId, @NonNull Client client) {
        clients.computeIfAbsent(websiteId, id -> new LinkedHashSet<>()).add(client);
        // Session ids become parts of cache keys, so they stay short and lowercase
        String joinedId = sessionId != null
                ? sessionId
                : UUID.randomUUID().toString().replace("-", "");
        client.onSettingsUpdated(settings.computeIfAbsent(websiteId,
                id -> new SettingsEvent(id, "chat", "Chat", "blue")));
        client.onSessionJoined(new SessionJoinedEvent(joinedId, new SessionJoinedEvent.SessionState(false)));
    }

    /**
     * Changes a website's settings, as its owner does, and pushes them to the joined clients
     */
    public synchronized void updateSettings(@NonNull SettingsEvent websiteSettings) {
        String websiteId = websiteSettings.getWebsiteId();
        settings.put(websiteId, websiteSettings);
        Set<Client> joined = clients.get(websiteId);
        if (joined != null) {
            for (Client client: joined) {
                client.onSettingsUpdated(websiteSettings);
            }
        }
    }

    public synchronized void registerPushToken(@NonNull String sessionId, @NonNull String token) {
        pushTokens.put(sessionId, token);
    }

    public synchronized String getPushToken(@NonNull String sessionId) {
        return pushTokens.get(sessionId);
    }
}
