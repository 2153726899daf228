/*
 * Stores a chat client's state in a DiskLruCache under the app's cache directory and keeps a copy
 * in memory. The stored state is the website id, per-website settings, session and token, a
 * notification token, per-session ordered lists of message ids and pending ids, one entry per
 * message, and one upload event. Each value is Java-serialized into the single value slot of a key
 * built from a prefix, '_' and a website, session, message or upload id. Most public methods
 * synchronize on the one instance made by initialize, and the id and message lists change only
 * after the matching disk write succeeds. Reads are lazy: load methods fill null fields from disk,
 * and reloadAll forces a fresh load whenever the website changes.
 */
package im.crisp.client.internal.cache;

import android.content.Context;

import androidx.annotation.NonNull;

import com.jakewharton.disklrucache.DiskLruCache;

import im.crisp.client.internal.content.FileContent;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.MessageUser;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.network.events.outbound.BucketUrlUploadGenerateEvent;
import im.crisp.client.internal.notifier.MessageNotifier;
import im.crisp.client.internal.utils.DateUtils;
import im.crisp.client.internal.utils.MessageFilter;
import im.crisp.client.internal.utils.SafeObjectInputStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Objects;
import java.util.TreeMap;

import serialization.DeserializationException;

/**
 * Holds a single instance, created by initialize(Context) and returned by getInstance, which gives
 * null before initialize has run.
 */
public final class ChatCache {

    /**
     * Appended to the canonical path of Context.getCacheDir() to form the directory that
     * DiskLruCache opens.
     */
    private static final String CACHE_PATH = "/im.crisp.client/cache/data";

    /**
     * Joins a key prefix to its suffix. For example, MESSAGE_KEY + SEPARATOR + 42 gives the key
     * "message_42", because String plus char plus long concatenates.
     */
    private static final char SEPARATOR = '_';
    /**
     * WEBSITE_KEY and NOTIFICATION_TOKEN_KEY are used bare. The settings, session and token keys
     * get normalizedWebsite appended, but getStoredSettings and getStoredSession also read
     * SETTINGS_KEY and SESSION_KEY bare.
     */
    private static final String WEBSITE_KEY = "website";
    private static final String SETTINGS_KEY = "settings";
    private static final String SESSION_KEY = "session";
    private static final String TOKEN_KEY = "token";
    private static final String NOTIFICATION_TOKEN_KEY = "notification_token";
    /**
     * The messages and messages_pending keys take the session id as suffix, message takes a
     * message id, and upload takes an upload id.
     */
    private static final String MESSAGES_KEY = "messages";
    private static final String MESSAGES_PENDING_KEY = "messages_pending";
    private static final String MESSAGE_KEY = "message";
    private static final String UPLOAD_KEY = "upload";

    /**
     * 10 * 1024 * 1024 = 10485760 bytes, passed to DiskLruCache.open as its maximum size.
     */
    private static final int MAX_CACHE_SIZE = 10 * 1024 * 1024; // 10 MB
    /**
     * Passed to DiskLruCache.open as the cache version; changing it changes which existing store the
     * cache will accept.
     */
    private static final int CACHE_VERSION = 2;

    /**
     * Set once by initialize and never reset.
     */
    private static ChatCache instance;

    /**
     * Stays null if DiskLruCache.open throws, because the constructor catches the IOException.
     */
    private DiskLruCache diskCache;

    /**
     * Holds the website exactly as stored. normalizedWebsite is its Locale.ROOT lower-case form
     * and is the one used in keys, so "Abc" and "abc" share settings, session and token entries.
     */
    private String website;
    private String normalizedWebsite;
    private String token;
    private String notificationToken;
    /**
     * Ids of undelivered messages for the current session, index-aligned with pendingMessages.
     * Every method that changes one list changes the other at the same position.
     */
    private ArrayList<Long> pendingIds;
    /**
     * Index-aligned with messages: position i of messageIds names the message at position i of
     * messages. findMessageById, updateMessage, deleteMessage and markMessagesRead rely on this.
     */
    private ArrayList<Long> messageIds;
    private ArrayList<ChatMessage> messages;
    private ArrayList<ChatMessage> pendingMessages;
    /**
     * A null session or settings means not loaded or not stored, so loadSession and loadSettings
     * read disk again on the next call.
     */
    private SessionJoinedEvent session;
    private SettingsEvent settings;
    /**
     * Id of the one stored upload event. setUpload refuses a second upload while this is set, and
     * clearUpload resets it.
     */
    private String uploadId = null;

