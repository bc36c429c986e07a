package atws.shared.app;

/**
 * Receives the outcome of a PAN (card number) request made through the main activity host.
 */
public interface PanListener {

    /** Outcome of the request, parsed from the server's result text. */
    enum PanResult {
        SUCCESS,
        FAILED,
        CANCELLED;

        /** Unknown or empty text counts as FAILED. */
        public static PanResult fromString(String text) {
            if (text != null) {
                for (PanResult result : values()) {
                    if (result.name().equalsIgnoreCase(text.trim())) {
                        return result;
                    }
                }
            }
            return FAILED;
        }
    }

    void onPanResult(PanResult result);
}
