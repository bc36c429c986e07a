/*
 * Shows bulletins one at a time in a WebView and marks each as read once it has been visible for
 * half a second. The fragment reads and navigates bulletins through the BulletinsHandler taken
 * from the main host, and receives onBulletin callbacks from it while resumed. Each bulletin's
 * HTML is wrapped with theme colours unless it carries its own styling. Links are routed to the
 * SSO handler instead of the WebView. When hosted in a dialog, the last Next press turns into Done
 * and dismisses it.
 */
package atws.activity.bulletin;

import app.fixmsg.Bulletin;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import app.LogUtils;

import atws.activity.base.BaseFragment;
import atws.activity.base.DialogFragmentHost;
import atws.app.R;
import atws.app.SessionClient;
import atws.shared.app.MainActivityHost;
import atws.shared.app2.ComponentLocator;
import atws.shared.bulletin.BulletinListener;
import atws.shared.bulletin.BulletinsHandler;
import atws.shared.lang.ResourceLookup;
import atws.shared.sso.SsoAuthenticator;
import atws.shared.ui.Dismissible;
import atws.shared.util.ViewUtils;

import news.HtmlUtils;

public class BulletinDetailsFragment extends BaseFragment implements DialogFragmentHost, BulletinListener {

    /**
     * Set only by setDialog; when non-null the next button stays visible and dismisses this dialog
     * when there is no further bulletin to move to.
     */
    private Dismissible dialog;

    /**
     * Mirrors the last onLoadingChanged value; scheduleLoad only queues the mark-as-read message
     * while this is true.
     */
    private boolean visibleToUser;

    private View noBulletinText;
    private View warningImage;
    private TextView indexText;
    private Button nextButton;
    private Button prevButton;

    private WebView webView;

    private BulletinsHandler bulletinController;

    /**
     * Server id of the bulletin to reopen, read from arguments or saved state; -1 means none was
     * given.
     */
    private int orderId;
    /**
     * Theme-derived CSS built in createView and injected only into bulletins that carry no styling
     * of their own.
     */
    private String cssStyle;

    /**
     * Records visibility and, on becoming visible, queues the current bulletin to be marked as
     * read, because anything shown while hidden was not scheduled.
     */
    @Override
    public void onLoadingChanged(boolean visibleToUser) {
        this.visibleToUser = visibleToUser;
        if (visibleToUser && bulletinController != null) {
            scheduleLoad(bulletinController.getCurrent());
        }
    }

    @Override
    protected void initFragment(Bundle savedInstanceState) {
    }

