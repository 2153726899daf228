package m9;

/**
 * Theme attributes read by the chat window. None is defined, so the readers use their defaults.
 */
public final class c_2 {

    /**
     * Static int fields read as 0 until something assigns them.
     */
    public static int L;
    public static int M;

    private c_2() {
    }
}
