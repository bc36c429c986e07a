/*
 * Section that hosts a web panel wrapper, created on first use. The whole section view is hidden
 * as soon as its content inflates, which happens inside the base constructor, and showWebPanel
 * makes it visible. Visibility of the section view is what isWebPanelVisible reports. release
 * marks the wrapper ready and drops it, so the next showWebPanel builds a fresh one.
 */
package atws.activity.contractdetails2;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import atws.activity.performance.PerformanceDetailsWebWrapper;
import atws.app.R;
import atws.shared.lang.ResourceLookup;
import contract.ContractDescription2;

public abstract class WebPanelSection extends ContractDetailsSection {
    private PerformanceDetailsWebWrapper webPanel;

    public PerformanceDetailsWebWrapper getWebPanel() {
        return webPanel;
    }

    protected WebPanelSection(String title, ViewGroup contractDetailsList, ContractDetailsHost host, ContractDescription2 dataProvider, int contentLayoutId, int labelStringId) {
        // Always expandable, with the label resolved from a string resource.
        super(title, contractDetailsList, host, dataProvider, contentLayoutId, ResourceLookup.getString(labelStringId), true);
    }

    @Override
    public void release() {
        super.release();
        if (webPanel != null) {
            // The wrapper is marked ready before the reference is cleared, and getWebPanel returns
            // null afterwards.
            webPanel.markReady();
            webPanel = null;
        }
    }

    @Override
    protected void onDataLoaded(Object data) {
        //do nothing
    }

    public void showWebPanel() {
        View sectionView = getSectionView();
        // Reused while it exists; after release a new wrapper is built on the next call.
        if (getWebPanel() == null) {
            webPanel = new PerformanceDetailsWebWrapper(getSectionView(), getHost().getHostActivity());
            WebView webView = webPanel.getWebView();
            // The right margin is applied only when the web view exists and its layout params
            // support margins.
            ViewGroup.LayoutParams layoutParams = webView != null ? webView.getLayoutParams() : null;
            if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) layoutParams).rightMargin = ResourceLookup.getDimensionPixels(R.dimen.component_med_gap);
            }
        }
        // Shows the whole section view, not only the web view.
        if (!isWebPanelVisible()) {
            sectionView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onContentInflated() {
        // Runs once, during the base constructor, so the section starts hidden until showWebPanel.
        getSectionView().setVisibility(View.GONE);
    }

    public boolean isWebPanelVisible() {
        return getSectionView().getVisibility() == View.VISIBLE;
    }
}
