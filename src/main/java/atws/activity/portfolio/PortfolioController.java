/*
 * Controller for the main portfolio screen; it passes its presenter and subscription key to
 * BasePortfolioFragment and tags its log output "Portfolio".
 */
package atws.activity.portfolio;

import atws.shared.activity.base.BaseSubscription;

public class PortfolioController extends BasePortfolioFragment<PortfolioActivity, PortfolioPresenter> {

    @Override
    protected String getLogTag() {
        return "Portfolio";
    }

    PortfolioController(PortfolioPresenter presenter, BaseSubscription.SubscriptionKey subscriptionKey) {
        super(presenter, subscriptionKey);
    }
}
