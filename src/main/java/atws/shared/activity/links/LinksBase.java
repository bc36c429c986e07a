/*
 * Base controller for a screen that lists server-supplied links and opens them. The caller
 * attaches a host and intent, then calls loadView. loadView binds the list and adapter, then
 * either restores links saved in a Bundle or seeds the account-type link and requests links of the
 * current type from OcraHandler. Results and failures come back on a background callback and are
 * moved to the UI thread. There, addLinks appends them to one shared list and setState updates the
 * status text. Subclasses choose the type, adapter, failure handling and how a link is opened.
 */
package atws.shared.activity.links;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.LogUtils;
import app.ObjectVector;
import app.StringUtils;
import app.StringVector;

import atws.shared.AppResources;
import atws.shared.activity.scanner.ListAdapterBase;
import atws.shared.app2.ComponentLocator;
import atws.shared.util.ViewUtils;

import app.subscription.ContactLink;
import app.subscription.SubscriptionListener;

import java.util.List;
import java.util.Map;

import pricing.OcraHandler;
import pricing.TradingControl;

/**
 * Needs attach before loadView, and loadView before saveState, addLinks or setState, since those
 * use the host, adapter and status view.
 */
public class LinksBase {
    public enum LoadState {
        OK, LOADING, FAILED, NO_DATA
    }

    private TextView statusView;
    private String linksType;
    /**
     * Accumulates every batch passed to addLinks; nothing here clears it, so later batches are
     * appended to earlier ones.
     */
    private final ObjectVector links = new ObjectVector();
    private Intent intent;
    private LinksAdapter adapter;
    private LinksHost host;
    private LoadState state;

    public LoadState getState() {
        return state;
    }

    public LinksAdapter getAdapter() {
        return adapter;
    }

    protected LinksHost getHost() {
        return host;
    }

    public void setLinksType(String linksType) {
        this.linksType = linksType;
    }


    /**
     * Stores the host and intent for loadView, getActivity and findView.
     */
    public void attach(LinksHost host, Intent intent) {
        this.host = host;
        this.intent = intent;
    }

