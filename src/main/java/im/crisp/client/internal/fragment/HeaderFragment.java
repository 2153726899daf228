package im.crisp.client.internal.fragment;

import androidx.annotation.NonNull;

import im.crisp.client.R;

/**
 * The chat window's header: the chat's or the helpdesk's title, an open page's or the game's
 */
public final class HeaderFragment extends TextFragment {

    /**
     * Kept apart from the shown text so showPageHeader can bring the page title back after another
     * header.
     */
    private String pageTitle;

    public HeaderFragment() {
        super(R.string.crisp_sdk_header_chat);
    }

    public void setMode(@NonNull HeaderMode mode) {
        // Any mode but CHAT shows the helpdesk title.
        setText(getString(mode == HeaderMode.CHAT
                ? R.string.crisp_sdk_header_chat
                : R.string.crisp_sdk_header_helpdesk));
    }

    public void setPageTitle(@NonNull String title) {
        pageTitle = title;
        setText(title);
    }

    /**
     * Shows the title of the page last opened
     */
    public void showPageHeader() {
        setText(pageTitle);
    }

    public void showGameHeader() {
        setText(getString(R.string.crisp_sdk_header_game));
    }

    public enum HeaderMode {
        CHAT,
        HELPDESK
    }
}
