/*
 * Test helper that drives the chat screen inside Robolectric. reset clears singletons, turns
 * notifications off and clears the closed flag; open configures the fixed website and builds
 * ChatActivity. The other methods inject listener events, drain the main looper and look up
 * fragments and views. Tests call reset first, usually in @Before, then open, then send events.
 * open and send both drain the looper, so assertions see the UI after posted work has run.
 */
package im.crisp.client;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import androidx.fragment.app.Fragment;

import im.crisp.client.external.ChatActivity;
import im.crisp.client.external.Crisp;
import im.crisp.client.external.notification.CrispNotificationClient;
import im.crisp.client.internal.cache.ChatCache;
import im.crisp.client.internal.fragment.ChatContainerFragment;
import im.crisp.client.internal.manager.ChatManager;
import im.crisp.client.internal.util.PermissionManager;
import im.crisp.client.stub.ChatService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.function.Consumer;

/**
 * Opens the chat window the way the host app does, and hands it events through ChatManager
 */
public final class ChatHost {

    /**
     * Website id used by open and checked by tests against the cached settings.
     */
    public static final String WEBSITE = "website-1";

    private ChatHost() {
    }

    /**
     * Singletons outlive a test in Robolectric's sandbox: start each test with new ones
     */
    public static void reset() throws Exception {
        // Each class must declare a static field named exactly instance, else getDeclaredField
        // throws NoSuchFieldException. For PermissionManager, the null makes the next getInstance
        // build a new object.
        for (Class<?> type : new Class<?>[]{ChatCache.class, ChatManager.class, ChatService.class,
                PermissionManager.class}) {
            Field instance = type.getDeclaredField("instance");
            // Needed because these fields are private.
            instance.setAccessible(true);
            instance.set(null, null);
        }
        CrispNotificationClient.setEnabled(false);
        // Clears the stored closed state for the application, so a close from an earlier test does
        // not carry over.
        Crisp.markChatClosed(RuntimeEnvironment.getApplication(), false);
    }

    public static ActivityController<ChatActivity> open() {
        Crisp.configure(RuntimeEnvironment.getApplication(), WEBSITE);
        // setup runs the activity through create, start, resume and becoming visible.
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class).setup();
        // Runs work the activity posted to the main looper before the controller is handed back.
        idle();
        return controller;
    }

    /**
     * Runs the action with the arguments of each call of the listener method
     */
    public static void listen(String method, Consumer<Object[]> action) {
        // A dynamic proxy lets a test hook one listener method by name without implementing the
        // rest. Matching is by name only, so all overloads of that name trigger the action.
        ChatManager.getInstance().addListener((ChatManager.Listener) Proxy.newProxyInstance(
                ChatHost.class.getClassLoader(), new Class<?>[]{ChatManager.Listener.class},
                (proxy, called, args) -> {
                    if (called.getName().equals(method)) {
                        action.accept(args);
                    }
                    return null;
                }));
    }

    public static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    public static void send(Consumer<ChatManager.Listener> event) {
        // Drains the looper after notifying, so work the listeners posted, such as fragment
        // transactions, has run before the caller asserts.
        ChatManager.getInstance().notifyListeners(event);
        idle();
    }

    public static ChatContainerFragment container(ChatActivity activity) {
        // Relies on the container being the first fragment in the activity's manager; anything
        // else makes the cast fail.
        return (ChatContainerFragment) activity.getSupportFragmentManager().getFragments().get(0);
    }

    public static Fragment child(ChatActivity activity, String tag) {
        // Looks in the container's child manager, not the activity's; returns null when no
        // fragment has the tag.
        return container(activity).getChildFragmentManager().findFragmentByTag(tag);
    }

    public static int visibility(ChatActivity activity, int id) {
        View view = activity.findViewById(id);
        // Throws NullPointerException when no view has that id.
        return view.getVisibility();
    }
}
