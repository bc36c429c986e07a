/*
 * Keeps one shared AppContext in a static slot, together with the Reporter it was built with;
 * getInstance returns null until setInstance has been called.
 */
package app.core;

/**
 * Application context holder.
 */
public class AppContext {
    private static AppContext MY_INSTANCE = null;

    public static AppContext getInstance() {
        return MY_INSTANCE;
    }

    public static void setInstance(AppContext appContext) {
        MY_INSTANCE = appContext;
    }


    private final Reporter LOGGER;

    public Reporter getLogger() {
        return LOGGER;
    }

    public AppContext(Reporter logger) {
        LOGGER = logger;
    }
}
