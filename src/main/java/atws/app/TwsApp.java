package atws.app;

import android.app.Application;
import android.util.Log;

import atws.shared.app.ClientEnvironment;
import atws.shared.app.CompressedStream;
import atws.shared.app.CrashHandler;
import atws.shared.app.EnglishNumberFormatter;
import atws.shared.app.WorkerSubsystem;
import atws.shared.app.GzipTransform;
import atws.shared.app.HashCipherProvider;
import atws.shared.app.Md5DigestProvider;
import atws.shared.activity.login.LocaleManager;
import atws.shared.app.HttpConnection;
import atws.shared.app2.ComponentLocator;
import atws.shared.ui.component.TwsWebView;
import atws.shared.persistent.AppPreferences;
import atws.shared.lang.ResourceLookup;
import atws.shared.persistent.AppPreferences;

import com.connection.connect.Connection;
import com.raltara.service.PushConnection;
import com.raltara.service.PushConnectionHandler;
import com.raltara.service.PushEventListener;
import com.raltara.service.PushJobSchedulerService;
import com.raltara.service.PushServiceConfig;

import java.util.Date;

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
    private PushEventListener m_pushListener;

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
            AppBridge bridge = new AppBridge();
            ComponentLocator.setProvider(bridge);
            // the connection layer's codec (the key store) for the session's tokens
            com.connection.util.ContextHolder.setContext(bridge);
            ResourceLookup.initialize(this);
            AppPreferences.init(this);
            LocaleManager.initLocale(this);
            // Screens bind their login states through the worker before the platform is up.
            WorkerSubsystem.init();
            ClientEnvironment.init(this);
            // file scheme cookies must be accepted before the first web view is made
            TwsWebView.enableFileSchemeCookies();
            HashCipherProvider.install();
            Md5DigestProvider.install();
            GzipTransform.install();
            HttpConnection.register();
            // the server's compressed frames (FIXCOMP) are inflated, and numbers formatted and parsed in English notation
            CompressedStream.register();
            EnglishNumberFormatter.register();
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

    /** The settings the push service runs with; null while it is stopped. */
    public PushServiceConfig getPushConfig() {
        return m_pushConfig;
    }

    /**
     * The push service hands in the handler of its channel once it has one (null when the channel
     * is gone). While the service is started the channel is launched at once.
     */
    public void setPushHandler(PushConnectionHandler handler) {
        m_pushHandler = handler;
        if (handler != null && m_pushConfig != null) {
            handler.launch();
        }
    }

    public PushEventListener getPushListener() {
        return m_pushListener;
    }

    public void setPushListener(PushEventListener listener) {
        m_pushListener = listener;
    }

    /**
     * Starts the push service with the given settings. Null (what the platform passes after its
     * start and after each login) applies the stored preference: the service runs while it is
     * enabled in the settings and is stopped otherwise.
     */
    public void startOrStopRaltaRaService(PushServiceConfig config) {
        if (config == null && AppPreferences.instance != null && AppPreferences.instance.isEnableRaltaRa()) {
            config = new PushServiceConfig();
        }
        if (config == null) {
            stopRaltaRaService();
        } else {
            m_pushConfig = config;
            if (m_pushHandler != null) {
                m_pushHandler.launch();
            }
            Log.i("aTws", "push service started at " + PushJobSchedulerService.timeFormat.format(new Date()));
        }
    }

    /** Stops the push service: its channel is closed and its handler dropped. */
    private void stopRaltaRaService() {
        PushConnectionHandler handler = m_pushHandler;
        m_pushConfig = null;
        m_pushHandler = null;
        if (handler != null) {
            PushConnection connection = handler.getPushConnection();
            if (connection != null) {
                connection.destroy(Connection.DisconnectTask.NULL_TASK);
            }
            handler.onStopped();
        }
        Log.i("aTws", "push service stopped at " + PushJobSchedulerService.timeFormat.format(new Date()));
    }

    /** Ends the app's services when the platform shuts down: the push service stops. */
    public void shutdown() {
        stopRaltaRaService();
        m_pushListener = null;
        s_ready = false;
    }
}
