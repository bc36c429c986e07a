package app.dispatch;

/**
 * Told when the study (chart indicator) configuration has been loaded from the server.
 */
public interface StudyConfigListener {
    void onConfigLoaded();
}
