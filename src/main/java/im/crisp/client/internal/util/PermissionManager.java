/*
 * Shows an explanation dialog before a runtime permission request and routes the answer back to
 * the caller. register stores one RequestMultiplePermissions launcher per fragment, so it must run
 * before request. In request, the positive button parks the caller's callback in a second map and
 * launches the system request. The negative button answers at once with every permission set to
 * false. When the system answers, the launcher's handler removes the parked callback and calls it.
 * unregister drops both entries for a fragment.
 */
package im.crisp.client.internal.util;

import android.app.AlertDialog;
import android.content.DialogInterface;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks for runtime permissions on behalf of fragments, explaining why first
 */
public final class PermissionManager {

    /**
     * Created lazily. getInstance is synchronized so two threads cannot create separate instances;
     * the test helper clears this field by reflection.
     */
    private static PermissionManager instance;

    /**
     * A fragment without an entry here makes the dialog's positive button do nothing, and its
     * callback is never called.
     */
    private final Map<Fragment, ActivityResultLauncher<String[]>> launchers = new HashMap<>();
    /**
     * Holds a callback only between launch and result.
     */
    private final Map<Fragment, ActivityResultCallback<Map<String, Boolean>>> callbacks = new HashMap<>();

    private PermissionManager() {
    }

    @NonNull
    public static synchronized PermissionManager getInstance() {
        if (instance == null) {
            instance = new PermissionManager();
        }
        return instance;
    }

    /**
     * Registers the fragment's permission request. Call it before the fragment is created.
     */
    public void register(@NonNull Fragment fragment) {
        // AndroidX requires registerForActivityResult before the fragment is created, hence the
        // precondition. A second register for the same fragment replaces the stored launcher.
        launchers.put(fragment, fragment.registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                result -> {
                    // remove rather than get: the callback is consumed, so a later result with no
                    // new request calls nothing.
                    ActivityResultCallback<Map<String, Boolean>> callback = callbacks.remove(fragment);
                    if (callback != null) {
                        callback.onActivityResult(result);
                    }
                }));
    }

    public void unregister(@NonNull Fragment fragment) {
        ActivityResultLauncher<String[]> launcher = launchers.remove(fragment);
        if (launcher != null) {
            launcher.unregister();
        }
        // Clears any parked callback so it cannot fire after unregistering.
        callbacks.remove(fragment);
    }

    /**
     * Shows why the permissions are needed. Ok asks the system for them, no thanks refuses them
     * all; either way the callback gets the result of each permission.
     */
    public void request(
            @NonNull Fragment fragment,
            @NonNull String[] permissions,
            @NonNull String title,
            @NonNull String why,
            @StringRes int okRes,
            @StringRes int noRes,
            @ColorInt int color,
            @NonNull ActivityResultCallback<Map<String, Boolean>> callback) {
        AlertDialog dialog = new AlertDialog.Builder(fragment.requireContext())
                .setTitle(title)
                .setMessage(why)
                .setPositiveButton(okRes, (d, which) -> {
                    ActivityResultLauncher<String[]> launcher = launchers.get(fragment);
                    if (launcher != null) {
                        // Stored just before launching so the result handler finds it.
                        callbacks.put(fragment, callback);
                        launcher.launch(permissions);
                    }
                })
                .setNegativeButton(noRes, (d, which) -> {
                    // The refusal is built without asking the system: for example,
                    // {POST_NOTIFICATIONS} becomes {POST_NOTIFICATIONS=false}, and duplicate names
                    // collapse into one key.
                    Map<String, Boolean> result = new HashMap<>();
                    for (String permission: permissions) {
                        result.put(permission, false);
                    }
                    callback.onActivityResult(result);
                })
                .create();
        // The buttons exist only once the dialog is shown, so they are coloured in the show
        // listener rather than right after create.
        dialog.setOnShowListener(d -> {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(color);
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(color);
        });
        dialog.show();
    }
}
