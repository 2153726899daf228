/*
 * Hosts the chat screen: on view creation it inflates slots for a header, the main content and
 * three overlay panels (channels, media, feedback), adds header, chat and a hidden helpdesk as
 * child fragments, and shows a loading dialog in the parent manager. While the fragment is
 * resumed, a ChatManager listener receives events, re-posts them to the UI thread, checks the
 * fragment is still active and then either swaps chat and helpdesk visibility or adds and removes
 * panel fragments. Each panel fragment and its FrameLayout move together: the container is shown
 * once an add commits, and hidden after a theme-provided delay once a remove commits. Every
 * transaction is skipped when the child or parent manager has already saved its state.
 */
package im.crisp.client.internal.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import im.crisp.client.R;
import im.crisp.client.external.ChatActivity;
import im.crisp.client.external.Crisp;
import im.crisp.client.external.notification.CrispNotificationClient;
import im.crisp.client.internal.cache.ChatCache;
import im.crisp.client.internal.channel.Channels;
import im.crisp.client.internal.common.ThemeUtils;
import im.crisp.client.internal.content.FileContent;
import im.crisp.client.internal.content.MediaContent;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.MessageUpdate;
import im.crisp.client.internal.dialog.ChannelsDialogFragment;
import im.crisp.client.internal.dialog.ConfirmDialogFragment;
import im.crisp.client.internal.dialog.GalleryDialogFragment;
import im.crisp.client.internal.dialog.LoadingDialogFragment;
import im.crisp.client.internal.exception.ChannelsException;
import im.crisp.client.internal.helpdesk.HelpdeskArticle;
import im.crisp.client.internal.helpdesk.HelpdeskCategory;
import im.crisp.client.internal.helpdesk.HelpdeskSearch;
import im.crisp.client.internal.helpdesk.HelpdeskState;
import im.crisp.client.internal.manager.ChatManager;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.upload.UploadEvent;
import im.crisp.client.internal.util.FragmentUtils;
import im.crisp.client.internal.util.PermissionManager;
import im.crisp.client.internal.util.ThreadUtils;
import im.crisp.client.internal.utils.MessageFilter;

import java.util.List;
import java.util.Map;

/**
 * A {@link Fragment} that holds the child fragments of the chat window: header, chat and helpdesk,
 * along with the channels, media and feedback panels.
 */
public final class ChatContainerFragment extends Fragment {

