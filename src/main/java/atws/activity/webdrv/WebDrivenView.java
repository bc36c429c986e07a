package atws.activity.webdrv;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

public interface WebDrivenView {
    /**
     * The web view used by this activity.
     *
     * @return the web view used by this activity.
     */
    WebView getWebView();

    /**
     * The connector between native and web sides.
     *
     * @return the subscription for this activity.
     */
    WebDrivenSubscription getSubscription();

    /**
     * Root view.
     */
    View getRootView2();

    Activity getHostActivity();

    TextView getLoadingSign();

    boolean isContentReady();

    /**
     * Call back from js.
     */
    void onNavigateBack();
}
