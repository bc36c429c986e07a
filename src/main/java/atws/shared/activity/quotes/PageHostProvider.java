/*
 * Supplies the quote page view and the list of page hosts.
 */
package atws.shared.activity.quotes;

import java.util.ArrayList;

/**
 * Provider of QuotePageHost objects.
 */
public interface PageHostProvider {

    QuotePageView getPageView();

    ArrayList<QuotePageHost> getPageHosts();
}
