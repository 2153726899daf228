/*
 * Robolectric tests of the chat activity against the stub ChatService. They check that the window
 * stays invisible behind a loading dialog until the session joins, and that a recreated or second
 * activity keeps the same session. They check that feedback and push tokens follow the joined
 * session state and the notification switch, and that the permission dialog's buttons decide
 * whether the token is sent. They check that theme colours are reapplied or recreate the activity,
 * and that a close finishes only ChatActivity. Each test starts from reset singletons.
 */
package im.crisp.client.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.util.TypedValue;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import im.crisp.client.ChatHost;
import im.crisp.client.R;
import im.crisp.client.external.notification.CrispNotificationClient;
import im.crisp.client.internal.cache.ChatCache;
import im.crisp.client.internal.dialog.LoadingDialogFragment;
import im.crisp.client.internal.fragment.ChatContainerFragment;
import im.crisp.client.internal.fragment.FeedbackFragment;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.stub.ChatService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    @Before
    public void setUp() throws Exception {
        ChatHost.reset();
    }

    /**
     * Throws NullPointerException when no session has been saved in the cache.
     */
    private static String sessionId() {
        return ChatCache.getInstance().getSession().getSessionId();
    }

    @Test
    public void opensTheChatWindowAndRevealsItOnceTheSessionJoins() {
        Crisp.configure(RuntimeEnvironment.getApplication(), ChatHost.WEBSITE);
        // Built without setup, so the listener below is in place before onCreate starts the join.
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class);
        ChatActivity activity = controller.get();
        // This listener comes first: it sees the window as it is before the join reaches it
        List<Object> atJoin = new ArrayList<>();
        ChatHost.listen("onSessionJoined", args -> {
            // Records the container's visibility, as an Integer, and the dialog fragment at the
            // moment the join is delivered.
            atJoin.add(ChatHost.container(activity).requireView().getVisibility());
            atJoin.add(activity.getSupportFragmentManager().findFragmentByTag("im.crisp.client.dialog"));
        });
        // setup creates the activity; draining the looper then delivers the join and whatever it
        // triggers.
        controller.setup();
        ChatHost.idle();
        // At join time the container is INVISIBLE and the loading dialog is showing.
        assertEquals(View.INVISIBLE, atJoin.get(0));
        assertTrue(atJoin.get(1) instanceof LoadingDialogFragment);

        // Once the join is handled, the container is visible, the dialog is gone, the header and
        // chat show, and the helpdesk does not.
        View view = ChatHost.container(activity).requireView();
        assertEquals(View.VISIBLE, view.getVisibility());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("im.crisp.client.dialog"));
        assertTrue(ChatHost.child(activity, "im.crisp.client.header").isVisible());
        assertTrue(ChatHost.child(activity, "im.crisp.client.chat").isVisible());
        assertFalse(ChatHost.child(activity, "im.crisp.client.helpdesk").isVisible());
        assertEquals(ChatHost.WEBSITE, ChatCache.getInstance().getSettings().getWebsiteId());
    }

    @Test
    public void aRecreatedOrSecondChatActivityJoinsTheSameSession() {
        ActivityController<ChatActivity> controller = ChatHost.open();
        String session = sessionId();
        // recreate builds a new activity instance; the session id must survive it and a second
        // open.
        controller.recreate();
        ChatHost.idle();
        assertEquals(session, sessionId());
        ChatHost.open();
        assertEquals(session, sessionId());
    }

    @Test
    public void feedbackClosesWhenTheJoinedSessionSaysSo() {
        ChatActivity activity = ChatHost.open().get();
        // Feedback is requested, then a join whose state flag is false keeps the feedback panel; a
        // join with the flag true removes it.
        ChatHost.send(listener -> listener.onFeedbackRequested(true));
        ChatHost.send(listener -> listener.onSessionJoined(
                new SessionJoinedEvent("s2", new SessionJoinedEvent.SessionState(false))));
        assertTrue(ChatHost.container(activity).getChildFragmentManager()
                .findFragmentById(R.id.crisp_sdk_fragment_feedback_placeholder) instanceof FeedbackFragment);

        ChatHost.send(listener -> listener.onSessionJoined(
                new SessionJoinedEvent("s2", new SessionJoinedEvent.SessionState(true))));
        assertNull(ChatHost.container(activity).getChildFragmentManager()
                .findFragmentById(R.id.crisp_sdk_fragment_feedback_placeholder));
    }

    @Test
    public void pushTokenIsRegisteredOnJoinOnlyWithNotificationsOn() {
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // With notifications off, as reset leaves them, no token is sent and no chat channel
        // exists.
        ChatHost.open();
        assertNull(ChatService.getInstance().getPushToken(sessionId()));
        assertNull(notifications.getNotificationChannel("chat"));

        // Fetched when none is cached, then cached and sent
        CrispNotificationClient.setEnabled(true);
        ChatHost.open();
        String fetched = ChatCache.getInstance().getNotificationToken();
        assertNotNull(fetched);
        assertEquals(fetched, ChatService.getInstance().getPushToken(sessionId()));
        // Enabling notifications also creates a channel with id chat and name Chat.
        assertEquals("Chat", notifications.getNotificationChannel("chat").getName());

        // A cached token is sent as it is
        ChatCache.getInstance().setNotificationToken("cached-token");
        // Each open joins again and sends whatever token is cached at that moment.
        ChatHost.open();
        assertEquals("cached-token", ChatService.getInstance().getPushToken(sessionId()));
    }

    @Test
    public void grantingTheNotificationPermissionSendsTheToken() {
        ChatActivity activity = ChatHost.open().get();
        // A token is cached first, so the permission answer is the only thing deciding whether it
        // is sent.
        ChatCache.getInstance().setNotificationToken("cached-token");

        ChatHost.send(listener -> listener.onNotificationPermissionRequested());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // In this environment the title names the app as im.crisp.client.
        assertEquals("Allow im.crisp.client to send you notifications?", shadowOf(dialog).getTitle().toString());
        // No thanks answers with every permission false, so no token reaches the service.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ChatHost.idle();
        assertNull(ChatService.getInstance().getPushToken(sessionId()));

        ChatHost.send(listener -> listener.onNotificationPermissionRequested());
        // Ok launches the system request, which Robolectric records on the activity instead of
        // showing a prompt.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ChatHost.idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        // Answering by hand with GRANTED reaches the launcher's result handler, which calls the
        // parked callback and sends the token.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        ChatHost.idle();
        assertEquals("cached-token", ChatService.getInstance().getPushToken(sessionId()));
    }

    @Test
    public void aNewThemeColourRecreatesTheActivityTheSameOneReappliesSettings() {
        ActivityController<ChatActivity> controller = ChatHost.open();
        ChatActivity before = controller.get();
        // Zeroed so the check below proves that the settings were reapplied to this same window.
        before.getWindow().setStatusBarColor(0);
        // blue keeps the activity: its status bar becomes 0xFF1972F5 without recreation.
        ChatService.getInstance().updateSettings(new SettingsEvent(ChatHost.WEBSITE, "chat", "Chat", "blue"));
        ChatHost.idle();
        assertEquals(0xFF1972F5, before.getWindow().getStatusBarColor());

        // red differs, so the controller ends up holding a new activity.
        ChatService.getInstance().updateSettings(new SettingsEvent(ChatHost.WEBSITE, "chat", "Chat", "red"));
        ChatHost.idle();
        ChatActivity after = controller.get();
        assertNotSame(before, after);
        assertRed(after);
    }

    @Test
    public void aColourSetBeforeTheFirstOpenRecreatesTheActivityUnderIt() {
        // A colour stored before the first open must still leave the opened activity themed red.
        ChatService.getInstance().updateSettings(new SettingsEvent(ChatHost.WEBSITE, "chat", "Chat", "red"));
        assertRed(ChatHost.open().get());
    }

    private static void assertRed(ChatActivity activity) {
        TypedValue colour = new TypedValue();
        // Resolving colorPrimary checks the applied theme, not only the window; 0xFFD32F2F is the
        // expected red.
        activity.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorPrimary, colour, true);
        assertEquals(0xFFD32F2F, colour.data);
        assertEquals(0xFFD32F2F, activity.getWindow().getStatusBarColor());
    }

    @Test
    public void closingTheChatFinishesOnlyTheChatActivity() {
        Crisp.configure(RuntimeEnvironment.getApplication(), ChatHost.WEBSITE);
        // A plain AppCompatActivity with a Crisp theme hosts the container, so the close event
        // reaches a host that is not ChatActivity.
        ActivityController<AppCompatActivity> other = Robolectric.buildActivity(AppCompatActivity.class);
        other.get().setTheme(R.style.CrispSdkTheme_Blue);
        other.setup();
        other.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new ChatContainerFragment()).commitNow();
        // That host must neither finish nor mark the chat closed.
        ChatHost.send(listener -> listener.onChatClosed());
        assertFalse(other.get().isFinishing());
        assertFalse(Crisp.isChatClosed());
        other.pause();

        ChatActivity activity = ChatHost.open().get();
        ChatHost.send(listener -> listener.onChatClosed());
        // Only ChatActivity finishes, and the closed flag is set.
        assertTrue(activity.isFinishing());
        assertTrue(Crisp.isChatClosed());
    }
}
