/*
 * Holds a website's settings as four strings fixed at construction. It is serializable, so it can
 * be written out whole.
 */
package im.crisp.client.internal.network.events.inbound;

import androidx.annotation.NonNull;

import java.io.Serializable;

/**
 * A website's settings, as the chat service sends them
 */
public final class SettingsEvent implements Serializable {

    private final String websiteId;
    private final String notificationChannelId;
    private final String notificationChannelName;
    /**
     * ThemeUtils.Colors.getThemeColor upper-cases this with the root locale before matching. For
     * example, "red" gives RED, and a name with no matching constant falls back to BLUE.
     */
    private final String themeColor;

    public SettingsEvent(
            @NonNull String websiteId,
            @NonNull String notificationChannelId,
            @NonNull String notificationChannelName,
            @NonNull String themeColor) {
        this.websiteId = websiteId;
        this.notificationChannelId = notificationChannelId;
        this.notificationChannelName = notificationChannelName;
        this.themeColor = themeColor;
    }

    @NonNull
    public String getWebsiteId() {
        return websiteId;
    }

    @NonNull
    public String getNotificationChannelId() {
        return notificationChannelId;
    }

    @NonNull
    public String getNotificationChannelName() {
        return notificationChannelName;
    }

    /**
     * @return The name of the theme colour, see ThemeUtils.Colors
     */
    @NonNull
    public String getThemeColor() {
        return themeColor;
    }
}
