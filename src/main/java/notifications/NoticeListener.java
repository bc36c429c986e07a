package notifications;

/**
 * Told of each notice the server pushes.
 */
public interface NoticeListener {
    void onNotice(Notice notice);
}
