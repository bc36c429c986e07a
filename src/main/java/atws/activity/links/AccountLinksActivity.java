/*
 * Shows the account links list by giving the shared links list screen an AccountLinks presenter.
 */
package atws.activity.links;

import atws.shared.activity.links.AccountLinks;
import atws.shared.activity.links.LinksBase;

public class AccountLinksActivity extends LinksListActivity {

    @Override
    protected LinksBase createPresenter() {
        return new AccountLinks();
    }
}
