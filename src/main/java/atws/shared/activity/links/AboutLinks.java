/*
 * Links page for the help/about type. The server request is made only when the read-only state is
 * supported; otherwise an empty batch is added. Bulletin links open the help screen and other
 * links go to an external browser. Its adapter keeps a second copy of each batch with the links
 * matching ContactLink.FILTER removed, and shows that copy only when the host is not filterable
 * and filtering is off.
 */
package atws.shared.activity.links;

import app.LogUtils;
import app.ObjectVector;

import atws.shared.AppResources;
import atws.shared.app2.ComponentLocator;
import atws.shared.bulletin.BulletinsHandler;

import app.subscription.ContactLink;

import java.util.List;

import pricing.TradingControl;

public class AboutLinks extends LinksBase {

    public int getLinkType() {
        return AppResources.StringRes.HELP;
    }

    /**
     * An empty target is logged and ignored; a bulletin link ignores its target and opens help
     * with -1 as the index.
     */
    public void openLink(ContactLink link) {
        String targetUrl = link.getTarget();
        if (LogUtils.isEmpty(targetUrl)) {
            LogUtils.logFailure("Failed to open since URL is null.");
        } else {
            if (link.isBulletinLink()) {
                ComponentLocator.getFyiHost().openHelp(getHost().getActivity(), -1);
            } else {
                LogUtils.logValue("open external link: " + targetUrl, true);
                ComponentLocator.getAppHost().openExternalLink(targetUrl, true);
            }
        }
    }

    protected String linksTypeName() {
        return "about";
    }

    public void loadLinks() {
        setLinksType(linksTypeName());
        // When unsupported, addLinks(null) adds nothing but still recomputes state, so the page
        // shows NO_DATA unless a link was added earlier, such as the account-type link from
        // loadView.
        if (TradingControl.instance().getReadOnlyState().isSupported()) {
            super.loadLinks();
        } else {
            LogUtils.logValue("about links not supported - skipped request", true);
            addLinks(null);
        }
    }

    public LinksAdapter createAdapter() {
        return new AboutLinksAdapter(getHost());
    }

    /**
     * Bulletin changes only redraw the current rows; the link list itself is not reloaded.
     */
    public void onDataChanged(BulletinsHandler bulletinsList) {
        LinksAdapter adapter = getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public static class AboutLinksAdapter extends LinksAdapter {

        public AboutLinksAdapter(LinksHost host) {
            super(host);
        }

        public void setFilterActive(boolean filterActive) {
            this.filterActive = filterActive;
        }

        /**
         * Routing getItems through getVisibleItems makes the base adapter's count, rows and
         * getItem use the chosen list, so clicks and saveState see the same entries as the screen.
         */
        protected ObjectVector getItems() {
            return getVisibleItems();
        }

        protected ObjectVector getVisibleItems() {
            // The filtered copy is chosen only when filtering is off, the host is not filterable
            // and at least one link was removed. Example: 5 links with 2 matching FILTER give a
            // 3-item copy, so 3 rows show; with no matches the sizes are equal and the full list
            // is used.
            return !filterActive && filteredLinks.size() != super.getItems().size() && !getHost().isFilterable() ? filteredLinks : super.getItems();
        }

        /**
         * The filtered copy is rebuilt from each batch, and the base list is replaced by the
         * source.
         */
        public void setItems(ObjectVector source) {
            filteredLinks.clear();
            if (source != null && source.size() > 0) {
                filteredLinks.addAll2(source);
            }
            // Each pass looks up the first remaining match and removes it, stopping once
            // indexWhere returns a negative index.
            int idx = filteredLinks.indexWhere(ContactLink.FILTER);
            if (idx >= 0) {
                do {
                    filteredLinks.remove(idx);
                    idx = filteredLinks.indexWhere(ContactLink.FILTER);
                } while (idx >= 0);
            }
            super.setItems(source);
        }


        private final ObjectVector filteredLinks = new ObjectVector();
        private boolean filterActive;

    }
}
