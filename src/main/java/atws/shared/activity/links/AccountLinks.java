/*
 * Links page for account management. It requests the "account" type through the shared loading in
 * LinksBase. On a failed request it shows a single local link built from the account-management
 * SSO action instead of the failed state. Links open through LinkOpener rather than the internal
 * web screen.
 */
package atws.shared.activity.links;

import app.LogUtils;

import atws.shared.AppResources;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.component.LinkOpener;

import app.subscription.ContactLink;

import java.util.ArrayList;
import java.util.List;

import sso.SsoAction;

public class AccountLinks extends LinksBase {

    public int getLinkType() {
        return AppResources.StringRes.ACCOUNT_MANAGEMENT;
    }

    public void loadLinks() {
        setLinksType("account");
        super.loadLinks();
    }

    /**
     * Overrides the base handler, so the FAILED state is never set here; addLinks moves the page
     * to OK because the list is no longer empty.
     */
    protected void onLoadFailed(String errMsg) {
        logFailure(errMsg);
        // on any error fall back to a local 'Account management' link only
        runOnUi(new Runnable() {
            public void run() {
                List<ContactLink> links = new ArrayList<>();
                links.add(new ContactLink(ResourceLookup.getString(AppResources.StringRes.ACCOUNT_MANAGEMENT), SsoAction.accountManagement.buildUrl(null)));
                addLinks(links);
            }
        });
    }

    /**
     * Null links or links with empty targets are ignored.
     */
    public void openLink(ContactLink link) {
        if (link == null || LogUtils.isEmpty(link.getTarget())) {
            return;
        }
        String targetUrl = link.getTarget();

        LinkOpener.openLink(getActivity(), targetUrl);
    }
}