    /**
     * Opens the disk store, then either copies bare-key settings under a website or loads every
     * field. An IOException is printed and leaves the fields that were not yet loaded unset.
     */
    private ChatCache(@NonNull final Context context) {
        File cacheDirectory = context.getCacheDir();

        try {
            String path = cacheDirectory.getCanonicalPath() + CACHE_PATH;
            // valueCount 1 means each key holds exactly one value, always read and written at
            // index 0.
            diskCache = DiskLruCache.open(
                    new File(path),
                    CACHE_VERSION,
                    1 /* valueCount */,
                    MAX_CACHE_SIZE
            );

            if (getWebsite() == null) {
                // No website stored yet: fall back to the settings stored without a website key
                SettingsEvent storedSettings = getStoredSettings();

                if (storedSettings != null) {
                    // refreshSession calls setWebsite, which runs reloadAll once the website is
                    // saved, so returning here avoids a second full reload.
                    refreshSession(storedSettings);
                    return;
                }
            }

            // Reached when a website is already stored or no bare settings exist. It loads all
            // fields for the current normalizedWebsite.
            reloadAll();
        } catch (IOException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Orders messages by timestamp, oldest first, and returns only -1, 0 or 1 from the sign of the
     * difference. For example, 1000 ms against 4000 ms gives -1. Equal timestamps give 0, and
     * since Collections.sort is stable, a message appended last sorts after existing messages with
     * the same time.
     */
    private static int compareByDate(final ChatMessage o1, final ChatMessage o2) {
        long diff = o1.getTimestamp().getTime() - o2.getTimestamp().getTime();
        return diff > 0 ? 1 : (diff < 0 ? - 1 : 0);
    }


    /**
     * Writes a copy of the pending list with messageId appended and leaves the field unchanged.
     * The caller adds the id to pendingIds and pendingMessages after success. It returns false
     * without writing if the id is already pending.
     */
    private boolean addPendingId(final long messageId) {
        ArrayList<Long> pendingIds = new ArrayList<>(this.pendingIds);

        if (pendingIds.contains(messageId)) {
            return false;
        }

        pendingIds.add(messageId);

        return savePendingIds(pendingIds);
    }

    /**
     * Deletes the session's pending-id entry and empties pendingIds; pendingMessages and the
     * message entries are left to clearMessages. An empty list counts as already cleared. If
     * remove finds no entry, it returns false and pendingIds keeps its ids.
     */
    private boolean clearPendingMessages() {
        if (pendingIds.isEmpty()) {
            return true;
        }

        try {
            String pendingKey = MESSAGES_PENDING_KEY + SEPARATOR + session.getSessionId();

            if (diskCache.remove(pendingKey)) {
                pendingIds = new ArrayList<>(0);

                return true;
            }
        } catch (IOException exception) {
            exception.printStackTrace();
        }

        return false;
    }

    /**
     * Deletes the session's message-id entry and empties messageIds. An empty list counts as
     * cleared. If remove returns false, the ids stay in memory and the method reports failure.
     */
    private boolean clearMessageIds() {
        if (messageIds.isEmpty()) {
            return true;
        }

        try {
            String messagesKey = MESSAGES_KEY + SEPARATOR + session.getSessionId();

            if (diskCache.remove(messagesKey)) {
                messageIds = new ArrayList<>(0);

                return true;
            }
        } catch (IOException exception) {
            exception.printStackTrace();
        }

        return false;
    }

    /**
     * Empties both message lists in memory and on disk. It returns true at once when both message
     * lists are empty, without reading the session.
     */
    private boolean clearMessages() {
        if (messages.isEmpty() && pendingMessages.isEmpty()) {
            return true;
        }

        // The copies are needed because the two clear calls replace the id fields with empty
        // lists, and the old ids are still needed to delete each message entry.
        ArrayList<Long> messageIdsCopy = new ArrayList<>(messageIds);
        ArrayList<Long> pendingIdsCopy = new ArrayList<>(pendingIds);

        // The && short-circuits, so pending ids are cleared only if the message-id entry was
        // removed.
        boolean cleared = clearMessageIds() && clearPendingMessages();

        // Per-message deletes ignore their results, so the return value reflects only the two
        // id-list entries.
        if (cleared) {
            messages = new ArrayList<>(0);
            for (Long messageId: messageIdsCopy) {
                deleteMessageFile(messageId);
            }

            pendingMessages = new ArrayList<>(0);
            for (Long pendingId: pendingIdsCopy) {
                deleteMessageFile(pendingId);
            }
        }

        return cleared;
    }

    /**
     * Loads pending ids, and with them pendingMessages, from disk only when the field is null.
     */
    @NonNull
    private ArrayList<Long> getPendingIds() {
        return loadPendingIds(false);
    }

    /**
     * Finds the message by position, because the index of mid in messageIds is its index in
     * messages. Returns null when the id is not cached.
     */
    private ChatMessage findMessageById(final long messageId) {
        if (! containsMessage(messageId)) {
            return null;
        }

        int index = messageIds.indexOf(messageId);

        return messages.get(index);
    }

    /**
     * Serializes the whole event into the entry keyed by its id. edit returns null while another
     * edit of that key is open, which yields false. uploadId is set by the caller, not here.
     */
    private boolean saveUpload(@NonNull final BucketUrlUploadGenerateEvent uploadEvent) {
        try {
            String uploadKey = UPLOAD_KEY + SEPARATOR + uploadEvent.getId();
            DiskLruCache.Editor diskCacheEditor = diskCache.edit(uploadKey);

            if (diskCacheEditor == null) {
                return false;
            }

            // Closing the object stream flushes its buffered bytes, so it must come before commit
            // publishes the entry.
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(diskCacheEditor.newOutputStream(0));
            objectOutputStream.writeObject(uploadEvent);
            objectOutputStream.close();
            diskCacheEditor.commit();

            return true;
        } catch (IOException exception) {
            exception.printStackTrace();
        }

        return false;
    }

    /**
     * Deserializes one message entry through SafeObjectInputStream. A missing entry or any IO,
     * class or deserialization failure gives null, which loadMessages and loadPendingMessages
     * treat as a reason to drop the id from memory.
     */
    private ChatMessage loadMessage(final long mid) {
        ChatMessage message;

        String messageKey = MESSAGE_KEY + SEPARATOR + mid;

        try (DiskLruCache.Snapshot diskCacheSnapshot = diskCache.get(messageKey)) {
            if (diskCacheSnapshot == null) {
                return null;
            }

            InputStream messageInputStream = diskCacheSnapshot.getInputStream(0);
            SafeObjectInputStream objectInputStream = new SafeObjectInputStream(messageInputStream);

            message = (ChatMessage) objectInputStream.readObject();
        } catch (IOException | ClassNotFoundException | DeserializationException exception) {
            exception.printStackTrace();

            message = null;
        }

        return message;
    }

    /**
     * Removes only the message's own entry and leaves both id lists as they are. Returns false
     * when no entry existed or removal failed.
     */
    private boolean deleteMessageFile(final long mid) {
        try {
            String messageKey = MESSAGE_KEY + SEPARATOR + mid;

            return diskCache.remove(messageKey);
        } catch (IOException exception) {
            exception.printStackTrace();
        }

        return false;
    }

    /**
     * Writes a copy of messageIds without mid and leaves the field for the caller to update. It
     * returns false with nothing written when mid is absent.
     */
    private boolean removeMessageId(final long mid) {
        ArrayList<Long> messageIds = new ArrayList<>(this.messageIds);

        // Long.valueOf makes the remove(Object) overload run. A bare long would widen to the
        // remove(int index) overload instead.
        return messageIds.remove(Long.valueOf(mid)) && saveMessageIds(messageIds);
    }

    private boolean removePendingId(final long messageId) {
        ArrayList<Long> pendingIds = new ArrayList<>(this.pendingIds);

        return pendingIds.remove(Long.valueOf(messageId)) && savePendingIds(pendingIds);
    }

    /**
     * Reads the session stored under the bare key with no website suffix and does not cache it.
     * Returns null if the entry is missing or unreadable. refreshSession uses it to copy that
     * session under the website-specific key.
     */
    public synchronized SessionJoinedEvent getStoredSession() {
        SessionJoinedEvent storedSession;

        try (DiskLruCache.Snapshot diskCacheSnapshot = diskCache.get(SESSION_KEY)) {
            if (diskCacheSnapshot == null) {
                return null;
            }

            InputStream sessionInputStream = diskCacheSnapshot.getInputStream(0);
            SafeObjectInputStream objectInputStream = new SafeObjectInputStream(sessionInputStream);

            storedSession = (SessionJoinedEvent) objectInputStream.readObject();
        } catch (IOException | ClassNotFoundException | DeserializationException exception) {
            exception.printStackTrace();

            storedSession = null;
        }

        return storedSession;
    }

    /**
     * Uses the bare key, so one notification token is shared by all websites. The field is set by
     * setNotificationToken after this returns true.
     */
    private boolean saveNotificationToken(@NonNull final String token) {
        try {
            DiskLruCache.Editor diskCacheEditor = diskCache.edit(NOTIFICATION_TOKEN_KEY);

            if (diskCacheEditor == null) {
                return false;
            }

            ObjectOutputStream objectOutputStream = new ObjectOutputStream(diskCacheEditor.newOutputStream(0));
            objectOutputStream.writeObject(token);
            objectOutputStream.close();
            diskCacheEditor.commit();

            return true;
        } catch (IOException exception) {
            exception.printStackTrace();
        }

        return false;
    }

    /**
     * Keyed by message id alone, not by session. Writing an existing id overwrites its entry,
     * which is how updateMessage stores changes.
     */
    private boolean saveMessage(@NonNull final ChatMessage message) {
        try {
            String mid = Long.toString(message.getMessageId());
            String messageKey = MESSAGE_KEY + SEPARATOR + mid;
            DiskLruCache.Editor diskCacheEditor = diskCache.edit(messageKey);

            if (diskCacheEditor == null) {
                return false;
            }

            ObjectOutputStream objectOutputStream = new ObjectOutputStream(diskCacheEditor.newOutputStream(0));
            objectOutputStream.writeObject(message);
            objectOutputStream.close();
            diskCacheEditor.commit();

            return true;
        } catch (IOException exception) {
            exception.printStackTrace();
        }

        return false;
    }

    /**
     * Persists the given list under the current session's key, so session must be non-null.
     * Callers pass a modified copy and assign messageIds only after success, which keeps memory
     * and disk in agreement when a write fails.
     */
    private boolean saveMessageIds(@NonNull final ArrayList<Long> messageIds) {
        try {
            String messagesKey = MESSAGES_KEY + SEPARATOR + session.getSessionId();
            DiskLruCache.Editor diskCacheEditor = diskCache.edit(messagesKey);

            if (diskCacheEditor == null) {
                return false;
            }

            ObjectOutputStream objectOutputStream = new ObjectOutputStream(diskCacheEditor.newOutputStream(0));
            objectOutputStream.writeObject(messageIds);
            objectOutputStream.close();
            diskCacheEditor.commit();

            return true;
        } catch (IOException exception) {
            exception.printStackTrace();
        }

        return false;
    }

    /**
     * Example: ids [5, 9] with id 7 at index 1 writes [5, 7, 9]. index must lie between 0 and the
     * list size, or add throws IndexOutOfBoundsException.
     */
    private boolean saveMessageIdAt(final long messageId, final int index) {
        ArrayList<Long> messageIdsCopy = new ArrayList<>(messageIds);

        messageIdsCopy.add(index, messageId);

        return saveMessageIds(messageIdsCopy);
    }

    /**
     * Same pattern as saveMessageIds, for the session's pending ids. It requires a non-null
     * session and leaves the field to the caller.
     */
    private boolean savePendingIds(@NonNull final ArrayList<Long> pendingIds) {
        try {
            String pendingKey = MESSAGES_PENDING_KEY + SEPARATOR + session.getSessionId();
            DiskLruCache.Editor diskCacheEditor = diskCache.edit(pendingKey);

            if (diskCacheEditor == null) {
                return false;
            }

            ObjectOutputStream objectOutputStream = new ObjectOutputStream(diskCacheEditor.newOutputStream(0));
            objectOutputStream.writeObject(pendingIds);
            objectOutputStream.close();
            diskCacheEditor.commit();

            return true;
        } catch (IOException exception) {
            exception.printStackTrace();
        }

        return false;
    }

    /**
     * The key depends on normalizedWebsite, so setWebsite must run first for settings to land
     * under that website. The field is updated only after commit succeeds.
     */
    public synchronized boolean saveSettings(SettingsEvent settings) {
        try {
            String settingsKey = SETTINGS_KEY + SEPARATOR + normalizedWebsite;
            DiskLruCache.Editor diskCacheEditor = diskCache.edit(settingsKey);

            if (diskCacheEditor == null) {
                return false;
            }

            ObjectOutputStream objectOutputStream =
                    new ObjectOutputStream(diskCacheEditor.newOutputStream(0));

            objectOutputStream.writeObject(settings);
            objectOutputStream.close();
            diskCacheEditor.commit();

            this.settings = settings;

            return true;
        } catch (IOException exception) {
            exception.printStackTrace();

            return false;
        }
    }

    /**
     * Stored under the website-specific key and cached only after commit. Because loadMessageIds
     * keys message lists by this session's id, changing the session changes which lists later
     * loads read.
     */
    public synchronized boolean saveSession(@NonNull final SessionJoinedEvent session) {
        try {
            String sessionKey = SESSION_KEY + SEPARATOR + normalizedWebsite;
            DiskLruCache.Editor diskCacheEditor = diskCache.edit(sessionKey);

            if (diskCacheEditor == null) {
                return false;
            }

            ObjectOutputStream objectOutputStream =
                    new ObjectOutputStream(diskCacheEditor.newOutputStream(0));

            objectOutputStream.writeObject(session);
            objectOutputStream.close();
            diskCacheEditor.commit();

            this.session = session;

            return true;
        } catch (IOException exception) {
            exception.printStackTrace();

            return false;
        }
    }

    /**
     * Also sets the field itself after commit, so setToken's own assignment repeats it.
     */
    private boolean saveToken(@NonNull final String token) {
        try {
            String tokenKey = TOKEN_KEY + SEPARATOR + normalizedWebsite;
            DiskLruCache.Editor diskCacheEditor = diskCache.edit(tokenKey);

            if (diskCacheEditor == null) {
                return false;
            }

            ObjectOutputStream objectOutputStream = new ObjectOutputStream(diskCacheEditor.newOutputStream(0));
            objectOutputStream.writeObject(token);
            objectOutputStream.close();
            diskCacheEditor.commit();

            this.token = token;

            return true;
        } catch (IOException exception) {
            exception.printStackTrace();
        }

        return false;
    }

    /**
     * Uses the bare key, so only one website is stored at a time. The website and
     * normalizedWebsite fields are set by setWebsite after success.
     */
    private boolean saveWebsite(@NonNull final String website) {
        try {
            DiskLruCache.Editor diskCacheEditor = diskCache.edit(WEBSITE_KEY);

            if (diskCacheEditor == null) {
                return false;
            }

            ObjectOutputStream objectOutputStream = new ObjectOutputStream(diskCacheEditor.newOutputStream(0));
            objectOutputStream.writeObject(website);
            objectOutputStream.close();
            diskCacheEditor.commit();

            return true;
        } catch (IOException exception) {
            exception.printStackTrace();
        }

        return false;
    }

    /**
     * Forces every cached field to reload for the current normalizedWebsite. The session loads
     * before the lists because the message and pending keys use its session id. Without a session,
     * the four lists are set empty so later calls do not meet null lists. Finally it removes the
     * entry of the current upload, if one is set.
     */
    private void reloadAll() {
        loadNotificationToken(true);
        loadSettings(true);
        loadToken(true);

        SessionJoinedEvent session = loadSession(true);

        if (session != null) {
            // With force true, this also reloads messages, then pendingIds, then pendingMessages,
            // in that order.
            loadMessageIds(true);
        } else {
            messageIds = new ArrayList<>(0);
            messages = new ArrayList<>(0);
            pendingIds = new ArrayList<>(0);
            pendingMessages = new ArrayList<>(0);
        }

        clearUpload();
    }

    @NonNull
    public static ChatCache getInstance() {
        return instance;
    }

    /**
     * Creates the instance only on the first call. Later calls return it and ignore their context.
     */
    @NonNull
    public static ChatCache initialize(@NonNull final Context context) {
        if (instance == null) {
            instance = new ChatCache(context);
        }

        return instance;
    }

    /**
     * Inserts a new message in timestamp order and sets its grouping flags. It writes the message
     * entry, the id list and, if undelivered, the pending list before changing memory. Returns
     * false for an id already cached or for any failed write.
     */
    public synchronized boolean addMessage(@NonNull final ChatMessage message) {
        long mid = message.getMessageId();

        if (containsMessage(mid)) {
            return false;
        }

        // Sorted copy, used to find the position of the new message
        ArrayList<ChatMessage> newMessages = new ArrayList<>(messages);

        // Example: cached timestamps [10, 30] plus a new 20 sort to [10, 20, 30], so messageIndex
        // is 1. That index is then used for both messageIds and messages.
        newMessages.add(message);
        Collections.sort(newMessages, ChatCache::compareByDate);
        int messageIndex = newMessages.indexOf(message);

        // user is dereferenced only for non-reserved ids, so only those require a non-null user.
        MessageUser user = message.getUser();

        boolean messageUpdated = false;
        ChatMessage lastMessage = null;
        String lastUserId = null;

        // The reserved id -10003 takes no part in grouping
        if (mid != -10003L) {
            String userId = user.getUserId();

            // At index 0 there is no earlier message, so lastMessage stays null and the new
            // message starts a group.
            if (messageIndex > 0) {
                lastMessage = newMessages.get(messageIndex - 1);
            }

            MessageUser lastUser = lastMessage != null ? lastMessage.getUser() : null;

            lastUserId = lastUser != null ? lastUser.getUserId() : null;

            // Objects.equals treats two null user ids as equal, so two messages with no user id
            // are grouped together.
            if (lastMessage != null && Objects.equals(userId, lastUserId)) {
                // Same user as the previous message: the previous one no longer ends the group
                lastMessage.setLastInGroup(false);
                // messageUpdated records whether the rewrite of the previous message was saved, so
                // the notification below fires only for a stored change.
                messageUpdated = updateMessage(lastMessage, false);
            } else {
                // Different user: this message starts a new group
                message.setFirstInGroup(true);
            }
        }

        // The id list is written only after the message entry is saved, so a stored id always has
        // an entry written before it.
        boolean saved = saveMessage(message);

        if (saved && saveMessageIdAt(mid, messageIndex)) {
            boolean pendingAdded;
            boolean delivered = message.isDelivered();

            // Undelivered messages also go into the stored pending list. Delivered messages skip
            // it and count as added.
            if (! delivered) {
                pendingAdded = addPendingId(mid);
            } else {
                pendingAdded = true;
            }

            if (pendingAdded) {
                // Memory changes come after all disk writes succeed, keeping messageIds and
                // messages aligned at messageIndex.
                messageIds.add(messageIndex, mid);

                if (! delivered) {
                    pendingIds.add(mid);
                    pendingMessages.add(message);
                }

                messages.add(messageIndex, message);

                if (messageUpdated) {
                    // Notify about the updated previous message
                    MessageNotifier.getInstance().notifyMessageUpdated(lastMessage);
                }

                return true;
            }
        }

        return false;
    }

    /**
     * With add true, it saves the message entry and records the id as pending but does not insert
     * it into messageIds or messages. With add false, it defers to updateMessage. exists true
     * requires mid to be in messageIds already. A duplicate pending id still returns true, since
     * the entry was saved.
     */
    public synchronized boolean addOrUpdateMessage(@NonNull final ChatMessage message, final boolean exists, final boolean add) {
        if (add) {
            long mid = message.getMessageId();

            if (exists && ! containsMessage(mid)) {
                return false;
            }

            if (saveMessage(message)) {
                if (addPendingId(mid)) {
                    pendingIds.add(mid);
                    pendingMessages.add(message);
                }

                return true;
            }
        } else {
            return updateMessage(message, exists);
        }

        return false;
    }

    /**
     * Removes messages, then the upload entry, then the session entry, stopping at the first
     * failure. session becomes null only when all three succeed. The null check first returns
     * true, and it also guards clearMessages, which reads the session id.
     */
    public synchronized boolean clearSession() {
        if (session == null) {
            return true;
        }

        try {
            if (clearMessages() && clearUpload()) {
                String sessionKey = SESSION_KEY + SEPARATOR + normalizedWebsite;

                if (diskCache.remove(sessionKey)) {
                    session = null;

                    return true;
                }
            }
        } catch (IOException exception) {
            exception.printStackTrace();
        }

        return false;
    }

    /**
     * Nothing stored counts as success. If remove finds no entry, it returns false and uploadId
     * stays set.
     */
    public synchronized boolean clearUpload() {
        if (uploadId == null) {
            return true;
        }

        try {
            String uploadKey = UPLOAD_KEY + SEPARATOR + uploadId;

            if (diskCache.remove(uploadKey)) {
                uploadId = null;

                return true;
            }
        } catch (IOException exception) {
            exception.printStackTrace();
        }

        return false;
    }

    /**
     * contains autoboxes mid to Long and compares by value, scanning the list linearly.
     */
    public synchronized boolean containsMessage(final long mid) {
        return messageIds.contains(mid);
    }

    public synchronized boolean containsPendingId(final long messageId) {
        return pendingIds.contains(messageId);
    }

    /**
     * Removes the id from the stored list, then the message entry, then both in-memory lists. The
     * entry delete's result is ignored, so true means the id left the stored list. pendingIds and
     * pendingMessages are not changed here.
     */
    public synchronized boolean deleteMessage(final long mid) {
        if (! containsMessage(mid)) {
            return false;
        }

        if (removeMessageId(mid)) {
            deleteMessageFile(mid);
            // indexOf autoboxes mid and searches by value. remove(index) then uses the int
            // overload on both lists at the same position.
            int index = messageIds.indexOf(mid);
            if (index > -1) {
                messageIds.remove(index);
                messages.remove(index);
            }

            return true;
        }

        return false;
    }

    /**
     * Returns the cached list object itself, loading it only when null. getPendingFiles and
     * getMessagesByDate copy it before iterating.
     */
    @NonNull
    public synchronized ArrayList<ChatMessage> getMessages() {
        return loadMessages(false);
    }

    /**
     * When messageIds is null, this reloads it and, in turn, messages and the pending lists.
     */
    @NonNull
    private ArrayList<Long> getMessageIds() {
        return loadMessageIds(false);
    }

    /**
     * Scans a copy in list order and returns the first message whose content reports isPending,
     * skipping id -10002. Returns null when none qualifies.
     */
    public synchronized ChatMessage getFirstUnsentMessage() {
        ArrayList<ChatMessage> messages = new ArrayList<>(this.messages);

        for (ChatMessage message: messages) {
            if (message.getMessageId() == -10002L) {
                continue;
            }

            if (message.getContent().isPending()) {
                return message;
            }
        }

        return null;
    }

    /**
     * Collects the FileContent of every message whose isFile is true, in list order, whatever its
     * send state. It is not synchronized itself, but getMessages is.
     */
    @NonNull
    public ArrayList<FileContent> getPendingFiles() {
        List<ChatMessage> messages = new ArrayList<>(getMessages());
        ArrayList<FileContent> fileMessages = new ArrayList<>(messages.size());

        for (ChatMessage message: messages) {
            if (message.isFile()) {
                fileMessages.add((FileContent) message.getContent());
            }
        }

        return fileMessages;
    }

    /**
     * Keeps messages whose origin type is LOCAL and that MessageFilter.isExcluded does not reject,
     * in their cached order.
     */
    public synchronized List<ChatMessage> getLocalMessages() {
        List<ChatMessage> messages = new ArrayList<>(this.messages);
        List<ChatMessage> localMessages = new ArrayList<>(messages.size());

        for (ChatMessage message: messages) {
            if (message.getOrigin().getType() == ChatMessage.Origin.Type.LOCAL && ! MessageFilter.isExcluded(message)) {
                localMessages.add(message);
            }
        }

        return localMessages;
    }

    /**
     * Splits the message list into runs of consecutive messages that DateUtils.isSameDay puts on
     * one day, keyed by each run's first timestamp in a TreeMap. Example: day 1 09:00, day 1 18:00
     * and day 2 08:00 give two keys, day 1 09:00 with two messages and day 2 08:00 with one.
     */
    @NonNull
    public TreeMap<Date, ArrayList<ChatMessage>> getMessagesByDate() {
        TreeMap<Date, ArrayList<ChatMessage>> messagesByDate = new TreeMap<>();
        Date runDate = null;
        ArrayList<ChatMessage> runMessages = null;
        List<ChatMessage> messages = new ArrayList<>(getMessages());

        for (ChatMessage message: messages) {
            Date currentMessageDate = message.getTimestamp();

            // The first message opens the first run.
            if (runDate == null) {
                runMessages = new ArrayList<>(Collections.singletonList(message));
            } else {
                if (DateUtils.isSameDay(runDate, currentMessageDate)) {
                    runMessages.add(message);
                    continue;
                } else {
                    // A day change closes the current run under its starting timestamp and opens a
                    // new run with this message.
                    messagesByDate.put(runDate, runMessages);

                    runMessages = new ArrayList<>(Collections.singletonList(message));
                }
            }

            // Reached only when a new run starts, so runDate stays the first timestamp of the
            // run.
            runDate = currentMessageDate;
        }

        // Stores the final run, which the loop never closes. An empty list leaves runDate null and
        // returns an empty map.
        if (runDate != null && ! messagesByDate.containsKey(runDate)) {
            messagesByDate.put(runDate, runMessages);
        }

        return messagesByDate;
    }

    /**
     * Keeps the order of mids and skips unknown ids. The returned list is new but holds the cached
     * message objects.
     */
    @NonNull
    public synchronized List<ChatMessage> getMessagesByIds(@NonNull final List<Long> mids) {
        ArrayList<ChatMessage> messages = new ArrayList<>(mids.size());

        for (Long mid: mids) {
            ChatMessage message = findMessageById(mid);

            if (message != null) {
                messages.add(message);
            }
        }

        return messages;
    }

    public synchronized ChatMessage getMessage(final long mid) {
        return findMessageById(mid);
    }

    /**
     * Reads the shared notification token from disk only while the field is null.
     */
    public synchronized String getNotificationToken() {
        return loadNotificationToken(false);
    }

    @NonNull
    public synchronized ArrayList<ChatMessage> getPendingMessages() {
        return loadPendingMessages(false);
    }

    /**
     * Reads the event for the current uploadId without caching it. A missing or unreadable entry
     * resets uploadId to null, so setUpload can store a new event afterwards.
     */
    public synchronized BucketUrlUploadGenerateEvent getUploadEvent() {
        if (uploadId == null) {
            return null;
        }

        String uploadKey = UPLOAD_KEY + SEPARATOR + uploadId;

        try (DiskLruCache.Snapshot diskCacheSnapshot = diskCache.get(uploadKey)) {
            if (diskCacheSnapshot == null) {
                uploadId = null;

                return null;
            }

            InputStream uploadInputStream = diskCacheSnapshot.getInputStream(0);
            SafeObjectInputStream objectInputStream = new SafeObjectInputStream(uploadInputStream);

            return (BucketUrlUploadGenerateEvent) objectInputStream.readObject();
        } catch (IOException | ClassNotFoundException | DeserializationException exception) {
            exception.printStackTrace();

            uploadId = null;
        }

        return null;
    }

    /**
     * Returns the session for the current normalizedWebsite, reading disk only while the field is
     * null.
     */
    public synchronized SessionJoinedEvent getSession() {
        return loadSession(false);
    }

    /**
     * Uses the given website string as-is in the key, not lower-cased, and caches nothing. Returns
     * null when the entry is missing or unreadable.
     */
    public synchronized SessionJoinedEvent getSession(@NonNull final String website) {
        String sessionKey = SESSION_KEY + SEPARATOR + website;

        try (DiskLruCache.Snapshot diskCacheSnapshot = diskCache.get(sessionKey)) {
            if (diskCacheSnapshot != null) {
                InputStream sessionInputStream = diskCacheSnapshot.getInputStream(0);
                SafeObjectInputStream objectInputStream = new SafeObjectInputStream(sessionInputStream);

                return (SessionJoinedEvent) objectInputStream.readObject();
            }
        } catch (IOException | ClassNotFoundException | DeserializationException exception) {
            exception.printStackTrace();
        }

        return null;
    }

    /**
     * Reads settings under the bare key with no website suffix and does not cache them. The
     * constructor uses these when no website is stored.
     */
    public synchronized SettingsEvent getStoredSettings() {
        SettingsEvent storedSettings;

        try (DiskLruCache.Snapshot diskCacheSnapshot = diskCache.get(SETTINGS_KEY)) {
            if (diskCacheSnapshot == null) {
                return null;
            }

            InputStream settingsInputStream = diskCacheSnapshot.getInputStream(0);
            SafeObjectInputStream objectInputStream = new SafeObjectInputStream(settingsInputStream);

            storedSettings = (SettingsEvent) objectInputStream.readObject();
        } catch (IOException | ClassNotFoundException | DeserializationException exception) {
            exception.printStackTrace();

            storedSettings = null;
        }

        return storedSettings;
    }

    /**
     * Returns settings for the current normalizedWebsite, reading disk only while the field is
     * null.
     */
    public synchronized SettingsEvent getSettings() {
        return loadSettings(false);
    }

    public synchronized String getToken() {
        return loadToken(false);
    }

    /**
     * Reads the stored website on first use and derives normalizedWebsite from it. Later calls
     * return the field. A missing entry or failed read leaves both null, so the next call reads
     * disk again.
     */
    public synchronized String getWebsite() {
        if (website == null) {
            try (DiskLruCache.Snapshot diskCacheSnapshot = diskCache.get(WEBSITE_KEY)) {
                if (diskCacheSnapshot == null) {
                    website = null;
                    normalizedWebsite = null;

                    return null;
                }

                InputStream websiteInputStream = diskCacheSnapshot.getInputStream(0);
                ObjectInputStream objectInputStream = new ObjectInputStream(websiteInputStream);

                website = (String) objectInputStream.readObject();
                normalizedWebsite = website.toLowerCase(Locale.ROOT);
            } catch (IOException | ClassNotFoundException exception) {
                exception.printStackTrace();

                website = null;
                normalizedWebsite = null;
            }
        }

        return website;
    }

    /**
     * True when any delivered message passes MessageFilter.isExcluded's check, scanning a copy of
     * the list.
     */
    public synchronized boolean hasDeliveredMessages() {
        ArrayList<ChatMessage> messages = new ArrayList<>(this.messages);

        for (ChatMessage message: messages) {
            if (message.isDelivered() && ! MessageFilter.isExcluded(message)) {
                return true;
            }
        }

        return false;
    }

    /**
     * True as soon as one cached message reports isUnread, scanning a copy of the list.
     */
    public synchronized boolean hasUnreadMessages() {
        ArrayList<ChatMessage> messages = new ArrayList<>(this.messages);

        for (ChatMessage message: messages) {
            if (message.isUnread()) {
                return true;
            }
        }

        return false;
    }

    /**
     * force rereads even when a session is cached. A missing entry or failure sets the field to
     * null, which also drops a previously cached session.
     */
    public synchronized SessionJoinedEvent loadSession(boolean force) {
        if (session == null || force) {
            String sessionKey = SESSION_KEY + SEPARATOR + normalizedWebsite;

            try (DiskLruCache.Snapshot diskCacheSnapshot = diskCache.get(sessionKey)) {
                if (diskCacheSnapshot == null) {
                    session = null;
                } else {
                    InputStream sessionInputStream = diskCacheSnapshot.getInputStream(0);
                    SafeObjectInputStream objectInputStream = new SafeObjectInputStream(sessionInputStream);

                    session = (SessionJoinedEvent) objectInputStream.readObject();
                }
            } catch (IOException | ClassNotFoundException | DeserializationException exception) {
                exception.printStackTrace();

                session = null;
            }
        }

        return session;
    }

    /**
     * Same rule as loadSession for the settings under the current website's key.
     */
    public synchronized SettingsEvent loadSettings(boolean force) {
        if (settings == null || force) {
            String settingsKey = SETTINGS_KEY + SEPARATOR + normalizedWebsite;

            try (DiskLruCache.Snapshot diskCacheSnapshot = diskCache.get(settingsKey)) {
                if (diskCacheSnapshot == null) {
                    settings = null;
                } else {
                    InputStream settingsInputStream = diskCacheSnapshot.getInputStream(0);
                    SafeObjectInputStream objectInputStream = new SafeObjectInputStream(settingsInputStream);

                    settings = (SettingsEvent) objectInputStream.readObject();
                }
            } catch (IOException | ClassNotFoundException | DeserializationException exception) {
                exception.printStackTrace();

                settings = null;
            }
        }

        return settings;
    }

    /**
     * Same rule for the website's token. A missing entry or failed read sets token to null.
     */
    public synchronized String loadToken(boolean force) {
        if (token == null || force) {
            String tokenKey = TOKEN_KEY + SEPARATOR + normalizedWebsite;

            try (DiskLruCache.Snapshot diskCacheSnapshot = diskCache.get(tokenKey)) {
                if (diskCacheSnapshot == null) {
                    token = null;
                } else {
                    InputStream tokenInputStream = diskCacheSnapshot.getInputStream(0);
                    ObjectInputStream objectInputStream = new ObjectInputStream(tokenInputStream);

                    token = (String) objectInputStream.readObject();
                }
            } catch (IOException | ClassNotFoundException exception) {
                exception.printStackTrace();

                token = null;
            }
        }

        return token;
    }

    /**
     * Same rule for the shared notification token under its bare key.
     */
    public synchronized String loadNotificationToken(boolean force) {
        if (notificationToken == null || force) {
            try (DiskLruCache.Snapshot diskCacheSnapshot = diskCache.get(NOTIFICATION_TOKEN_KEY)) {
                if (diskCacheSnapshot == null) {
                    notificationToken = null;
                } else {
                    InputStream tokenInputStream = diskCacheSnapshot.getInputStream(0);
                    ObjectInputStream objectInputStream = new ObjectInputStream(tokenInputStream);

                    notificationToken = (String) objectInputStream.readObject();
                }
            } catch (IOException | ClassNotFoundException exception) {
                exception.printStackTrace();

                notificationToken = null;
            }
        }

        return notificationToken;
    }

    /**
     * Precondition: session must be non-null, since the key uses its session id. reloadAll calls
     * this only after a session has loaded. A missing or unreadable entry gives an empty list,
     * after which messages and the pending lists reload with the same force flag.
     */
    @NonNull
    private ArrayList<Long> loadMessageIds(boolean force) {
        if (messageIds == null || force) {
            ArrayList<Long> messageIds;

            String messagesKey = MESSAGES_KEY + SEPARATOR + session.getSessionId();

            try (DiskLruCache.Snapshot diskCacheSnapshot = diskCache.get(messagesKey)) {
                if (diskCacheSnapshot == null) {
                    messageIds = new ArrayList<>(0);
                } else {
                    InputStream messagesInputStream = diskCacheSnapshot.getInputStream(0);
                    ObjectInputStream objectInputStream = new ObjectInputStream(messagesInputStream);
                    // Copying into a new ArrayList makes the field an ArrayList whatever List type
                    // was stored. The cast to List<Long> is unchecked.
                    messageIds = new ArrayList<>((List<Long>) objectInputStream.readObject());
                }
            } catch (IOException | ClassNotFoundException exception) {
                exception.printStackTrace();
                messageIds = new ArrayList<>(0);
            }

            // Assigned before loadMessages runs, because that method iterates this.messageIds.
            this.messageIds = messageIds;

            // Update `messages`
            loadMessages(force);

            // Update `pendingIds`
            loadPendingIds(force);
        }

        return messageIds;
    }

    /**
     * Rebuilds messages from messageIds with one entry read per id. Ids whose entry is missing or
     * unreadable are removed from messageIds in memory through the iterator, so both lists keep
     * the same length and order; the stored id list is not rewritten. Example: ids [4, 7, 8] with
     * no entry for 7 give ids [4, 8] and two messages.
     */
    @NonNull
    public synchronized ArrayList<ChatMessage> loadMessages(boolean force) {
        if (messages == null || force) {
            ArrayList<ChatMessage> messages = new ArrayList<>(messageIds.size());
            ListIterator<Long> iterator = messageIds.listIterator();

            while (iterator.hasNext()) {
                long mid = iterator.next();
                ChatMessage message = loadMessage(mid);

                if (message != null) {
                    messages.add(message);
                } else {
                    iterator.remove();
                }
            }

            this.messages = messages;
        }

        return messages;
    }

    /**
     * Same pattern as loadMessageIds for the session's pending ids, and it also needs a non-null
     * session. It then reloads pendingMessages with the same force flag.
     */
    @NonNull
    private ArrayList<Long> loadPendingIds(boolean force) {
        if (pendingIds == null || force) {
            ArrayList<Long> pendingIds;

            String pendingKey = MESSAGES_PENDING_KEY + SEPARATOR + session.getSessionId();

            try (DiskLruCache.Snapshot diskCacheSnapshot = diskCache.get(pendingKey)) {
                if (diskCacheSnapshot == null) {
                    pendingIds = new ArrayList<>(0);
                } else {
                    InputStream pendingInputStream = diskCacheSnapshot.getInputStream(0);
                    ObjectInputStream objectInputStream = new ObjectInputStream(pendingInputStream);
                    pendingIds = new ArrayList<>((List<Long>) objectInputStream.readObject());
                }
            } catch (IOException | ClassNotFoundException exception) {
                exception.printStackTrace();
                pendingIds = new ArrayList<>(0);
            }

            // Assigned before loadPendingMessages runs, because that method iterates
            // this.pendingIds.
            this.pendingIds = pendingIds;

            // Update `pendingMessages`
            loadPendingMessages(force);
        }

        return pendingIds;
    }

    /**
     * Unlike loadMessages, it assigns the field before filling it. Pending ids whose entry cannot
     * be read are dropped from pendingIds in memory, keeping both lists aligned.
     */
    @NonNull
    public synchronized ArrayList<ChatMessage> loadPendingMessages(boolean force) {
        if (pendingMessages == null || force) {
            pendingMessages = new ArrayList<>(this.pendingIds.size());
            ListIterator<Long> iterator = pendingIds.listIterator();

            while (iterator.hasNext()) {
                long mid = iterator.next();
                ChatMessage message = loadMessage(mid);

                if (message != null) {
                    pendingMessages.add(message);
                } else {
                    iterator.remove();
                }
            }
        }

        return pendingMessages;
    }

    /**
     * Marks a cached message as done sending: it failed when sent is false. When it is
     * true, the id is also removed from the pending list. Returns the updated cached instance, or
     * null if the id is unknown or a write fails.
     */
    public synchronized ChatMessage updateMessageState(@NonNull final ChatMessage updatedMessage, final boolean sent) {
        long mid = updatedMessage.getMessageId();
        ChatMessage message = getMessage(mid);

        if (message == null) {
            return null;
        }

        // Changes the cached object directly, before the write. updateMessage then stores that
        // same object.
        message.setSending(false);
        message.setFailed(! sent);

        // Short-circuits: the pending id is removed only after the message file is saved, and only
        // when sent is true.
        boolean updated = updateMessage(message, false) && (! sent || removePendingId(mid));

        if (updated) {
            if (sent) {
                // Runs only after the stored pending list has dropped mid, removing it from both
                // in-memory lists at the same position.
                int index = pendingIds.indexOf(mid);

                if (index > -1) {
                    pendingIds.remove(index);
                    pendingMessages.remove(index);
                }
            }

            return message;
        }

        return null;
    }

    /**
     * For each known id, marks the message read and sets latestRead to whether it was unread
     * before. It then clears latestRead on every earlier message that holds it. Unknown ids are
     * skipped. A failed write of a target message makes the result false but the loop continues; a
     * failed write of an earlier message only skips its notification.
     */
    public synchronized boolean markMessagesRead(@NonNull final List<Long> mids) {
        boolean saved = true;

        for (Long mid: mids) {
            ChatMessage message = findMessageById(mid);

            if (message == null) {
                continue;
            }

            boolean wasUnread = message.isUnread();

            message.setRead(true);
            message.setLatestRead(wasUnread);

            if (! updateMessage(message, false)) {
                saved = false;
            } else if (wasUnread) {
                // Clear the latest-read marker on the earlier messages
                int index = messageIds.indexOf(mid);
                // subList(0, index) covers the messages before this one. Reversing it makes the
                // updates and notifications go from the nearest message to the oldest.
                List<ChatMessage> subMessages = new ArrayList<>(messages.subList(0, index));

                Collections.reverse(subMessages);

                ArrayList<ChatMessage> updatedMessages = new ArrayList<>(0);

                for (ChatMessage subMessage: subMessages) {
                    // A marked message is always read, so only read messages can hold the marker.
                    if (! subMessage.isUnread() && subMessage.isLatestRead()) {
                        subMessage.setLatestRead(false);

                        updatedMessages.add(subMessage);
                    }
                }

                for (ChatMessage updatedMessage: updatedMessages) {
                    if (updateMessage(updatedMessage, false)) {
                        MessageNotifier.getInstance().notifyMessageUpdated(updatedMessage);
                    }
                }
            }
        }

        return saved;
    }

    /**
     * The field changes only after the bare-key entry is committed.
     */
    public synchronized boolean setNotificationToken(@NonNull final String token) {
        if (saveNotificationToken(token)) {
            this.notificationToken = token;

            return true;
        }

        return false;
    }

    /**
     * A non-null token is saved and cached. Null deletes the website's token entry and fails when
     * no entry exists, leaving token unchanged.
     */
    public synchronized boolean setToken(final String token) {
        if (token != null) {
            if (saveToken(token)) {
                this.token = token;

                return true;
            }
        } else {
            try {
                String tokenKey = TOKEN_KEY + SEPARATOR + normalizedWebsite;

                if (diskCache.remove(tokenKey)) {
                    this.token = null;

                    return true;
                }
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Allows only one upload at a time: it refuses while uploadId is set, so clearUpload must run
     * first. uploadId is set only after the event is committed.
     */
    public synchronized boolean setUpload(@NonNull final BucketUrlUploadGenerateEvent uploadEvent) {
        if (uploadId != null) {
            return false;
        }

        if (saveUpload(uploadEvent)) {
            uploadId = uploadEvent.getId();

            return true;
        }

        return false;
    }

    /**
     * Saves a different website, derives normalizedWebsite and reloads all state for the new keys.
     * reloadAll also removes the current upload entry. The same string returns false and does
     * nothing.
     */
    public synchronized boolean setWebsite(@NonNull final String website) {
        // equals is case-sensitive, so "Abc" after "abc" is saved and triggers a reload, even
        // though both map to the same normalized keys.
        if (! website.equals(this.website)) {
            if (saveWebsite(website)) {
                this.website = website;
                this.normalizedWebsite = this.website.toLowerCase(Locale.ROOT);

                reloadAll();

                return true;
            }
        }

        return false;
    }

    /**
     * Overwrites the message entry and replaces the object at its index in messages. When exists
     * is false there is no membership check, so mid must still be in messageIds, or set(-1, …)
     * throws IndexOutOfBoundsException after the write.
     */
    public synchronized boolean updateMessage(@NonNull final ChatMessage updatedMessage, final boolean exists) {
        long mid = updatedMessage.getMessageId();

        if (exists && ! containsMessage(mid)) {
            return false;
        }

        if (saveMessage(updatedMessage)) {
            int index = messageIds.indexOf(mid);

            messages.set(index, updatedMessage);

            return true;
        }

        return false;
    }

    /**
     * Changes the URL only when the given event's id equals the stored event's id, then rewrites
     * the entry. Returns false when nothing is stored, the ids differ or the write fails; uploadId
     * is unchanged on success.
     */
    public synchronized boolean updateUploadUrl(@NonNull final BucketUrlUploadGenerateEvent currentEvent, @NonNull final URL currentUrl) {
        BucketUrlUploadGenerateEvent uploadEvent = getUploadEvent();

        if (uploadEvent != null) {
            String currentFileId = currentEvent.getId();
            String uploadFileId = uploadEvent.getId();

            if (currentFileId.equals(uploadFileId)) {
                uploadEvent.setUrl(currentUrl);

                return saveUpload(uploadEvent);
            }
        }

        return false;
    }

    // Stores the settings and the unversioned session under the settings' website keys
    private void refreshSession(@NonNull final SettingsEvent settings) {
        // saveSettings runs only if setWebsite succeeded, so the settings key uses the new
        // normalizedWebsite. setWebsite's reloadAll has already run, so saveSession's copy of the
        // bare-key session also becomes the cached session.
        if (setWebsite(settings.getWebsiteId()) && saveSettings(settings)) {
            SessionJoinedEvent session = getStoredSession();

            if (session != null) {
                // The result is ignored, so a failed copy leaves the settings saved but no
                // website-specific session.
                saveSession(session);
            }
        }
    }
}
