package im.crisp.client.internal.common;

import android.content.Context;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.StyleRes;
import androidx.core.content.ContextCompat;

import im.crisp.client.R;
import im.crisp.client.internal.cache.ChatCache;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;

import java.util.Locale;

/**
 * Maps the theme colour named in the cached settings to the SDK's style and colour resources.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * @return The style of the theme colour that the cached settings name
     */
    @StyleRes
    public static int getThemeId(@NonNull Context context) {
        // Reads the cache; ChatActivity initializes ChatCache before calling this.
        return Colors.getThemeColor().themeId;
    }

    /**
     * The theme colours a website's settings can name
     */
    public enum Colors {
        /**
         * A new colour needs a style and a colour resource, and its constant name is what the
         * settings must spell.
         */
        BLUE(R.style.CrispSdkTheme_Blue, R.color.crisp_sdk_blue),
        RED(R.style.CrispSdkTheme_Red, R.color.crisp_sdk_red);

        /**
         * Used both without cached settings and for a colour name that no constant matches.
         */
        private static final Colors DEFAULT = BLUE;

        @StyleRes
        private final int themeId;
        @ColorRes
        private final int regular;

        Colors(@StyleRes int themeId, @ColorRes int regular) {
            this.themeId = themeId;
            this.regular = regular;
        }

        /**
         * @return The colour the cached settings name, or the default one without settings
         */
        @NonNull
        public static Colors getThemeColor() {
            SettingsEvent settings = ChatCache.getInstance().getSettings();
            if (settings == null) {
                return DEFAULT;
            }
            try {
                // Matching ignores case, so "red" gives RED. Locale.ROOT keeps the upper-casing
                // independent of the device language.
                return valueOf(settings.getThemeColor().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException exception) {
                // A colour this version does not know
                return DEFAULT;
            }
        }

        @ColorInt
        public int getRegular(@NonNull Context context) {
            return ContextCompat.getColor(context, regular);
        }
    }
}
