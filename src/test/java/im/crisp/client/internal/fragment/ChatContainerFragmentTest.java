/*
 * Robolectric tests that drive the chat container fragment by sending listener events through
 * ChatHost, then check which child fragments, views, headers and dialogs result. Each test starts
 * by resetting the host and opening a fresh activity. The helpers look up child fragments by tag
 * or by placeholder id in the container's child fragment manager, and wait advances the main
 * looper's clock so that delayed hides get to run. Most events are delivered with ChatHost.send;
 * one test sends from another thread and sees the panel appear only after ChatHost.idle.
 */
package im.crisp.client.internal.fragment;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import im.crisp.client.ChatHost;
import im.crisp.client.R;
import im.crisp.client.external.ChatActivity;
import im.crisp.client.internal.channel.Channels;
import im.crisp.client.internal.content.FileContent;
import im.crisp.client.internal.content.MediaContent;
import im.crisp.client.internal.dialog.ChannelsDialogFragment;
import im.crisp.client.internal.dialog.GalleryDialogFragment;
import im.crisp.client.internal.exception.ChannelsException;
import im.crisp.client.internal.helpdesk.HelpdeskState;
import im.crisp.client.internal.manager.ChatManager;
import im.crisp.client.internal.upload.UploadEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class ChatContainerFragmentTest {

    private static final List<Channels.Channel> CHANNELS =
            Collections.singletonList(new Channels.Channel("Messenger", "https://m.example/site"));

    private ChatActivity activity;

    @Before
    public void setUp() throws Exception {
        // Reset runs before open, so every test gets its activity from a reset host.
        ChatHost.reset();
        activity = ChatHost.open().get();
    }

    private FragmentManager children() {
        // Panels, header and helpdesk are looked up in the container's child manager; only the
        // debug test checks the activity's support manager instead.
        return ChatHost.container(activity).getChildFragmentManager();
    }

    private String text(String tag) {
        // A missing tag makes findFragmentByTag return null and this line throw, so an absent
        // fragment fails the test with an exception rather than an assertion.
        return ((TextView) children().findFragmentByTag(tag).requireView()).getText().toString();
    }

    private Fragment panel(int id) {
        return children().findFragmentById(id);
    }

    /**
     * idleFor moves the paused main looper's clock forward and runs the tasks due in that span,
     * which is how delayed hides become observable.
     */
    private static void wait(int millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * A request opens the panel; the next removes it and hides it after the theme's delay
     */
    private void assertToggles(int placeholder, Class<?> type, Consumer<ChatManager.Listener> request) {
        ChatHost.send(request);
        assertTrue(type.isInstance(panel(placeholder)));
        assertEquals(View.VISIBLE, ChatHost.visibility(activity, placeholder));
        // The second identical request removes the fragment at once, but the placeholder stays
        // visible until the delay passes; 200 ms is waited, while the channels test waits 150 ms.
        ChatHost.send(request);
        assertNull(panel(placeholder));
        wait(200);
        assertEquals(View.GONE, ChatHost.visibility(activity, placeholder));
    }

    @Test
    public void showsTheChatOrTheHelpdeskWithTheirHeader() {
        ChatHost.send(listener -> listener.onChatOpened("Pricing", "https://site.example/pricing"));
        // The chat fragment's root is a ViewGroup whose second child is the WebView that pages
        // load into.
        WebView page = (WebView) ((ViewGroup) children().findFragmentByTag("im.crisp.client.chat").requireView())
                .getChildAt(1);
        assertEquals("https://site.example/pricing", shadowOf(page).getLastLoadedUrl());
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals("Pricing", text("im.crisp.client.header"));

        // The game loads into the same WebView and replaces the header text.
        ChatHost.send(listener -> listener.onGameRequested());
        assertEquals("https://game.crisp.chat/", shadowOf(page).getLastLoadedUrl());
        assertEquals("Game", text("im.crisp.client.header"));

        ChatHost.send(listener -> listener.onHelpdeskRequested());
        // A page titled Billing still leaves the header at "Helpdesk".
        ChatHost.send(listener -> listener.onHelpdeskOpened(new HelpdeskState.Page("Billing")));
        assertTrue(ChatHost.child(activity, "im.crisp.client.helpdesk").isVisible());
        assertFalse(ChatHost.child(activity, "im.crisp.client.chat").isVisible());
        assertEquals("Helpdesk", text("im.crisp.client.header"));
        // Asking for the helpdesk while it is already shown makes the helpdesk fragment display
        // "Helpdesk home".
        ChatHost.send(listener -> listener.onHelpdeskRequested());
        assertEquals("Helpdesk home", text("im.crisp.client.helpdesk"));

        ChatHost.send(listener -> listener.onChatRequested());
        assertTrue(ChatHost.child(activity, "im.crisp.client.chat").isVisible());
        assertFalse(ChatHost.child(activity, "im.crisp.client.helpdesk").isVisible());
        assertEquals("Chat", text("im.crisp.client.header"));
        // Returning to the chat hides the WebView that held the page and the game.
        assertEquals(View.GONE, page.getVisibility());
    }

    @Test
    public void channelsShowFromTheListOrTheErrorAndCloseAfterTheDelay() {
        // A plain error opens no channels panel; only a ChannelsException does, as checked at 131.
        ChatHost.send(listener -> listener.onError(new IllegalStateException()));
        assertNull(panel(R.id.crisp_sdk_fragment_channels_placeholder));
        ChatHost.send(listener -> listener.onChannelsReceived(CHANNELS));
        assertEquals(View.VISIBLE, ChatHost.visibility(activity, R.id.crisp_sdk_fragment_channels_placeholder));
        assertEquals("Messenger: https://m.example/site",
                ((TextView) panel(R.id.crisp_sdk_fragment_channels_placeholder).requireView()).getText().toString());

        // Closing removes the fragment at once; the placeholder turns GONE only after the 150 ms
        // wait.
        ChatHost.send(listener -> listener.onChannelsCloseRequested());
        assertNull(panel(R.id.crisp_sdk_fragment_channels_placeholder));
        assertEquals(View.VISIBLE, ChatHost.visibility(activity, R.id.crisp_sdk_fragment_channels_placeholder));
        wait(150);
        assertEquals(View.GONE, ChatHost.visibility(activity, R.id.crisp_sdk_fragment_channels_placeholder));

        ChatHost.send(listener -> listener.onError(new ChannelsException(CHANNELS)));
        assertTrue(panel(R.id.crisp_sdk_fragment_channels_placeholder) instanceof ChannelsFragment);
    }

    @Test
    public void mediaRequestsToggleThePanelAndAnUploadClosesIt() {
        assertToggles(R.id.crisp_sdk_fragment_media_placeholder, MediaFragment.class,
                listener -> listener.onMediaRequested(false));

        // Opened with true, the media panel closes on either an upload event or received media
        // content.
        ChatHost.send(listener -> listener.onMediaRequested(true));
        ChatHost.send(listener -> listener.onUpload(new UploadEvent()));
        assertNull(panel(R.id.crisp_sdk_fragment_media_placeholder));
        ChatHost.send(listener -> listener.onMediaRequested(true));
        ChatHost.send(listener -> listener.onMediaContent(new MediaContent(null)));
        assertNull(panel(R.id.crisp_sdk_fragment_media_placeholder));
    }

    @Test
    public void feedbackRequestsToggleThePanel() {
        assertToggles(R.id.crisp_sdk_fragment_feedback_placeholder, FeedbackFragment.class,
                listener -> listener.onFeedbackRequested(true));
    }

    @Test
    public void anEventFromAnotherThreadIsHandledOnTheMainThread() throws Exception {
        // notifyListeners runs on a background thread, and join makes sure it has returned, so a
        // null panel at 160 shows that the handling was posted to the main looper rather than run
        // inline.
        Thread network = new Thread(() -> ChatManager.getInstance()
                .notifyListeners(listener -> listener.onFeedbackRequested(true)));
        network.start();
        network.join();
        assertNull(panel(R.id.crisp_sdk_fragment_feedback_placeholder));
        ChatHost.idle();
        assertTrue(panel(R.id.crisp_sdk_fragment_feedback_placeholder) instanceof FeedbackFragment);
    }

    @Test
    public void theGalleryShowsOneFileAtATime() {
        ChatHost.send(listener -> listener.onFileOpened(new FileContent("first.png", null)));
        // The second file does not replace the open gallery: a single tagged fragment remains, and
        // its dialog still has the first file's title.
        ChatHost.send(listener -> listener.onFileOpened(new FileContent("second.png", null)));
        assertTrue(children().findFragmentByTag("im.crisp.client.gallery") instanceof GalleryDialogFragment);
        assertEquals("first.png", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        ChatHost.send(listener -> listener.onGalleryDismissRequested());
        assertNull(children().findFragmentByTag("im.crisp.client.gallery"));
    }

    @Test
    public void confirmRunsTheActionAndDeclineFinishes() {
        // A one-element array lets the lambda set a flag the test can read afterwards.
        boolean[] confirmed = {false};
        ChatContainerFragment.showConfirmDialogFor(ChatHost.container(activity), () -> confirmed[0] = true);
        ChatHost.idle();
        // The positive button runs the action and leaves the activity open; the negative button at
        // 188 finishes it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ChatHost.idle();
        assertTrue(confirmed[0]);
        assertFalse(activity.isFinishing());

        ChatContainerFragment.showConfirmDialogFor(ChatHost.container(activity), () -> { });
        ChatHost.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ChatHost.idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theHiddenDebugButtonOpensTheChannelsDialog() {
        View debug = activity.findViewById(R.id.crisp_sdk_fab_debug);
        assertEquals(View.GONE, debug.getVisibility());
        // performClick fires the listener even though the button is GONE, so the hidden button can
        // still be exercised.
        debug.performClick();
        ChatHost.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Channels", shadowOf(dialog).getTitle().toString());
        // The channels dialog is expected as the second fragment of the activity's own manager,
        // not among the container's children.
        assertTrue(activity.getSupportFragmentManager().getFragments().get(1) instanceof ChannelsDialogFragment);
    }
}
