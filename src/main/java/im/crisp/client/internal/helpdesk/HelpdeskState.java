/*
 * Holds only the nested Page type, a helpdesk page named by a title. HelpdeskFragment.open shows
 * that title as its text.
 */
package im.crisp.client.internal.helpdesk;

import androidx.annotation.NonNull;

public final class HelpdeskState {

    /**
     * A helpdesk page to open
     */
    public static final class Page {

        private final String title;

        public Page(@NonNull String title) {
            this.title = title;
        }

        @NonNull
        public String getTitle() {
            return title;
        }
    }
}
