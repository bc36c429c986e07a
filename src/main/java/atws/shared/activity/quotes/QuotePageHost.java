package atws.shared.activity.quotes;

/**
 * Provides access to a QuotePage.
 */
public interface QuotePageHost {

    QuotePage getQuotePage();

    void reloadCurrentPage();
}
