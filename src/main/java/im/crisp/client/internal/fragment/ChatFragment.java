/*
 * Lays a WebView over the TextFragment text view, which shows the empty-chat string underneath. At
 * most one of a page and the game is open: openPage clears the game flag, openGame clears the page
 * address, and reset clears both. When neither is set, the WebView is hidden and the text shows
 * through.
 */
package im.crisp.client.internal.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import im.crisp.client.R;

/**
 * The chat, over which a page or the game can be opened
 */
public final class ChatFragment extends TextFragment {

    // The address ChatContainerFragment.openGameWebsite opens
    private static final String GAME_URL = "https://game.crisp.chat/";

    private WebView webView;
    private String pageUrl;
    private boolean gameOpen = false;

    public ChatFragment() {
        super(R.string.crisp_sdk_chat_empty);
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        // TextFragment ignores the container and returns a new text view. It is added first so
        // that the WebView sits on top of it.
        root.addView(super.onCreateView(inflater, root, savedInstanceState));
        webView = new WebView(inflater.getContext());
        root.addView(webView);
        // Reapplies the state kept in the fields, so a rebuilt view reloads whatever page or game
        // was open.
        showOpenPage();
        return root;
    }

    @Override
    public void onDestroyView() {
        // Cleared so showOpenPage skips calls made while there is no view. The state stays in the
        // fields for the next view.
        webView = null;
        super.onDestroyView();
    }

    public void openPage(@NonNull String url) {
        pageUrl = url;
        gameOpen = false;
        showOpenPage();
    }

    public void openGame() {
        pageUrl = null;
        gameOpen = true;
        showOpenPage();
    }

    public boolean isPageOpen() {
        return pageUrl != null;
    }

    public boolean isGameOpen() {
        return gameOpen;
    }

    /**
     * Closes the page or the game
     */
    public void reset() {
        pageUrl = null;
        gameOpen = false;
        showOpenPage();
    }

    private void showOpenPage() {
        if (webView == null) {
            return;
        }
        // The game takes precedence over a page address.
        String url = gameOpen ? GAME_URL : pageUrl;
        if (url != null) {
            webView.loadUrl(url);
            webView.setVisibility(View.VISIBLE);
        } else {
            webView.setVisibility(View.GONE);
        }
    }
}
