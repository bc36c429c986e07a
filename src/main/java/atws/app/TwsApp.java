package atws.app;

import android.app.Application;
import android.util.Log;

import atws.shared.app.CrashHandler;
import atws.shared.app2.ComponentLocator;

import com.raltara.service.PushConnectionHandler;
import com.raltara.service.PushServiceConfig;

/**
 * The application: binds the shared layer to this app (AppBridge), installs the crash handler and
 * keeps the error that stopped the start-up, which LauncherActivity shows as the crash report. The
 * platform itself is created once the start-up screen asks for it (AppBridge.setApplicationType).
 */
public class TwsApp extends Application {

    private static TwsApp s_instance;
    private static volatile boolean s_ready;

    private Throwable m_startupError;
    private PushServiceConfig m_pushConfig;
    private PushConnectionHandler m_pushHandler;

    public static TwsApp getInstance() {
        return s_instance;
    }

    public static TwsApp instance() {
        return s_instance;
    }

    /** True once the launcher has started the app's screens. */
    public static boolean isReady() {
        return s_ready;
    }

    public void setReady(boolean ready) {
        s_ready = ready;
    }

    public Throwable getStartupError() {
        return m_startupError;
    }

    public void setStartupError(Throwable startupError) {
        m_startupError = startupError;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        s_instance = this;
        try {
            ComponentLocator.setProvider(new AppBridge());
            new CrashHandler();
        } catch (Throwable th) {
            Log.e("aTws", "TwsApp.onCreate() error", th);
            m_startupError = th;
        }
    }

    /** The push channel's handler while the push service runs, else null. */
    public PushConnectionHandler getPushHandler() {
        return m_pushHandler;
    }

    /** Starts the push service with the given settings, or stops it when they are null. */
    public void startOrStopRaltaRaService(PushServiceConfig config) {
        m_pushConfig = config;
        if (config == null) {
            m_pushHandler = null;
        }
    }
}