    /**
     * Inflates the bulletin layout and wires navigation, or falls back to an install-WebView
     * layout when inflation throws; the view fields stay null in the fallback case, which makes
     * onBulletin a no-op.
     */
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = null;
        boolean ready = false;
        try {
            rootView = (ViewGroup) inflater.inflate(R.layout.bulletin_details, null);
            ready = true;
        } catch (Exception e) {// WebView unavailable: offer to install it from the market instead
            LogUtils.logError("Unable to initialize webview", e);
            rootView = (ViewGroup) inflater.inflate(R.layout.no_webview, null);
            final Button installButton = (Button) rootView.findViewById(R.id.install_button);
            installButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A null market URI means no store link could be built, so nothing is opened
                    // and only a failure is logged.
                    String marketUri = ViewUtils.getMarketUri("com.google.android.webview");
                    if (marketUri != null) {
                        SessionClient.configureLoginMonitor().openUrl(marketUri, false);
                    } else {
                        LogUtils.logFailure("Unable to open app market! " + marketUri);
                    }
                }
            });
        }
        MainActivityHost mainHost = ComponentLocator.getAppHost().getMainHost();
        // The controller is null when no main host exists; the methods below use it without a
        // further check.
        bulletinController = mainHost != null ? mainHost.getStatusCallbacks() : null;
        if (ready) {
            String bodyColor = HtmlUtils.toHexColor(ViewUtils.getAttrColor(container, R.attr.primary_text));
            String bgColor = HtmlUtils.toHexColor(ViewUtils.getAttrColor(container, R.attr.bulletin_bg));
            String linkColor = HtmlUtils.toHexColor(ViewUtils.getAttrColor(container, R.attr.colorAccent));
            // Builds a rule setting body text colour, background colour and link colour from the
            // current theme attributes, so bulletins follow light or dark themes.
            cssStyle = " body { color: " + bodyColor + "; background-color: " + bgColor +
                    "}  a:link { color: " + linkColor + " } ";
            prevButton = (Button) rootView.findViewById(R.id.prev_button);
            nextButton = (Button) rootView.findViewById(R.id.next_button);
            webView = (WebView) rootView.findViewById(R.id.bulletin_web_view);

            // When the controller reports hasPrevious, the press moves in the NEXT direction;
            // otherwise the press acts as Done and closes the hosting dialog, if there is one.
            View.OnClickListener nextListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (bulletinController.hasPrevious()) {
                        bulletinController.navigate(BulletinsHandler.Direction.NEXT);
                    } else {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                }
            };

            View.OnClickListener prevListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bulletinController.navigate(BulletinsHandler.Direction.PREVIOUS);
                }
            };
            nextButton.setOnClickListener(nextListener);
            prevButton.setOnClickListener(prevListener);

            indexText = (TextView) rootView.findViewById(R.id.bulletin_count_index);
            noBulletinText = rootView.findViewById(R.id.no_bulletin_text);
            warningImage = rootView.findViewById(R.id.warning_image);
            setupWebView();

            // A fresh start takes the id from the fragment arguments, while a recreation uses the
            // id that onSaveState stored, so the same bulletin reappears after rotation.
            if (savedInstanceState == null) {
                Bundle extras = getArguments();
                orderId = extras != null ? extras.getInt("atws.act.order.orderId", -1) : -1;
            } else {
                orderId = savedInstanceState.getInt("atws.act.order.orderId", -1);
            }
        }
        return rootView;
    }

    @Override
    protected void onViewReady(View view, Bundle savedInstanceState) {
        // In the fallback layout orderId keeps its default 0, so getById runs, but onBulletin
        // returns immediately because webView is null.
        if (orderId == -1) {
            // On a fresh start (null bundle) a visible bulletin is preferred; the page shows when
            // there is one to show.
            onBulletin(bulletinController.getCurrentOrFirst(savedInstanceState == null));
        } else {
            Bulletin bulletin = bulletinController.getById(orderId);
            onBulletin(bulletin);
        }
    }

    /**
     * Registers for bulletin callbacks on resume and drops them on pause, so onBulletin only runs
     * while the fragment is resumed.
     */
    @Override
    protected void onPreResume() {
        super.onPreResume();
        bulletinController.setListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels a pending mark-as-read, so a bulletin left within the 500 ms window is not
        // marked.
        handler.removeMessages(1);
        bulletinController.setListener(null);
    }

    @Override
    protected void onSaveState(Bundle outState) {
        // Nothing is stored when there is no current bulletin, and the next creation then falls
        // back to getCurrentOrFirst.
        Bulletin current = bulletinController.getCurrent();
        if (current != null)
            outState.putInt("atws.act.order.orderId", current.getServerId());
    }

    /**
     * Message what=1 carries a Bulletin in obj and marks it as read when delivered; it is queued
     * by scheduleLoad and removed in onPause.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bulletin item = (Bulletin) msg.obj;
            bulletinController.markAsRead(item);
        }
    };

    /**
     * Queues a 500 ms delayed mark-as-read for a non-null bulletin, but only while visible;
     * repeated calls queue one message per call.
     */
    private void scheduleLoad(Bulletin bulletin) {
        if (bulletin == null)
            return;
        if (visibleToUser) {
            Message msg = handler.obtainMessage(1, bulletin);
            handler.sendMessageDelayed(msg, 500);
        }
    }

    /**
     * Loads the bulletin HTML and refreshes the index text, empty state and button visibility; a
     * null item leaves the previous page loaded but still refreshes the counters.
     */
    @Override
    public void onBulletin(Bulletin item) {
        if (webView == null)
            return;

        scheduleLoad(item);
        if (item != null)
            webView.loadDataWithBaseURL(null, HtmlUtils.wrapHtml(item.getText(), getCssFor(item.getText())), "text/html", "UTF-8", null);

        int bulletinsCount = bulletinController.getCount();
        if (bulletinsCount > 0) {
            // The index is shown one-based: for example, current index 0 of 3 bulletins formats as
            // position 1 of 3.
            indexText.setText(String.format(ResourceLookup.getString(R.string.BULLETIN_TITLE), bulletinController.getCurrentIndex() + 1, bulletinsCount));
            noBulletinText.setVisibility(View.GONE);
            warningImage.setVisibility(View.VISIBLE);
            webView.setVisibility(View.VISIBLE);
        } else {
            noBulletinText.setVisibility(View.VISIBLE);
            warningImage.setVisibility(View.GONE);
            webView.setVisibility(View.GONE);
        }

        // INVISIBLE keeps the button's layout space while other bulletins exist; GONE removes it
        // entirely when the list is empty.
        nextButton.setVisibility((bulletinController.hasPrevious() || dialog != null) ? View.VISIBLE : (bulletinsCount > 0) ? View.INVISIBLE : View.GONE);
        nextButton.setText(bulletinController.hasPrevious() ? ResourceLookup.getString(R.string.NEXT) : ResourceLookup.getString(R.string.DONE));
        // The previous button depends on hasNext, mirroring how the next button depends on
        // hasPrevious.
        prevButton.setVisibility(bulletinController.hasNext() ? View.VISIBLE : (bulletinsCount > 0) ? View.INVISIBLE : View.GONE);
    }

    /**
     * Returns the theme CSS only when the text contains none of the four style markers; for
     * example, text with a color= attribute gets an empty string so its own colours are kept.
     */
    protected String getCssFor(String text) {
        if (text.indexOf("<style") < 0 &&
                text.indexOf("<TABLE style") < 0 &&
                text.indexOf(" color=") < 0 &&
                text.indexOf(" style=") < 0
                ) {
            return cssStyle;
        } else
            return "";
    }

    private void setupWebView() {
        WebSettings settings = webView.getSettings();
        // Serves cached resources when available and uses the network only for misses.
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        settings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new BulletinWebViewClient());
    }

    /**
     * Sends every link click to the SSO link handler and returns true, so the WebView itself never
     * navigates away from the bulletin.
     */
    private static class BulletinWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            SsoAuthenticator.handleSsoLink(view.getContext(), url);
            return true;
        }
    }

    public void setDialog(Dismissible dialog) {
        this.dialog = dialog;
    }
}
