/*
 * A runner rather than an assertion test. It configures the chat for the website named by a system
 * property, builds ChatActivity under Robolectric and drains the main looper. It then prints the
 * window's state to standard output: the container's visibility, each child fragment, the three
 * panel placeholders, any dialog fragment and the header text. Unlike the other tests it does not
 * reset singletons first.
 */
package im.crisp.client;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import im.crisp.client.external.ChatActivity;
import im.crisp.client.external.Crisp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: opens the chat window of the website given as -Dwebsite (Robolectric is the host)
 * and prints what it shows. Run: mvn -B -q test -Dtest=ChatStart -Dwebsite=my-website
 */
@RunWith(RobolectricTestRunner.class)
public class ChatStart {

    @Test
    public void start() {
        // Falls back to demo-website when -Dwebsite is not given.
        String website = System.getProperty("website", "demo-website");
        Crisp.configure(RuntimeEnvironment.getApplication(), website);
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class).setup().get();
        // Without draining the looper, posted work such as fragment commits would not have run,
        // and the printout would show the earlier state.
        shadowOf(getMainLooper()).idle();

        System.out.println("website: " + website);
        FragmentManager fm = activity.getSupportFragmentManager();
        // The container is taken to be the first fragment of the activity.
        Fragment container = fm.getFragments().get(0);
        System.out.println("chat window: " + visibility(container.requireView()));
        // Lists every child fragment by simple class name, whether or not it is visible.
        for (Fragment child : container.getChildFragmentManager().getFragments()) {
            System.out.println("  " + child.getClass().getSimpleName() + ": "
                    + (child.isVisible() ? "visible" : "hidden"));
        }
        System.out.println("  channels panel: "
                + visibility(activity.findViewById(R.id.crisp_sdk_fragment_channels_placeholder)));
        System.out.println("  media panel: "
                + visibility(activity.findViewById(R.id.crisp_sdk_fragment_media_placeholder)));
        System.out.println("  feedback panel: "
                + visibility(activity.findViewById(R.id.crisp_sdk_fragment_feedback_placeholder)));
        // The dialog is looked up in the activity's manager, not the container's.
        Fragment dialog = fm.findFragmentByTag("im.crisp.client.dialog");
        System.out.println("dialog: " + (dialog == null ? "none" : dialog.getClass().getSimpleName()));
        // Assumes the header fragment's root view is itself a TextView; a missing tag gives
        // NullPointerException.
        TextView header = (TextView) container.getChildFragmentManager()
                .findFragmentByTag("im.crisp.client.header").requireView();
        System.out.println("header: " + header.getText());
    }

    private static String visibility(View view) {
        // INVISIBLE and GONE both print as hidden.
        return view.getVisibility() == View.VISIBLE ? "visible" : "hidden";
    }
}
