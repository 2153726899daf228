package im.crisp.client.internal.util;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

public final class ThreadUtils {

    private ThreadUtils() {
    }

    /**
     * Runs the task now when called on the main thread, else posts it there
     */
    public static void runOnUiThread(@NonNull Runnable task) {
        Looper mainLooper = Looper.getMainLooper();
        // On the main thread the task runs before this returns; from any other thread it runs
        // later.
        if (Looper.myLooper() == mainLooper) {
            task.run();
        } else {
            new Handler(mainLooper).post(task);
        }
    }
}