    // Fragment tags
    private static final String TAG_HEADER = "im.crisp.client.header";
    /**
     * Chat and helpdesk share the content placeholder, so they are looked up by tag; a lookup by
     * container id could not tell the two apart.
     */
    private static final String TAG_CHAT = "im.crisp.client.chat";
    private static final String TAG_HELPDESK = "im.crisp.client.helpdesk";
    /**
     * The gallery tag lives in the child fragment manager, while the dialog tag lives in the
     * parent manager, so each lookup must use the matching manager.
     */
    private static final String TAG_GALLERY = "im.crisp.client.gallery";
    private static final String TAG_DIALOG = "im.crisp.client.dialog";
    // Containers
    private FrameLayout channelsContainer;
    /**
     * Panel containers are assigned in onCreateView and are null before it; their visibility is
     * kept in step with whether a fragment sits inside them.
     */
    private FrameLayout mediaContainer;
    private FrameLayout feedbackContainer;
    /**
     * Zero means no theme has been recorded yet; the first themeChanged call stores the current
     * id, and later calls compare against it.
     */
    private int themeId = 0;
    // Handlers
    private final ChatManager.Listener eventListener = new ChatManager.Listener() {
        // Callbacks re-post their work through ThreadUtils.runOnUiThread so view and fragment
        // transactions run on the UI thread, and each handler then checks FragmentUtils.isActive
        // because the fragment can leave its host between posting and running.
        @Override
        public void onHelpdeskOpened(@NonNull HelpdeskState.Page state) {
            ThreadUtils.runOnUiThread(() -> handleHelpdeskOpened(state));
        }

        @Override
        public void onChannelsReceived(@NonNull List<Channels.Channel> channels) {
            ThreadUtils.runOnUiThread(() -> handleChannels(channels));
        }

        @Override
        public void onChatOpened(@NonNull String header, @NonNull String chat) {
            ThreadUtils.runOnUiThread(() -> handleChatOpened(header, chat));
        }

        // The reset flag is not passed on; the request toggles the media panel, opening it when no
        // media fragment is present and closing it otherwise.
        @Override
        public void onMediaRequested(boolean reset) {
            ThreadUtils.runOnUiThread(() -> handleMediaRequest());
        }

        @Override
        public void onConnected() {
        }

        @Override
        public void onDisconnected() {
        }

        @Override
        public void onChannelsCloseRequested() {
            ThreadUtils.runOnUiThread(() -> handleChannelsClose());
        }

        // A reset request and a plain chat request both call showChat(true), so the chat content
        // is reset and the header returns to chat mode in either case.
        @Override
        public void onChatResetRequested() {
            ThreadUtils.runOnUiThread(() -> handleChatReset());
        }

        @Override
        public void onSessionLoaded() {
        }

        @Override
        public void onNotificationPermissionRequested() {
            ThreadUtils.runOnUiThread(() -> handleNotificationPermissionRequest());
        }

        @Override
        public void onChatRequested() {
            ThreadUtils.runOnUiThread(() -> handleChatRequest());
        }

        @Override
        public void onHelpdeskSearchLoaded(@NonNull HelpdeskSearch data) {

        }

        @Override
        public void onHelpdeskCategoryLoaded(@NonNull HelpdeskCategory data) {
        }

        @Override
        public void onHelpdeskStateLoaded(@NonNull HelpdeskState data) {
        }

        @Override
        public void onHelpdeskArticleLoaded(@NonNull HelpdeskArticle data) {
        }

        @Override
        public void onMessageReceived(@NonNull ChatMessage message) {

        }

        @Override
        public void onMessageEdited(@NonNull MessageUpdate.Edit editedMessage) {

        }

        @Override
        public void onSessionJoined(@NonNull SessionJoinedEvent data) {
            ThreadUtils.runOnUiThread(() -> handleSessionJoined(data));
        }

        @Override
        public void onSettingsUpdated(@NonNull SettingsEvent data) {
            ThreadUtils.runOnUiThread(() -> handleSettingsUpdated());
        }

        @Override
        public void onUpload(@NonNull UploadEvent data) {
            ThreadUtils.runOnUiThread(() -> handleUpload());
        }

        // Only ChannelsException errors reach the UI; the channels panel is reopened with the
        // channels that the exception carries, and any other error is ignored by this container.
        @Override
        public void onError(@NonNull Throwable error) {
            if (error instanceof ChannelsException) {
                ThreadUtils.runOnUiThread(() -> handleError(error));
            }
        }

        @Override
        public void onMediaContent(MediaContent data) {
            ThreadUtils.runOnUiThread(() -> handleMediaContent());
        }

        @Override
        public void onFileOpened(@NonNull FileContent file) {
            ThreadUtils.runOnUiThread(() -> handleFileOpened(file));
        }

        @Override
        public void onMessageRead(@NonNull ChatMessage message) {

        }

        @Override
        public void onFeedbackRequested(boolean isAvailable) {
            ThreadUtils.runOnUiThread(() -> handleFeedbackRequest());
        }

        @Override
        public void onTemporaryMessagesRemoved(@NonNull List<Long> temporaryMessagesIds) {

        }

        @Override
        public void onMessageUpdated(@NonNull ChatMessage message) {

        }

        @Override
        public void onMessageDeleted(@NonNull ChatMessage message) {

        }

        @Override
        public void onMessagePending(@NonNull ChatMessage message) {

        }

        @Override
        public void onMessageSent(@NonNull ChatMessage message) {

        }

        @Override
        public void onMessageSendFailed(@NonNull ChatMessage message) {

        }

        // This callback runs on the calling thread without an activity check beyond the type test;
        // only when hosted by ChatActivity is the chat marked closed and the activity finished.
        @Override
        public void onChatClosed() {
            Activity activity = getActivity();
            if (activity instanceof ChatActivity) {
                Crisp.markChatClosed(activity, true);
                activity.finish();
            }
        }

        @Override
        public void onTypingStarted() {

        }

        @Override
        public void onGalleryDismissRequested() {
            // Dismissal goes through the static helper, which in turn checks that the fragment is
            // active and that the child manager has not saved state.
            ThreadUtils.runOnUiThread(() -> closeGallery(ChatContainerFragment.this));
        }

        @Override
        public void onTypingStopped() {
        }

        @Override
        public void onGameRequested() {
            ThreadUtils.runOnUiThread(() -> handleGameRequest());
        }

        @Override
        public void onHelpdeskRequested() {
            ThreadUtils.runOnUiThread(() -> handleHelpdeskRequest());
        }

        private void handleHelpdeskOpened(HelpdeskState.Page state) {
            if (FragmentUtils.isActive(ChatContainerFragment.this)) {
                ChatContainerFragment.this.openHelpdesk(state);
            }
        }

        private void handleChannels(List<Channels.Channel> channels) {
            if (FragmentUtils.isActive(ChatContainerFragment.this)) {
                showChannelsFor(ChatContainerFragment.this, channels);
            }
        }

        // Joining a session ends the loading phase: the loading dialog is dismissed and the root
        // view made visible, the feedback panel is closed when the session state asks for it, and
        // push-token registration starts.
        private void handleSessionJoined(SessionJoinedEvent data) {
            if (FragmentUtils.isActive(ChatContainerFragment.this)) {
                View view = getView();
                if (view != null) {
                    dismissDialogFor(ChatContainerFragment.this);
                    view.setVisibility(View.VISIBLE);
                }
                // This check runs even when getView returned null, so feedback can be closed
                // without the view being made visible.
                if (data.getSessionState().shouldHideFeedback()) {
                    closeFeedbackFor(ChatContainerFragment.this);
                }
                registerPushTokenFor(ChatContainerFragment.this);
            }
        }

        private void handleSettingsUpdated() {
            if (FragmentUtils.isActive(ChatContainerFragment.this)) {
                themeChangedFor(ChatContainerFragment.this);
            }
        }

        private void handleUpload() {
            if (FragmentUtils.isActive(ChatContainerFragment.this)) {
                closeMediaFor(ChatContainerFragment.this);
            }
        }

        private void handleChatOpened(String header, String chat) {
            if (FragmentUtils.isActive(ChatContainerFragment.this)) {
                ChatContainerFragment.this.openChat(header, chat);
            }
        }

        // The cast holds because onError forwards only ChannelsException instances to this
        // handler.
        private void handleError(Throwable error) {
            showChannelsFor(ChatContainerFragment.this, ((ChannelsException) error).getChannels());
        }

        // No active check is made here because showGallery performs its own FragmentUtils.isActive
        // and saved-state checks.
        private void handleFileOpened(FileContent file) {
            showGalleryFor(ChatContainerFragment.this, file);
        }

        private void handleMediaRequest() {
            if (FragmentUtils.isActive(ChatContainerFragment.this)) {
                toggleMediaFor(ChatContainerFragment.this);
            }
        }

        // Receiving media content closes the media panel, the same as a finished upload.
        private void handleMediaContent() {
            if (FragmentUtils.isActive(ChatContainerFragment.this)) {
                closeMediaFor(ChatContainerFragment.this);
            }
        }

        private void handleFeedbackRequest() {
            if (FragmentUtils.isActive(ChatContainerFragment.this)) {
                toggleFeedbackFor(ChatContainerFragment.this);
            }
        }

        private void handleNotificationPermissionRequest() {
            if (FragmentUtils.isActive(ChatContainerFragment.this)) {
                requestNotificationPermissionFor(ChatContainerFragment.this);
            }
        }

        private void handleChannelsClose() {
            if (FragmentUtils.isActive(ChatContainerFragment.this)) {
                closeChannelsFor(ChatContainerFragment.this);
            }
        }

        private void handleChatReset() {
            if (FragmentUtils.isActive(ChatContainerFragment.this)) {
                // Passing true makes applyChatState reset the chat fragment and put the header
                // into chat mode, ignoring any page or game previously shown.
                ChatContainerFragment.this.showChat(true);
            }
        }

        private void handleChatRequest() {
            if (FragmentUtils.isActive(ChatContainerFragment.this)) {
                ChatContainerFragment.this.showChat(true);
            }
        }

        // Declared static and given the fragment explicitly, unlike the other handlers, which use
        // the enclosing instance.
        private static void closeGallery(ChatContainerFragment fragment) {
            dismissGalleryFor(fragment);
        }

        private void handleGameRequest() {
            if (FragmentUtils.isActive(ChatContainerFragment.this)) {
                ChatContainerFragment.this.openGameWebsite();
            }
        }

        private void handleHelpdeskRequest() {
            if (FragmentUtils.isActive(ChatContainerFragment.this)) {
                // Passing true resets the helpdesk content and switches the header to helpdesk
                // mode after the show and hide transaction commits.
                ChatContainerFragment.this.showHelpdesk(true);
            }
        }
    };

