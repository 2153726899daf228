package im.crisp.client.internal.fragment;

import androidx.annotation.NonNull;

import im.crisp.client.R;
import im.crisp.client.internal.helpdesk.HelpdeskState;

/**
 * The helpdesk: its start, or the page opened in it
 */
public final class HelpdeskFragment extends TextFragment {

    public HelpdeskFragment() {
        super(R.string.crisp_sdk_helpdesk_home);
    }

    public void open(@NonNull HelpdeskState.Page page) {
        // Only the title is shown; TextFragment keeps it across view re-creation.
        setText(page.getTitle());
    }

    /**
     * Returns to the helpdesk's start
     */
    public void reset() {
        setText(getString(R.string.crisp_sdk_helpdesk_home));
    }
}
