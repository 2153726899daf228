package im.crisp.client.external;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import im.crisp.client.internal.cache.ChatCache;
import im.crisp.client.internal.common.ThemeUtils;
import im.crisp.client.internal.fragment.ChatContainerFragment;
import im.crisp.client.internal.manager.ChatManager;

/**
 * The chat window. Call {@link Crisp#configure} before starting it.
 */
public final class ChatActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // ChatCache is initialized first because the theme, the status bar colour and join all
        // read it through ChatCache.getInstance().
        ChatCache.initialize(this);
        // The theme is set before super.onCreate so the window and any restored fragments are
        // built with it.
        setTheme(ThemeUtils.getThemeId(this));
        super.onCreate(savedInstanceState);
        // On a recreate the fragment comes back from the saved state
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new ChatContainerFragment())
                    .commit();
        }
        applySettings();
        ChatManager.getInstance().join();
    }

    /**
     * Applies the cached settings to the running activity
     */
    public void applySettings() {
        getWindow().setStatusBarColor(ThemeUtils.Colors.getThemeColor().getRegular(this));
    }
}