    /**
     * These static helpers each forward to the matching private instance method of the given
     * fragment, which is how the listener's handlers reach that private behaviour.
     */
    public static void dismissGalleryFor(ChatContainerFragment child) {
        child.dismissGallery();
    }

    public static void registerPushTokenFor(ChatContainerFragment child) {
        child.registerPushToken();
    }

    public static void themeChangedFor(ChatContainerFragment child) {
        child.themeChanged();
    }

    public static void closeChannelsFor(ChatContainerFragment child) {
        child.closeChannels();
    }

    public static void toggleFeedbackFor(ChatContainerFragment child) {
        child.toggleFeedback();
    }

    public static void requestNotificationPermissionFor(ChatContainerFragment child) {
        child.requestNotificationPermission();
    }

    public static void closeMediaFor(ChatContainerFragment child) {
        child.closeMedia();
    }

    public static void toggleMediaFor(ChatContainerFragment child) {
        child.toggleMedia();
    }

    public static void dismissDialogFor(ChatContainerFragment child) {
        child.dismissDialog();
    }

    public static void closeFeedbackFor(ChatContainerFragment child) {
        child.closeFeedback();
    }

    public static void showGalleryFor(ChatContainerFragment child, FileContent file) {
        child.showGallery(file);
    }

    /**
     * The runnable is run only if the user confirms; declining finishes the host activity instead.
     */
    public static void showConfirmDialogFor(ChatContainerFragment child, Runnable r) {
        child.showConfirmDialog(r);
    }

