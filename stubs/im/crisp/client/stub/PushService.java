/*
 * STAND-IN for the device's push-token service, which can't run here. It issues this install's
 * token: a random one, made on the first request and kept for the rest of the process.
 */
package im.crisp.client.stub;

import androidx.annotation.NonNull;

import java.util.UUID;
import java.util.function.Consumer;

public final class PushService {

    private static String token;

    private PushService() {
    }

    public static synchronized void fetchToken(@NonNull Consumer<String> callback) {
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        callback.accept(token);
    }
}
