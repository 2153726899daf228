/*
 * Robolectric tests of ChatCache's disk-backed state. They cover migration of old entries,
 * per-website settings, sessions and tokens, and message order, grouping, pending and read state.
 * They also cover the single upload slot and entries holding an object of a refused class. Most
 * tests open a cache with a session for site-a, change it, then call reopen. reopen resets
 * singletons and builds a new cache, so only what reached the disk is seen. A listener added in
 * setUp records the id of each message passed to onMessageUpdated.
 */
package im.crisp.client.internal.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.jakewharton.disklrucache.DiskLruCache;

import im.crisp.client.ChatHost;
import im.crisp.client.internal.content.Content;
import im.crisp.client.internal.content.FileContent;
import im.crisp.client.internal.content.MediaContent;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.MessageUser;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.network.events.outbound.BucketUrlUploadGenerateEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class ChatCacheTest {

    /**
     * 24 * 3600 * 1000 = 86,400,000 milliseconds; the L suffix makes the final multiplication
     * long.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Ids reported through onMessageUpdated, in call order.
     */
    private final List<Long> notified = new ArrayList<>();
    private ChatCache cache;

    @Before
    public void setUp() throws Exception {
        ChatHost.reset();
        ChatHost.listen("onMessageUpdated", args -> notified.add(((ChatMessage) args[0]).getMessageId()));
    }

    private void openWithSession() {
        cache = ChatCache.initialize(context);
        cache.setWebsite("site-a");
        // Saved after the website is set, so the session is kept under site-a, as the
        // website-switch test relies on.
        cache.saveSession(new SessionJoinedEvent("s1", new SessionJoinedEvent.SessionState(false)));
    }

    /**
     * The next run of the app: a new instance reads all back from disk
     */
    private void reopen() throws Exception {
        ChatHost.reset();
        cache = ChatCache.initialize(context);
    }

    private static ChatMessage message(long id, long time, String user, boolean delivered, Content content) {
        // Origin LOCAL; passing delivered as false makes the message pending.
        return new ChatMessage(id, new Date(time), new MessageUser(user), content,
                new ChatMessage.Origin(ChatMessage.Origin.Type.LOCAL), delivered);
    }

    private static ChatMessage message(long id, long time, String user) {
        // Delivered, with media content that has no URL.
        return message(id, time, user, true, new MediaContent(null));
    }

    private static List<Long> ids(List<ChatMessage> messages) {
        List<Long> ids = new ArrayList<>();
        for (ChatMessage message : messages) {
            ids.add(message.getMessageId());
        }
        return ids;
    }

    private void writeEntry(String key, Object value) throws Exception {
        // Writes a raw serialized object under a key straight into the cache directory, bypassing
        // ChatCache, with one value per entry and a 1 MiB limit.
        DiskLruCache disk = DiskLruCache.open(
                new File(context.getCacheDir().getCanonicalPath() + "/im.crisp.client/cache/data"), 2, 1, 1 << 20);
        DiskLruCache.Editor editor = disk.edit(key);
        try (ObjectOutputStream out = new ObjectOutputStream(editor.newOutputStream(0))) {
            out.writeObject(value);
        }
        // Commit, then close, so the entry and journal are on disk before ChatCache opens the same
        // directory.
        editor.commit();
        disk.close();
    }

    @Test
    public void legacyEntriesAreMigratedUnderTheWebsiteKeys() throws Exception {
        // Keys without a website suffix are the old layout; after initialize, the website is taken
        // from the stored settings' id.
        writeEntry("settings", new SettingsEvent("Site-Old", "channel", "Chat", "red"));
        writeEntry("session", new SessionJoinedEvent("s0", new SessionJoinedEvent.SessionState(true)));
        cache = ChatCache.initialize(context);
        assertEquals("Site-Old", cache.getWebsite());

        reopen();
        assertEquals("Site-Old", cache.getWebsite());
        assertEquals("red", cache.loadSettings(true).getThemeColor());
        assertEquals("s0", cache.loadSession(true).getSessionId());
        // Looking the session up by the lowercased id still finds the migrated entry.
        assertEquals("s0", cache.getSession("site-old").getSessionId());
    }

    @Test
    public void aNewWebsiteReloadsItsOwnState() throws Exception {
        openWithSession();
        cache.saveSettings(new SettingsEvent("site-a", "channel", "Chat", "red"));
        cache.setToken("token-a");

        // A switch returns true, and site-b has no state yet, so settings, session and token all
        // read null.
        assertTrue(cache.setWebsite("site-b"));
        assertEquals("site-b", cache.getWebsite());
        assertNull(cache.getSettings());
        assertNull(cache.getSession());
        assertNull(cache.getToken());

        assertTrue(cache.setWebsite("site-a"));
        // Setting the current website again returns false; site-a's state is back from its own
        // keys.
        assertFalse(cache.setWebsite("site-a"));
        assertEquals("red", cache.getSettings().getThemeColor());
        assertEquals("s1", cache.getSession().getSessionId());
        assertEquals("token-a", cache.getToken());
    }

    @Test
    public void settingsSessionAndTokensReadBackFromDisk() throws Exception {
        openWithSession();
        cache.saveSettings(new SettingsEvent("site-a", "channel", "Chat", "red"));
        cache.setToken("token-a");
        cache.setNotificationToken("push-a");

        reopen();
        assertEquals("channel", cache.loadSettings(true).getNotificationChannelId());
        assertEquals("s1", cache.loadSession(true).getSessionId());
        assertEquals("token-a", cache.loadToken(true));
        assertEquals("push-a", cache.loadNotificationToken(true));

        // Setting null clears the token and returns true; the disk then has none.
        assertTrue(cache.setToken(null));
        assertNull(cache.loadToken(true));
    }

    @Test
    public void clearingTheSessionDropsItsMessagesAndUpload() throws Exception {
        openWithSession();
        cache.addMessage(message(1, 1000, "a"));
        cache.addMessage(message(2, 2000, "a", false, new MediaContent(null)));
        cache.setUpload(new BucketUrlUploadGenerateEvent("u1"));

        // clearSession also drops the upload; after reopen no messages or pending ones remain.
        assertTrue(cache.clearSession());
        assertNull(cache.getSession());
        assertNull(cache.getUploadEvent());

        reopen();
        assertNull(cache.loadSession(true));
        assertTrue(cache.getMessages().isEmpty());
        assertTrue(cache.getPendingMessages().isEmpty());
    }

    @Test
    public void addMessageSortsGroupsAndRefusesDuplicates() throws Exception {
        openWithSession();
        // Order follows time, not insertion: times 1000, 3000 and 2000 give ids 1, 3, 2. Id 1 is
        // refused a second time even with a new time and user.
        assertTrue(cache.addMessage(message(1, 1000, "a")));
        assertTrue(cache.addMessage(message(2, 3000, "a")));
        assertTrue(cache.addMessage(message(3, 2000, "b")));
        assertFalse(cache.addMessage(message(1, 5000, "b")));

        assertEquals(Arrays.asList(1L, 3L, 2L), ids(cache.getMessages()));
        // Results follow the requested order, and unknown id 9 is skipped.
        assertEquals(Arrays.asList(2L, 1L), ids(cache.getMessagesByIds(Arrays.asList(2L, 9L, 1L))));
        assertFalse(cache.getMessage(2).isFirstInGroup());
        assertTrue(cache.getMessage(3).isFirstInGroup());
        // Of all the inserts, only message 1 was reported as updated.
        assertEquals(Arrays.asList(1L), notified);

        reopen();
        // Order and group flags survive a reopen.
        assertEquals(Arrays.asList(1L, 3L, 2L), ids(cache.loadMessages(true)));
        assertFalse(cache.getMessage(1).isLastInGroup());
        assertTrue(cache.getMessage(3).isLastInGroup());

        // Deleting 3 twice returns true, then false, and updating unknown id 9 returns false.
        assertTrue(cache.deleteMessage(3));
        assertFalse(cache.deleteMessage(3));
        assertFalse(cache.containsMessage(3));
        assertFalse(cache.updateMessage(message(9, 1, "a"), true));

        // The deletion was written to disk, so only 1 and 2 read back.
        reopen();
        assertEquals(Arrays.asList(1L, 2L), ids(cache.getMessages()));
    }

    @Test
    public void undeliveredMessagesArePendingUntilSent() throws Exception {
        openWithSession();
        // The reserved id is pending too, but getFirstUnsentMessage passes over it despite its
        // earlier time and returns 1. getPendingFiles counts two of the three file or media
        // messages.
        cache.addMessage(message(-10002, 500, "a", false, new FileContent("intro.txt", null)));
        cache.addMessage(message(1, 1000, "a", false, new FileContent("a.png", null)));
        cache.addMessage(message(2, 2000, "a", false, new MediaContent(new URL("https://files.test/b"))));
        assertTrue(cache.containsPendingId(1));
        assertEquals(1L, cache.getFirstUnsentMessage().getMessageId());
        assertEquals(2, cache.getPendingFiles().size());

        // With true, message 1 comes back not failed; with false, message 2 is marked failed;
        // unknown id 7 gives null.
        assertFalse(cache.updateMessageState(message(1, 1000, "a"), true).isFailed());
        assertTrue(cache.updateMessageState(message(2, 2000, "a"), false).isFailed());
        assertNull(cache.updateMessageState(message(7, 2000, "a"), true));
        // With flags (false, true), unknown id 3 is added and the call returns true; with (true,
        // true), id 4 is not added and it returns false.
        assertTrue(cache.addOrUpdateMessage(message(3, 3000, "a"), false, true));
        assertFalse(cache.addOrUpdateMessage(message(4, 3000, "a"), true, true));

        reopen();
        // After reopen, 1 is no longer pending, failed 2 still is, and 3 joined the list.
        assertEquals(Arrays.asList(-10002L, 2L, 3L), ids(cache.getPendingMessages()));
        assertTrue(cache.getMessage(2).isFailed());
    }

    @Test
    public void onlyTheLatestReadMessageKeepsTheMarker() throws Exception {
        openWithSession();
        cache.addMessage(message(1, 1000, "a"));
        cache.addMessage(message(2, 2000, "b"));
        assertTrue(cache.hasUnreadMessages());

        // Reading 1, then 2, moves the latest-read marker; after the clear, only the second call's
        // notice remains, naming message 1.
        cache.markMessagesRead(Arrays.asList(1L));
        notified.clear();
        cache.markMessagesRead(Arrays.asList(2L));

        assertFalse(cache.hasUnreadMessages());
        assertEquals(Arrays.asList(1L), notified);
        reopen();
        assertFalse(cache.getMessage(1).isLatestRead());
        assertTrue(cache.getMessage(2).isLatestRead());
    }

    @Test
    public void messagesByDateAndLocalOnesSkipTheLibrarysOwn() throws Exception {
        openWithSession();
        // Reserved ids are built as delivered, yet on their own they don't count as delivered
        // messages.
        cache.addMessage(message(-10003, 900, "a"));
        cache.addMessage(message(-10002, 950, "a"));
        assertFalse(cache.hasDeliveredMessages());
        cache.addMessage(message(1, 1000, "a"));
        cache.addMessage(message(2, 2000, "a"));
        // Exactly 24 hours after the first message, so it falls on the next day and the map gets
        // two keys.
        cache.addMessage(message(3, DAY + 1000, "a"));
        cache.addMessage(new ChatMessage(4, new Date(DAY + 2000), new MessageUser("b"), new MediaContent(null),
                new ChatMessage.Origin(ChatMessage.Origin.Type.REMOTE), true));

        TreeMap<Date, ArrayList<ChatMessage>> byDate = cache.getMessagesByDate();
        assertEquals(2, byDate.size());
        assertEquals(Arrays.asList(-10003L, -10002L, 1L, 2L), ids(byDate.firstEntry().getValue()));
        assertEquals(Arrays.asList(3L, 4L), ids(byDate.lastEntry().getValue()));
        // Local messages leave out the reserved ids and remote 4, leaving 1, 2 and 3.
        assertEquals(Arrays.asList(1L, 2L, 3L), ids(cache.getLocalMessages()));
        assertTrue(cache.hasDeliveredMessages());
    }

    @Test
    public void oneUploadAtATime() throws Exception {
        openWithSession();
        BucketUrlUploadGenerateEvent first = new BucketUrlUploadGenerateEvent("u1");
        BucketUrlUploadGenerateEvent second = new BucketUrlUploadGenerateEvent("u2");
        URL url = new URL("https://files.test/u1");

        // One slot: second is refused while first is held, and its URL update is refused because
        // it is not the current upload.
        assertTrue(cache.setUpload(first));
        assertFalse(cache.setUpload(second));
        assertFalse(cache.updateUploadUrl(second, url));
        assertTrue(cache.updateUploadUrl(first, url));
        assertEquals(url, cache.getUploadEvent().getUrl());

        // Once the slot is cleared, second can take it.
        assertTrue(cache.clearUpload());
        assertTrue(cache.setUpload(second));
        assertEquals("u2", cache.getUploadEvent().getId());
    }

    @Test
    public void anEntryOfAnotherClassReadsAsMissing() throws Exception {
        // The website entry is a plain String, while the settings entry holds a java.io.File. That
        // class is outside the library's own types and the java.lang, java.util and java.net ones,
        // so the settings read as null.
        writeEntry("website", "site-a");
        writeEntry("settings_site-a", new File("/etc/hosts"));
        cache = ChatCache.initialize(context);
        assertEquals("site-a", cache.getWebsite());
        assertNull(cache.loadSettings(true));
    }
}