    /**
     * A linksType extra in the intent overrides any type set earlier; subclasses that call
     * setLinksType in loadLinks replace it again before requesting.
     */
    public void loadView(Bundle savedInstanceState) {
        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                linksType = extras.getString("atws.activity.links.linksType");
            }
        }
        ListView listView = (ListView) findView(AppResources.ViewIds.scanners_list);
        adapter = createAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(createClickListener());
        
        Context ctx = listView.getContext(); 
        // The theme's list divider is applied when present; the typed array is recycled after the
        // drawable is read.
        TypedArray a = ctx.obtainStyledAttributes(new int[]{ android.R.attr.listDivider });
        Drawable divider = a.getDrawable(0);
        if (divider != null) {
        	listView.setDivider(divider);
        }
        a.recycle();
        
        statusView = ViewUtils.createStatusView(host.getRootView(), listView);

        // Restored links skip the network request entirely. Otherwise, an account type such as
        // "Name|target" (two or more parts) seeds one link from its first two parts. A value with
        // no "|" adds an empty batch before loading starts.
        if (!restoreState(savedInstanceState)) {
            String accountType = TradingControl.instance().getAccountType();
            if (LogUtils.isNotEmpty(accountType)) {
                ObjectVector links = new ObjectVector();
                StringVector parts = StringUtils.splitToStrings(accountType, "|");
                if (parts.size() > 1) {
                    links.add(new ContactLink(parts.getString(0), parts.getString(1)));
                }
                addLinks(links);
            }
            loadLinks();
        }
    }

    protected Activity getActivity() {
        return host.getActivity();
    }

    private Intent getIntent() {
        return intent;
    }

    private View findView(int id) {
        return host.findViewById(id);
    }

    /**
     * Saves links only when the host reports OK and the adapter has rows. The adapter's current
     * rows, which may be a filtered view, go into four parallel arrays indexed by position, with
     * the numeric type stored as text.
     */
    public void saveState(Bundle outState) {
        outState.putBoolean(FAILED_KEY, state == LoadState.FAILED);
        if (adapter.hasItems()) {
            int cnt = adapter.getCount();
            String[] caps = new String[cnt];
            String[] urls = new String[cnt];
            String[] props = new String[cnt];
            String[] type = new String[cnt];
            for (int i = 0; i < cnt; i++) {
                ContactLink link = (ContactLink) adapter.getItem(i);
                caps[i] = link.getName();
                urls[i] = link.getTarget();
                props[i] = link.getProperties();
                type[i] = String.valueOf(link.getType());
            }
            outState.putStringArray(CAPTIONS_KEY, caps);
            outState.putStringArray(URLS_KEY, urls);
            outState.putStringArray(LINKS_PROPERTIES_KEY, props);
            outState.putStringArray(LINKS_TYPE_KEY, type);
        }
    }

    /**
     * Returns true only when both captions and URLs were saved; the failed flag alone sets FAILED
     * but still lets loadView request links.
     */
    private boolean restoreState(Bundle savedInstanceState) {
        boolean result = false;
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean(FAILED_KEY, false)) {
                setState(LoadState.FAILED);
            }
            String[] capsStr = savedInstanceState.getStringArray(CAPTIONS_KEY);
            String[] urlsStr = savedInstanceState.getStringArray(URLS_KEY);
            String[] propsStr = savedInstanceState.getStringArray(LINKS_PROPERTIES_KEY);
            String[] typeStrArray = savedInstanceState.getStringArray(LINKS_TYPE_KEY);
            if (capsStr != null && urlsStr != null) {
                int size = urlsStr.length;
                ObjectVector links = new ObjectVector();
                for (int i = 0; i < size; i++) {
                    String typeStr = null;
                    if (i < typeStrArray.length) {
                        typeStr = typeStrArray[i];
                    }
                    int type = -1;
                    try {
                        // A saved type of "3" becomes 3 and builds the four-argument link; an
                        // empty or unparsable value leaves -1, and the two-argument link without
                        // properties or type is used.
                        type = LogUtils.isNotEmpty(typeStr) ? Integer.valueOf(typeStr).intValue() : -1;
                    } catch (Exception e) {
                        LogUtils.logError("Failed to restore Link Type ='" + typeStr + "'", e);
                    }
                    ContactLink link = type >= 0 ?
                            new ContactLink(capsStr[i], urlsStr[i], propsStr[i], type) :
                            new ContactLink(capsStr[i], urlsStr[i]);
                    links.add(link);
                }

                addLinks(links);
                result = true;
            }
        }
        return result;
    }

    /**
     * The listener reads linksType when the reply arrives, so it picks the list stored under the
     * type key in effect at that moment. A missing list reaches addLinks as null and only
     * recomputes state.
     */
    public void loadLinks() {
        setState(LoadState.LOADING);
        OcraHandler.getInstance().requestLinks(linksType, new SubscriptionListener() {
            public void onUpdate(Map<String, List<ContactLink>> data) {
                final List<ContactLink> links = data.get(linksType);
                final String linksString = !LogUtils.isEmpty(links) ? links.toString() : null;
                final String msg = StringUtils.concat("requestLinks.OK: ", LogUtils.isNotEmpty(linksString) ?
                        ViewUtils.shorten(linksString) : linksString);
                LogUtils.logMessage(msg);
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        addLinks(links);
                    }
                });
            }

            public void onError(String errMsg) {
                LinksBase.this.onLoadFailed(errMsg);
            }
        });
    }

    /**
     * Logs off the UI thread, then sets FAILED on it, which clears the adapter's rows and shows
     * the failure text.
     */
    protected void onLoadFailed(String errMsg) {
        logFailure(errMsg);
        runOnUi(new Runnable() {
            @Override
            public void run() {
                LinksBase.this.setState(LoadState.FAILED);
            }
        });
    }

    protected void logFailure(String errMsg) {
        LogUtils.logVerbose("requestLinks.failed: " + errMsg);
    }

    /**
     * When the host has no activity, the runnable is dropped and the UI is not updated.
     */
    protected void runOnUi(Runnable runnable) {
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(runnable);
        }
    }

    protected void startIntent(Intent intent) {
        getActivity().startActivity(intent);
    }


    /**
     * String resource naming this links type; research by default.
     */
    public int getLinkType() {
        return AppResources.StringRes.RESEARCH;
    }

    public LinksAdapter createAdapter() {
        return new LinksAdapter(host);
    }

    /**
     * Clicks resolve through the adapter, so positions match the rows shown, including a filtered
     * view.
     */
    public AdapterView.OnItemClickListener createClickListener() {
        return new LinkClickListener();
    }

    public class LinkClickListener implements AdapterView.OnItemClickListener {

        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ContactLink link = getLinkAt(position);
            openLink(link);
        }

        protected ContactLink getLinkAt(int pos) {
            return (ContactLink) adapter.getItem(pos);
        }
    }

    /**
     * Only FAILED and NO_DATA choose a message. The other states leave the Integer.MAX_VALUE
     * value, which the isUnset check tests before emptying the adapter and setting status text. OK
     * and LOADING therefore change neither.
     */
    private void setState(LoadState state) {
        this.state = state;
        int textResId = Integer.MAX_VALUE;
        if (state == LoadState.FAILED) {
            textResId = AppResources.StringRes.LOADING_DATA_FAILED;
        } else if (state == LoadState.NO_DATA) {
            textResId = AppResources.StringRes.NO_DATA;
        }

        if (!LogUtils.isUnset(textResId)) {
            adapter.setItems(new ObjectVector());
            statusView.setText(textResId);
        }
    }

    /**
     * Non-empty batches are appended and the full accumulated list is handed to the adapter. State
     * is then OK if anything has ever been added, else NO_DATA.
     */
    public void addLinks(List<ContactLink> newLinks) {
        if (newLinks != null && !newLinks.isEmpty()) {
            links.addAll(newLinks);
            adapter.setItems(this.links);
        }
        setState(this.links.isEmpty() ? LoadState.NO_DATA : LoadState.OK);
    }

    /**
     * Opens the link inside the app's web activity with its name as caption. The Research extra is
     * added only when the type string is exactly "Research".
     */
    public void openLink(ContactLink link) {
        if (link == null || LogUtils.isEmpty(link.getTarget())) {
            return;
        }
        String targetUrl = link.getTarget();
        Intent intent = new Intent(getActivity(), ComponentLocator.getProvider().getWebActivityClass());
        intent.putExtra("atws.activity.links.webviewCaption", link.getName());
        intent.putExtra("atws.activity.links.webviewUrl", targetUrl);
        if (linksType.equals("Research")) {
            intent.putExtra("Research", true);
        }
        LogUtils.logValue("open internal link: " + targetUrl, true);
        startIntent(intent);
    }

    public static class LinksAdapter extends ListAdapterBase<ObjectVector> {
        private final LinksHost host;

        protected LinksAdapter(LinksHost host) {
            super(new ObjectVector(), host.getActivity());
            this.host = host;
        }

        protected String formatRow(ObjectVector source, int pos) {
            ContactLink link = (ContactLink) source.get(pos);
            return link.getName();
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View root = super.getView(position, convertView, parent);
            if (root != null) {
                TextView textView = (TextView) root.findViewById(AppResources.ViewIds.row_text);
                // The title text style is applied on every call, so recycled rows keep the same
                // look.
                textView.setTextAppearance(host.getActivity(), AppResources.StyleRes.login_list_item_title);
            }
            return root;
        }

        protected LinksHost getHost() {
            return host;
        }


        /**
         * Checks the host's reported state rather than this controller's field, plus a non-zero
         * row count.
         */
        private boolean hasItems() {
            return host.getState() == LoadState.OK && getCount() > 0;
        }
    }

    /**
     * Bundle keys written by saveState and read back by restoreState.
     */
    final static String FAILED_KEY = "FAILED";
    final static String CAPTIONS_KEY = "CAPTIONS";
    final static String URLS_KEY = "URLS";
    final static String LINKS_PROPERTIES_KEY = "LINK_PROPS";
    final static String LINKS_TYPE_KEY = "LINK_TYPE";
}
