/*
 * Shows a links list whose presenter is a PrivateLabelActivity, and takes the title resource from
 * that presenter's link type.
 */
package atws.activity.privatelabel;

import atws.activity.links.LinksListActivity;
import atws.shared.activity.links.LinksBase;
import atws.shared.activity.links2.PrivateLabelActivity;

public class PrivateLabelInfoActivity extends LinksListActivity {

    private PrivateLabelActivity model;

    @Override
    protected LinksBase createPresenter() {
        model = new PrivateLabelActivity();
        return model;
    }

    @Override
    protected int getTitleResId() {
        return model.getLinkType();
    }
}
