package serialization;

/**
 * Thrown while reading a stored object that is not allowed to be read back. It is unchecked
 * because ObjectInputStream.readObject, which raises it, cannot declare other exceptions.
 */
public final class DeserializationException extends RuntimeException {

    /**
     * SafeObjectInputStream puts the refused class name in the message.
     */
    public DeserializationException(String message) {
        super(message);
    }
}
