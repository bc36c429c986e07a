/*
 * Builds a web view whose context is a wrapper around the application context, holding the given
 * context only through a weak reference. While that context is still reachable, system services
 * are looked up from it; once it is collected, the application context answers instead.
 * enableFileSchemeCookies turns on cookies for file URLs once, and init reports whether that
 * worked, so it returns false until enableFileSchemeCookies has succeeded.
 */
package atws.shared.ui.component;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.webkit.CookieManager;

import app.LogUtils;

import java.lang.ref.WeakReference;

/**
 * Extension of WebView.<br>
 * Goal: Avoid unintended memory leaks.<br>
 */
public class TwsWebView extends GuardedWebView {

    public static boolean init() {
        return fileSchemeCookiesAccepted;
    }

    public TwsWebView(Context context) {
        super(wrapContext(context));
    }

    public TwsWebView(Context context, AttributeSet attrs) {
        super(wrapContext(context), attrs);
    }

    public TwsWebView(Context context, AttributeSet attrs, int defStyle) {
        super(wrapContext(context), attrs, defStyle);
    }
    
    private static Context wrapContext(Context context) {
        return new WeakContextWrapper(context);
    }

    /** Enables the acceptance of cookies from the "file" scheme. */
    public static void enableFileSchemeCookies() {
        // Throwable is caught because this call fails with assorted errors where the WebView
        // cannot be loaded; the flag then stays false.
        try {
            CookieManager.setAcceptFileSchemeCookies(true);
            fileSchemeCookiesAccepted = true;
        } catch (Throwable t) {
            fileSchemeCookiesAccepted = false;
            LogUtils.logError("WebView is not available, CookieManager couldn't be set to accept FileSchemeCookies. Web Apps might fail to load.", t);
        }
    }   

    /**
     * ContextWrapper that holds Context via weak reference to avoid memory leaks.
     */
    private static class WeakContextWrapper extends ContextWrapper {
        private WeakReference<Context> contextRef;
        
        public WeakContextWrapper(Context context) {
            // The wrapper's base is the application context, so the view keeps no strong reference
            // to the context it was created with.
            super(context.getApplicationContext());
            contextRef = new WeakReference<Context>(context);
        }
        
        @Override
        protected void attachBaseContext(Context base) {
            super.attachBaseContext(base);
            // A later base context also replaces the weakly held one, so service lookups follow
            // it.
            contextRef = new WeakReference<Context>(base);
        }
        
        @Override
        public Object getSystemService(String name) {
            Context b = contextRef.get();
            // Falls back to the application context once the weakly held context has been
            // collected.
            return b == null ? super.getSystemService(name) : b.getSystemService(name);                
        }
        
        @SuppressLint("NewApi")
        @Override
        public String getSystemServiceName(Class<?> serviceClass) {
            Context b = contextRef.get();
            return b == null ? super.getSystemServiceName(serviceClass) : b.getSystemServiceName(serviceClass);                
        }
    }
    
    private static boolean fileSchemeCookiesAccepted = false;
}