    public static void showChannelsFor(ChatContainerFragment child, List<Channels.Channel> channels) {
        child.showChannels(channels);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Registration spans onAttach to onDetach, so permission requests can only be made while
        // this fragment is attached.
        PermissionManager.getInstance().register(this);
    }

    /**
     * Runs on every view creation, including after recreation, so the loading dialog and theme
     * check repeat each time the view is rebuilt.
     */
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.crisp_sdk_fragment_content, container, false);
        // Initialize containers
        channelsContainer = view.findViewById(R.id.crisp_sdk_fragment_channels_placeholder);
        mediaContainer = view.findViewById(R.id.crisp_sdk_fragment_media_placeholder);
        feedbackContainer = view.findViewById(R.id.crisp_sdk_fragment_feedback_placeholder);
        FloatingActionButton fab = view.findViewById(R.id.crisp_sdk_fab_debug);
        fab.setVisibility(View.GONE);
        fab.setOnClickListener(this::onDebugClick);
        // Child fragments are added only on first creation; after recreation the child manager
        // restores them itself, and adding them again would stack duplicates in the same
        // placeholders.
        if (savedInstanceState == null) {
            initFragments();
        }
        // On the first view creation this records the theme id; on a rebuilt view with a stored id
        // it compares and may recreate the activity.
        themeChanged();
        // The loading dialog stays up until a session-joined event dismisses it.
        showLoadingDialog();
        return view;
    }

    @Override
    public void onDetach() {
        PermissionManager.getInstance().unregister(this);
        super.onDetach();
    }

    /**
     * The listener is removed before the superclass pause, so no events are handled while the
     * fragment is paused, and the add in onResume re-subscribes it.
     */
    @Override
    public void onPause() {
        ChatManager.getInstance().removeListener(eventListener);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        ChatManager.getInstance().addListener(eventListener);
    }

    /**
     * The gallery is shown through the child manager, so it is looked up there; dismissing after
     * state is saved would commit a transaction, which the fragment library rejects with
     * IllegalStateException.
     */
    private void dismissGallery() {
        if (FragmentUtils.isActive(this)) {
            FragmentManager fm = getChildFragmentManager();
            if (!fm.isStateSaved()) {
                Fragment gallery = fm.findFragmentByTag(TAG_GALLERY);
                if (gallery instanceof GalleryDialogFragment) {
                    ((GalleryDialogFragment) gallery).dismiss();
                }
            }
        }
    }

    /**
     * The loading dialog was shown in the parent manager under TAG_DIALOG; only a
     * LoadingDialogFragment is dismissed, so a confirm dialog under the same tag stays open.
     */
    private void dismissDialog() {
        if (isAdded()) {
            FragmentManager fm = getParentFragmentManager();
            if (!fm.isStateSaved()) {
                DialogFragment dialog = (DialogFragment) fm.findFragmentByTag(TAG_DIALOG);
                if (dialog instanceof LoadingDialogFragment) {
                    dialog.dismiss();
                }
            }
        }
    }

    /**
     * The container stays visible until the removal commits and the theme delay passes; with no
     * fragment present it is hidden at once.
     */
    private void closeChannels() {
        FragmentManager fm = getChildFragmentManager();
        if (!fm.isStateSaved()) {
            Fragment channelsFr = fm.findFragmentById(R.id.crisp_sdk_fragment_channels_placeholder);
            if (channelsFr != null) {
                // Remove the fragment, then hide the container once the removal is committed
                FragmentTransaction ft = fm.beginTransaction();
                ft.remove(channelsFr);
                ft.runOnCommit(this::hideChannelsDelayed);
                ft.commit();
            } else {
                // There is no fragment inside of channels container, hide it right away
                channelsContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Mirrors closeChannels for the feedback slot, using hideFeedbackDelayed for the deferred
     * hide.
     */
    private void closeFeedback() {
        FragmentManager fm = getChildFragmentManager();
        if (!fm.isStateSaved()) {
            Fragment feedbackFr = fm.findFragmentById(R.id.crisp_sdk_fragment_feedback_placeholder);
            if (feedbackFr != null) {
                // Remove the fragment, then hide the container once the removal is committed
                FragmentTransaction ft = fm.beginTransaction();
                ft.remove(feedbackFr);
                ft.runOnCommit(this::hideFeedbackDelayed);
                ft.commit();
            } else {
                // There is no fragment inside of feedback container, hide it right away
                feedbackContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Mirrors closeChannels for the media slot, using hideMediaDelayed for the deferred hide.
     */
    private void closeMedia() {
        FragmentManager fm = getChildFragmentManager();
        if (!fm.isStateSaved()) {
            Fragment mediaFr = fm.findFragmentById(R.id.crisp_sdk_fragment_media_placeholder);
            if (mediaFr != null) {
                // Remove the fragment, then hide the container once the removal is committed
                FragmentTransaction ft = fm.beginTransaction();
                ft.remove(mediaFr);
                ft.runOnCommit(this::hideMediaDelayed);
                ft.commit();
            } else {
                // There is no fragment inside of media container, hide it right away
                mediaContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * All three children are added in one transaction: the helpdesk is added and immediately
     * hidden, so after the commit the chat is the visible content under the header.
     */
    private void initFragments() {
        if (FragmentUtils.isActive(this)) {
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.add(R.id.crisp_sdk_fragment_header_placeholder, new HeaderFragment(), TAG_HEADER);
            // We keep both fragments attached, so we pick which fragment to show using `show` and `hide` APIs
            HelpdeskFragment helpdeskFr = new HelpdeskFragment();
            ft.add(
                    R.id.crisp_sdk_fragment_content_placeholder,
                    helpdeskFr,
                    TAG_HELPDESK).hide(helpdeskFr);
            ft.add(
                    R.id.crisp_sdk_fragment_content_placeholder,
                    new ChatFragment(),
                    TAG_CHAT);
            ft.commit();
        }
    }

    /**
     * Presence is judged by the fragment in the slot, not the container's visibility, so during a
     * delayed hide the panel already counts as closed and a toggle would add a new fragment.
     */
    private boolean isFeedbackShown() {
        Fragment feedbackFr = getChildFragmentManager().findFragmentById(R.id.crisp_sdk_fragment_feedback_placeholder);
        return feedbackFr != null;
    }

    private boolean isMediaShown() {
        Fragment mediaFr = getChildFragmentManager().findFragmentById(R.id.crisp_sdk_fragment_media_placeholder);
        return mediaFr != null;
    }

    private void hideChannelsContainer() {
        channelsContainer.setVisibility(View.GONE);
    }

    /**
     * Shows the helpdesk
     *
     * @param reset Indicates whether the helpdesk content should be reset
     */
    public void showHelpdesk(boolean reset) {
        // A null page means applyHelpdeskState only resets or leaves the helpdesk content as it
        // is, then sets the header to helpdesk mode.
        updateHelpdeskFragments(reset, null);
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from API level 33 (TIRAMISU), so on older
     * devices nothing is requested.
     */
    private void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Context ctx = requireContext();
            PermissionManager.getInstance().request(this,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    ctx.getString(
                            R.string.crisp_sdk_permission_notification_title,
                            MessageFilter.getDisplayName(ctx)
                    ),
                    ctx.getString(R.string.crisp_sdk_permission_notification_why),
                    R.string.crisp_sdk_chat_chat_message_text_notification_pick_ok,
                    R.string.crisp_sdk_chat_chat_message_text_notification_pick_nothanks,
                    ThemeUtils.Colors.getThemeColor().getRegular(ctx),
                    ChatContainerFragment::onNotificationPermissionResult);
        }
    }

    /**
     * The result map is keyed by permission name; a missing entry or a false value leaves
     * ChatManager unnotified.
     */
    private static void onNotificationPermissionResult(Map<String, Boolean> result) {
        Boolean notificationState = result.get(Manifest.permission.POST_NOTIFICATIONS);
        if (Boolean.TRUE.equals(notificationState)) {
            ChatManager.getInstance().onNotificationPermissionGranted();
        }
    }

    /**
     * Shows a ChannelsDialogFragment in the parent manager with no tag, so it is not found by
     * dismissDialog or clearDialogs.
     */
    private void onDebugClick(View view) {
        if (FragmentUtils.isActive(this)) {
            ChannelsDialogFragment.newInstance().show(getParentFragmentManager(), null);
        }
    }

    /**
     * Conditionally updates the chat and header fragments based on the provided header and chat IDs
     *
     * @param reset       Indicates whether the chat content should be reset
     * @param chatContent Chat Fragment
     * @param header      Header Fragment
     * @param headerId    Provided header ID
     * @param chatId      Provided chat ID
     */
    private static void applyChatState(
            boolean reset,
            Fragment chatContent,
            Fragment header,
            String headerId,
            String chatId) {
        // Cases in order: reset ignores both ids and resets chat with a chat header; both ids set
        // opens that page and titles the header with headerId; only chatId set opens the game;
        // neither set keeps the content and picks the header from whether a page, a game or plain
        // chat is open. For example openChat("h", "c") takes the first non-reset branch, while
        // openGameWebsite passes a null header and so takes the game branch.
        if (!reset) {
            if (headerId != null && chatId != null) {
                ((ChatFragment) chatContent).openPage(chatId);
                ((HeaderFragment) header).setPageTitle(headerId);
            } else {
                ChatFragment chatFr = (ChatFragment) chatContent;
                if (chatId != null) {
                    chatFr.openGame();
                    ((HeaderFragment) header).showGameHeader();
                } else {
                    if (chatFr.isPageOpen()) {
                        ((HeaderFragment) header).showPageHeader();
                    } else if (chatFr.isGameOpen()) {
                        ((HeaderFragment) header).showGameHeader();
                    } else {
                        ((HeaderFragment) header).setMode(HeaderFragment.HeaderMode.CHAT);
                    }
                }
            }
        } else {
            ((ChatFragment) chatContent).reset();
            ((HeaderFragment) header).setMode(HeaderFragment.HeaderMode.CHAT);
        }
    }

    /**
     * @param reset    Indicates whether the helpdesk content should be reset
     * @param helpdesk Helpdesk Fragment
     * @param page     Provided Helpdesk state
     * @param header   Header Fragment
     */
    private static void applyHelpdeskState(
            boolean reset,
            Fragment helpdesk,
            HelpdeskState.Page page,
            Fragment header) {
        // Reset takes precedence over a page; with no reset and a null page the helpdesk keeps its
        // content, but the header is switched to helpdesk mode in all three cases.
        if (reset) {
            ((HelpdeskFragment) helpdesk).reset();
        } else if (page != null) {
            ((HelpdeskFragment) helpdesk).open(page);
        }
        // The type test also covers a null header, since updateHelpdeskFragments passes the tag
        // lookup result unchecked.
        if (header instanceof HeaderFragment) {
            ((HeaderFragment) header).setMode(HeaderFragment.HeaderMode.HELPDESK);
        }
    }

    /**
     * @param context Application context
     * @param token   Notification token
     */
    private static void sendPushToken(Context context, String token) {
        // A null token from the fetch callback is dropped without sending anything.
        if (token != null) {
            CrispNotificationClient.sendTokenToCrisp(context, token);
        }
    }

    /**
     * Removes the currently tagged dialog, if any
     *
     * @param fm Fragment Manager instance attached to the Activity
     */
    private void clearDialogs(@NonNull FragmentManager fm) {
        // The transaction is committed and added to the back stack even when no tagged dialog
        // exists.
        FragmentTransaction ft = fm.beginTransaction();
        Fragment dialogFr = fm.findFragmentByTag(TAG_DIALOG);
        if (dialogFr != null) {
            ft.remove(dialogFr);
        }
        ft.addToBackStack(null).commit();
    }

    /**
     * When a channels fragment already exists, only the container is shown again and the list
     * passed in is not applied to it.
     */
    private void showChannels(@NonNull List<Channels.Channel> channels) {
        FragmentManager fm = getChildFragmentManager();
        if (!fm.isStateSaved()) {
            Fragment channelsFr = fm.findFragmentById(R.id.crisp_sdk_fragment_channels_placeholder);
            if (channelsFr == null) {
                // Add the fragment, then show the container once the transaction is committed
                FragmentTransaction ft = fm.beginTransaction();
                ft.add(R.id.crisp_sdk_fragment_channels_placeholder, new ChannelsFragment(channels));
                ft.runOnCommit(this::showChannelsContainer);
                ft.commit();
            } else {
                // There is already a fragment, show the container right away
                channelsContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Conditionally updates fragments based on the header and chat IDs
     *
     * @param headerId Provided header ID
     * @param chatId   Provided chat ID
     */
    public void openChat(@NonNull String headerId, @NonNull String chatId) {
        // Both ids are non-null, so applyChatState opens that page and sets the header title from
        // headerId.
        updateChatFragments(false, headerId, chatId);
    }

    /**
     * Shows the chat, optionally resetting its content
     *
     * @param reset Indicates whether the chat content should be reset
     */
    public void showChat(boolean reset) {
        updateChatFragments(reset, null, null);
    }

    /**
     * Conditionally updates {@link ChatFragment} and {@link HeaderFragment}
     *
     * @param reset    Indicates whether the chat content should be reset
     * @param headerId Provided header ID
     * @param chatId   Provided chat ID
     */
    private void updateChatFragments(boolean reset, String headerId, String chatId) {
        // Helpdesk hide and chat show go in one transaction, and applyChatState is deferred with
        // runOnCommit so it acts on the fragments after their visibility has changed; if no
        // ChatFragment is found, only the helpdesk hide is committed.
        if (FragmentUtils.isActive(this)) {
            FragmentManager fm = getChildFragmentManager();
            if (!fm.isStateSaved()) {
                FragmentTransaction ft = fm.beginTransaction();
                Fragment helpdeskFr = fm.findFragmentByTag(TAG_HELPDESK);
                if (helpdeskFr != null && helpdeskFr.isVisible()) {
                    ft.hide(helpdeskFr);
                }
                Fragment chatFr = fm.findFragmentByTag(TAG_CHAT);
                if (chatFr instanceof ChatFragment) {
                    if (!chatFr.isVisible()) {
                        ft.show(chatFr);
                    }
                    Fragment headerFr = fm.findFragmentByTag(TAG_HEADER);
                    if (headerFr instanceof HeaderFragment) {
                        // Update the child fragments once the transaction is committed
                        ft.runOnCommit(() -> applyChatState(reset, chatFr, headerFr, headerId, chatId));
                    }
                }
                ft.commit();
            }
        }
    }

    /**
     * Any current tagged dialog is removed first so the confirm dialog becomes the only one under
     * TAG_DIALOG in the parent manager.
     */
    private void showConfirmDialog(Runnable whenCloseConfirmed) {
        if (FragmentUtils.isActive(this)) {
            FragmentManager fm = getParentFragmentManager();
            if (!fm.isStateSaved()) {
                clearDialogs(fm);
                ConfirmDialogFragment.newInstance(new ConfirmDialogFragment.ConfirmDialogListener() {
                    @Override
                    public void onConfirm() {
                        whenCloseConfirmed.run();
                    }

                    @Override
                    public void onDecline() {
                        // Close the Activity
                        Activity activity = getActivity();
                        if (activity != null) {
                            activity.finish();
                        }
                    }
                }).show(fm, TAG_DIALOG);
            }
        }
    }

    /**
     * Initializes and shows {@link GalleryDialogFragment} dialog with selected {@link FileContent}
     *
     * @param file Selected file
     */
    private void showGallery(@NonNull FileContent file) {
        // Only one gallery can be open: while a fragment with the gallery tag exists, a newly
        // requested file is ignored.
        if (FragmentUtils.isActive(this)) {
            FragmentManager fm = getChildFragmentManager();
            if (!fm.isStateSaved()) {
                if (fm.findFragmentByTag(TAG_GALLERY) == null) {
                    GalleryDialogFragment.newInstance(file).show(fm, TAG_GALLERY);
                }
            }
        }
    }

    /**
     * Opens Helpdesk by conditionally updating {@link HeaderFragment} and {@link HelpdeskFragment}
     *
     * @param helpdesk Selected Helpdesk state
     */
    public void openHelpdesk(@NonNull HelpdeskState.Page helpdesk) {
        updateHelpdeskFragments(false, helpdesk);
    }

    /**
     * Conditionally updates {@link HelpdeskFragment} and {@link HeaderFragment}
     *
     * @param reset    Indicates whether the Helpdesk content should be reset
     * @param helpdesk Selected Helpdesk state
     */
    private void updateHelpdeskFragments(boolean reset, HelpdeskState.Page helpdesk) {
        // Mirror of updateChatFragments: chat is hidden, helpdesk shown, and the content and
        // header update waits for the commit; the header is not type-checked here because
        // applyHelpdeskState checks it.
        FragmentManager fm = getChildFragmentManager();
        if (!fm.isStateSaved()) {
            FragmentTransaction ft = fm.beginTransaction();
            Fragment chatFr = fm.findFragmentByTag(TAG_CHAT);
            if (chatFr != null && chatFr.isVisible()) {
                ft.hide(chatFr);
            }
            Fragment helpdeskFr = fm.findFragmentByTag(TAG_HELPDESK);
            if (helpdeskFr instanceof HelpdeskFragment) {
                if (!helpdeskFr.isVisible()) {
                    ft.show(helpdeskFr);
                }
                Fragment headerFr = fm.findFragmentByTag(TAG_HEADER);
                // Update the child fragments once the transaction is committed
                ft.runOnCommit(() -> applyHelpdeskState(reset, helpdeskFr, helpdesk, headerFr));
            }
            ft.commit();
        }
    }

    /**
     * One integer attribute is read from the theme as the delay in milliseconds, with 150 used
     * when the theme does not set it; the TypedArray is recycled before posting.
     */
    private void hideChannelsDelayed() {
        // Hide the container after the duration set in the theme
        TypedArray ta = channelsContainer.getContext().getTheme().obtainStyledAttributes(
                new int[]{m9.c_2.L});
        int duration = ta.getInt(0, 150);
        ta.recycle();
        // postDelayed runs the hide on the container's UI thread after the delay, so the container
        // outlives the removed fragment briefly.
        channelsContainer.postDelayed(this::hideChannelsContainer, duration);
    }

    private void hideFeedbackContainer() {
        feedbackContainer.setVisibility(View.GONE);
    }

    /**
     * Same pattern as hideChannelsDelayed, but with a different theme attribute and a 200 ms
     * default.
     */
    private void hideFeedbackDelayed() {
        // Hide the container after the duration set in the theme
        TypedArray ta = feedbackContainer.getContext().getTheme().obtainStyledAttributes(
                new int[]{m9.c_2.M});
        int duration = ta.getInt(0, 200);
        ta.recycle();
        feedbackContainer.postDelayed(this::hideFeedbackContainer, duration);
    }

    private void hideMediaContainer() {
        mediaContainer.setVisibility(View.GONE);
    }

    /**
     * Reads the same theme attribute as the feedback delay, so media and feedback panels hide
     * after equal durations.
     */
    private void hideMediaDelayed() {
        // Hide the container after the duration set in the theme
        TypedArray ta = mediaContainer.getContext().getTheme().obtainStyledAttributes(
                new int[]{m9.c_2.M});
        int duration = ta.getInt(0, 200);
        ta.recycle();
        mediaContainer.postDelayed(this::hideMediaContainer, duration);
    }

    private void showChannelsContainer() {
        channelsContainer.setVisibility(View.VISIBLE);
    }

    private void showFeedbackContainer() {
        feedbackContainer.setVisibility(View.VISIBLE);
    }

    private void showMediaContainer() {
        mediaContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Adding commits before the container becomes visible; if a feedback fragment is already
     * present the container is shown directly without adding another.
     */
    private void showFeedback() {
        FragmentManager fm = getChildFragmentManager();
        if (!fm.isStateSaved()) {
            Fragment feedbackFr = fm.findFragmentById(R.id.crisp_sdk_fragment_feedback_placeholder);
            if (feedbackFr == null) {
                // Add the fragment, then show the container once the transaction is committed
                FragmentTransaction ft = fm.beginTransaction();
                ft.add(R.id.crisp_sdk_fragment_feedback_placeholder, new FeedbackFragment());
                ft.runOnCommit(this::showFeedbackContainer);
                ft.commit();
            } else {
                // There is already a fragment, show the container right away
                feedbackContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Unlike the other dialog methods, this does not check isStateSaved before clearing and
     * showing, and it is called from onCreateView.
     */
    private void showLoadingDialog() {
        FragmentManager fm = getParentFragmentManager();
        // Only one dialog is shown at a time, so the current one is removed first
        clearDialogs(fm);
        LoadingDialogFragment.newInstance().show(fm, TAG_DIALOG);
    }

    /**
     * Same add-then-show pattern as showFeedback, placing a MediaFragment in the media slot.
     */
    private void showMedia() {
        FragmentManager fm = getChildFragmentManager();
        if (!fm.isStateSaved()) {
            Fragment mediaFr = fm.findFragmentById(R.id.crisp_sdk_fragment_media_placeholder);
            if (mediaFr == null) {
                // Add the fragment, then show the container once the transaction is committed
                FragmentTransaction ft = fm.beginTransaction();
                ft.add(R.id.crisp_sdk_fragment_media_placeholder, new MediaFragment());
                ft.runOnCommit(this::showMediaContainer);
                ft.commit();
            } else {
                // There is already a fragment, show the container right away
                mediaContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Open state is taken from fragment presence in the feedback slot, so two rapid toggles during
     * a pending removal both see the slot empty.
     */
    private void toggleFeedback() {
        if (isFeedbackShown()) {
            closeFeedback();
        } else {
            showFeedback();
        }
    }

    private void toggleMedia() {
        if (isMediaShown()) {
            closeMedia();
        } else {
            showMedia();
        }
    }

    /**
     * Applies the cached notification settings and sends the notification token, fetching it first when none is cached
     */
    private void registerPushToken() {
        // Nothing happens unless CrispNotificationClient reports notifications as enabled.
        if (CrispNotificationClient.isEnabled()) {
            Context context = requireContext();
            ChatCache cache = ChatCache.initialize(context);
            SettingsEvent settings = cache.getSettings();
            if (settings != null) {
                // The notification channel is configured from cached settings only when settings
                // have been cached; otherwise the client keeps its current channel setup.
                CrispNotificationClient.configure(context, settings.getNotificationChannelId(),
                        settings.getNotificationChannelName());
            }
            // A cached token goes to ChatManager, while a freshly fetched token is sent straight
            // through CrispNotificationClient instead.
            String token = cache.getNotificationToken();
            if (token != null) {
                ChatManager.getInstance().updatePushToken(token);
            } else {
                CrispNotificationClient.fetchToken(fetchedToken -> sendPushToken(context, fetchedToken));
            }
        }
    }

    /**
     * Recreates the chat Activity if the theme has changed since the first check
     */
    private void themeChanged() {
        // requireContext throws if the fragment is not attached, so this must run only while
        // attached.
        Context context = requireContext();
        if (themeId == 0) {
            themeId = ThemeUtils.getThemeId(context);
        } else {
            Activity activity = getActivity();
            if (activity instanceof ChatActivity) {
                // A different theme id dismisses the loading dialog and recreates the activity so
                // the new theme applies; an unchanged id only asks the activity to reapply its
                // settings.
                if (ThemeUtils.getThemeId(context) != themeId) {
                    dismissDialog();
                    activity.recreate();
                } else {
                    ((ChatActivity) activity).applySettings();
                }
            }
        }
    }

    /**
     * Opens the game page in the chat
     */
    public void openGameWebsite() {
        // Passes a null header and non-null chat id, which routes applyChatState to openGame and
        // the game header; the address string itself is not forwarded to the chat fragment.
        updateChatFragments(false, null, "https://game.crisp.chat/");
    }
}
