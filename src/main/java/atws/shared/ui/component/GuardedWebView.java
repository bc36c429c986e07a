/*
 * Wraps the platform WebView so that exceptions during touch dispatch, key dispatch and destroy
 * are logged rather than thrown, and passes key releases to the app's hotkey handler. Every
 * constructor runs init. init installs a client that loads each navigated URL in this same view
 * and increments a shared static instance counter. finalize decrements that counter, and creating
 * an instance while more than five are counted writes a log line. attachDownloadListener works on
 * any WebView and sends its downloads to ViewUtils.handleDownload.
 */
package atws.shared.ui.component;

import android.app.Activity;
import android.content.Context;
import android.util.AndroidRuntimeException;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.LogUtils;
import atws.activity.base.HotkeyHandler;
import atws.shared.util.ViewUtils;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Guarded version of web view.
 */
public class GuardedWebView extends WebView {

    /**
     * One counter is shared by all instances across threads, so it is atomic. It rises in init and
     * falls only when the garbage collector finalizes an instance, so it counts instances not yet
     * collected rather than views still on screen.
     */
    private static AtomicInteger counter = new AtomicInteger(0);

    /**
     * When true, each new instance throws AndroidRuntimeException from init, after its client is
     * set and the counter has already been incremented.
     */
    public static boolean simulateFailure = false;

    public GuardedWebView(Context context) {
        super(context);
        init();
    }

    public GuardedWebView(Context context, AttributeSet attr) {
        super(context, attr);
        init();
    }

    public GuardedWebView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        init();
    }

    private void init() {
        setWebViewClient(new GuardedWebViewClient());
        updateInstanceCount(true);
        if (simulateFailure) {
            throw new AndroidRuntimeException("simulated webview failure");
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Stays false if the superclass throws, so a failed dispatch reports the event as not
        // handled.
        boolean result = false;

        try {
            result = super.dispatchTouchEvent(event);
        } catch (Exception e) {
            LogUtils.logError("Failed dispatchTouchEvent: " + e, e);
        }

        return result;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = false;

        try {
            result = super.dispatchKeyEvent(event);
            // Hotkeys run after the WebView has processed the event and only on key release, so
            // each press triggers one hotkey call. Nothing happens when hotkeys are disabled
            // globally or when the context resolves to no Activity.
            if (event.getAction() == KeyEvent.ACTION_UP && !ViewUtils.hotkeysDisabled) {
                Activity act = ViewUtils.getActivity(getContext());
                if (act != null) {
                    int unicodeChar = event.getUnicodeChar();
                    // A key with no Unicode mapping gives 0, which is passed on as char 0.
                    HotkeyHandler.getInstance().handleHotkey((char) unicodeChar, act);
                }
            }
        } catch (Exception e) {
            LogUtils.logError("Failed dispatchKeyEvent: " + e, e);
        }

        return result;
    }

    @Override
    protected void finalize() throws Throwable {
        updateInstanceCount(false);
        super.finalize();
    }

    private void updateInstanceCount(boolean increment) {
        final int count;
        if (increment) {
            count = counter.incrementAndGet();
        } else {
            count = counter.decrementAndGet();
        }

        // Only growth is logged: once six or more instances are counted, each new one logs the
        // count, for example the sixth logs 6.
        if (increment && count > 5) {
            LogUtils.logMessage("TwsWebView has " + count + " instances");
        }
    }

    @Override
    public void destroy() {
        try {
            // The chrome client and child views are dropped before the native destroy. An
            // exception at any step is logged and the remaining steps are skipped.
            setWebChromeClient(null);
            removeAllViews();
            destroyDrawingCache();
            super.destroy();
        } catch (Exception e) {
            LogUtils.logError("Failed to destroy TwsWebView: " + e, e);
        }
    }

    private static class GuardedWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }

    public static void attachDownloadListener(WebView webView) {
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                ViewUtils.handleDownload(url);
            }
        });
    }
}
