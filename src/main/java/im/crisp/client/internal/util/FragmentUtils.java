package im.crisp.client.internal.util;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

public final class FragmentUtils {

    private FragmentUtils() {
    }

    /**
     * @return Whether the fragment is added, neither detached nor being removed, and its activity
     * is not finishing
     */
    public static boolean isActive(@NonNull Fragment fragment) {
        // The && order checks for null first, so isFinishing is never called on a missing
        // activity.
        Activity activity = fragment.getActivity();
        return fragment.isAdded() && !fragment.isDetached() && !fragment.isRemoving()
                && activity != null && !activity.isFinishing();
    }
}
