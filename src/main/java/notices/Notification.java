package notices;

/**
 * A message to show to the user once the app can: an id that tells it apart from others, an
 * optional title and the text.
 */
public class Notification {
    private final String id;
    private final String title;
    private final String message;

    public Notification(String id, String title, String message) {
        this.id = id;
        this.title = title;
        this.message = message;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "Notification[" + id + ", " + title + "]";
    }
}
