/*
 * An empty final class that carries no state and no behaviour.
 */
package im.crisp.client.internal.upload;

public final class UploadEvent {
}
