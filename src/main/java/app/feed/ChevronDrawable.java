package app.feed;

/**
 * Receives the parsed replies of a feed subscription, or the error text of a failed one.
 */
public interface ChevronDrawable {
    void onUpdate(ParsedMessage update);

    void onError(String err);
}
