/*
 * Applies contract roll replies to the saved quote pages. Subtype "R" inserts the new contract
 * after the old one on each page holding it and removes the old one. "A" updates the old quotes'
 * expiry type and then inserts the new contract. "D" only removes the old contract. onRecord posts
 * the work to the top activity's view, with an optional delay, when that activity hosts pages, and
 * otherwise to the platform with no page. After a change it reloads the shown current page,
 * reactivates the page view and may refresh positions, then stores the tracker if changed. onClose
 * works through queued prompts, dropping suppressed ones and showing a dialog for the first one
 * that is not suppressed.
 */
package atws.shared.activity.quotes;

import android.app.Activity;
import android.view.View;

import app.quote.QuotePersistentItem;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.app2.ActivityTracker;
import atws.shared.app2.ComponentLocator;
import atws.shared.dialog.ActionDialog;
import atws.shared.ui.table.Predicate;
import contract.ComboContract;
import contract.ContractRollReply;
import contract.PromptRequest;
import marketdata.ResponseQueue;
import marketdata.Subscriber;
import pricing.MarketRecord;
import pricing.TradingControl;
import app.LogUtils;

import java.util.List;

public class RolloverProcessor implements Subscriber {

    /**
     * Static, so one toggle affects every instance and lasts for the process.
     */
    private static boolean delayEnabled = false;

    /** Toggles a 10 second delay before a rollover is processed on the current page. */
    public static boolean toggleDelay() {
        delayEnabled = !delayEnabled;
        return delayEnabled;
    }

    @Override
    public void onRecord(final ContractRollReply reply) {
        LogUtils.logMessage("Got Roll message: " + reply);

        final Activity topActivity = ActivityTracker.getCurrentActivity();
        LogUtils.logMessage(" topMostActivity: " + topActivity);
        // instanceof is already false for null, so this branch needs a page-hosting activity.
        if (topActivity != null && topActivity instanceof PageHostProvider) {
            // 10000 ms when the delay is on, otherwise the runnable is posted with no delay.
            int runDelay = (delayEnabled) ? 10000 : 0;

            View view = topActivity.getWindow().getDecorView();

            // Posting on the decor view runs processRollover on that view's UI thread, with the
            // activity captured now even if another is on top when it runs.
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    processRollover(reply, (PageHostProvider) topActivity);
                }
            }, runDelay);
        } else {
            BaseTwsPlatform.post(new Runnable() {
                @Override
                public void run() {
                    processRollover(reply, null);
                }
            });
        }
    }

    protected static void processRollover(final ContractRollReply reply, PageHostProvider uiPage) {
        String subType = reply.getSubType();
        LogUtils.logValue(" RolloverProcessor.processInt() subType=" + subType + ", activity=" + uiPage, true);

        QuotePageView subscription = ComponentLocator.getPageHolder().getPageView();
        LogUtils.logMessage("  subscription=" + subscription);
        // Without a page view a new tracker is used instead, and storeIfChanged still runs on it
        // at the end.
        QuotesPageTracker model = subscription != null ? subscription.getPageTracker() : new QuotesPageTracker();

        boolean changed = false;
        if (LogUtils.isSubType(subType, "R")) {
            // The single | evaluates both sides, so the old quote is removed even when the add
            // already changed something; e.g. add true, remove false gives true.
            changed = addQuote(reply, model, subscription) | removeQuote2(reply.getConidexOld(), model, subscription);
        } else if (LogUtils.isSubType(subType, "A")) {
            // Expiry types are updated before the new quote is added; the returned tracker is the
            // same object and is not used.
            updatePageQuotes(reply, uiPage, model);
            changed = addQuote(reply, model, subscription);
        } else if (LogUtils.isSubType(subType, "D")) {
            changed = removeQuote2(reply.getConidexOld(), model, subscription);
        }

        if (changed) {
            // Reloading needs the page hosts, so it only happens when a page was passed in.
            if (changed && uiPage != null) {
                reloadCurrentPage(uiPage, model);
            }
            if (subscription != null) {
                subscription.setActive(true);
                // Positions are refreshed only with a page present and the view active after
                // setActive(true).
                if (uiPage != null && subscription.isActive()) {
                    TradingControl.getInstance().refreshPositions();
                }
            }
        }
        // Runs for every reply, including subtypes that matched no branch.
        model.storeIfChanged();
    }

    protected static QuotesPageTracker updatePageQuotes(ContractRollReply reply, PageHostProvider page, QuotesPageTracker model) {
        final String conidexOld = reply.getConidexOld();
        final Integer position = reply.getExpiryType();

        final List<QuotePage> pages = model.getPages();
        for (final QuotePage quotePage : pages) {
            QuotePersistentItem item = findQuoteOnPage(quotePage, conidexOld);
            if (item != null) {
                // A null position still marks matching pages as changed below.
                if (position != null) {
                    item.setExpiryType(position);
                }
                quotePage.notifyChanged();
            }
        }

        if (position != null) {
            //update current record
            QuotePageView pageView = page != null ? page.getPageView() : null;
            QuotesTableRow row = pageView != null ? findRowForConId(pageView, conidexOld) : null;
            MarketRecord contract = row != null ? row.getRecord() : null;
            //if not found in current page
            if (contract == null) {
                // When the row is not on the current page, the record comes from TradingControl
                // and is used without a null check.
                contract = TradingControl.getInstance().getRecordFor(conidexOld);
            }
            contract.setPosition(position);
        }

        return model;
    }

    /**
     * reloads the current page of the model, if one of the page hosts shows it
     *
     * @param page provider of the page hosts
     */
    protected static void reloadCurrentPage(PageHostProvider page, QuotesPageTracker model) {
        QuotePage currentPage = model.getCurrentPage();
        for (QuotePageHost host : page.getPageHosts()) {
            // Only the first host showing the current page is reloaded.
            if (host.getQuotePage().equals(currentPage)) {
                QuotesTableRow.logMessage("RolloverProcessor.reloadCurrentUiPage->reloadCurrentPage:" + currentPage);
                host.reloadCurrentPage();
                break;
            }
        }
    }

    private static boolean addQuote(ContractRollReply reply, QuotesPageTracker model, QuotePageView subscription) {
        return addQuotesToAllPages(reply, model, subscription);
    }

    private static boolean addQuotesToAllPages(ContractRollReply reply, QuotesPageTracker model, QuotePageView subscription) {
        LogUtils.logMessage("  addQuotesToPages() currPage=" + model.getCurrentPage());
        boolean changed = false;
        for (QuotePage quotePage : model.getPages()) {
            // addRollQuoteToPage runs first so every page is visited even after one page has
            // changed.
            changed = addRollQuoteToPage(reply, quotePage) || changed;
        }
        return changed;
    }

    protected static boolean addRollQuoteToPage(ContractRollReply reply, QuotePage quotePage) {
        String conidexOld = reply.getConidexOld();
        String conidex = reply.getConidex();

        LogUtils.logMessage("  addRollQuoteToPage(" + conidex);
        boolean changed = false;
        // The new quote is inserted only when the old one is on this page and the new one is not
        // yet there; e.g. old at index 2 puts the new one at 3.
        int oldQuoteIndex = indexOfQuote(quotePage, conidexOld);
        if (oldQuoteIndex != -1) {
            int newQuoteIndex = indexOfQuote(quotePage, conidex);
            if (newQuoteIndex == -1) {
                QuotePersistentItem quote = buildQuote(reply);
                LogUtils.logMessage("   insertQuote to page " + quotePage);
                quotePage.insertQuote(quote, oldQuoteIndex + 1);
                changed = true;
            }
        }
        return changed;
    }

    protected static QuotePersistentItem buildQuote(ContractRollReply reply) {
        String conidex = reply.getConidex();
        // The new quote takes the conidex, company name as local symbol, description as
        // description1 and, if given, the next expiry type.
        final QuotePersistentItem quote = new QuotePersistentItem(new ComboContract(conidex));
        quote.setLocalSymbol(reply.getCompanyName());
        quote.setDescription1(reply.getDescription());
        Integer expiryTypeNext = reply.getExpiryTypeNext();
        if (expiryTypeNext != null) {
            quote.setExpiryType(expiryTypeNext);
        }
        return quote;
    }

    private static boolean removeQuote2(String conidexOld, QuotesPageTracker model, QuotePageView subscription) {
        boolean changed = false;
        // An empty old conidex is logged as a failure and counts as no change.
        if (!LogUtils.isEmpty(conidexOld)) {
            LogUtils.logMessage("  removeQuote(" + conidexOld + ")");
            changed = removeQuoteFromPages(conidexOld, model, subscription);
            if (!changed) {
                LogUtils.logVerbose("not found conidex (" + conidexOld + ") to remove on current page: " + model.getCurrentPage());
            }
        } else {
            LogUtils.logFailure("Attempt to remove null ConIdEx");
        }

        return changed;
    }

    /**
     * removes quote from pages with conidexOld
     *
     * @return true if any page changed
     */
    private static boolean removeQuoteFromPages(String conidexOld, QuotesPageTracker model, QuotePageView subscription) {
        boolean removed = false;
        // Repeats the empty check, so a direct call with an empty id also returns false.
        if (LogUtils.isEmpty(conidexOld)) {
            LogUtils.logFailure("Remove conIdEx is Null");
        } else {
            LogUtils.logMessage("   removeQuoteFromPages(conidexOld=" + conidexOld + ") currPage=" + model.getCurrentPage());
            for (QuotePage quotePage : model.getPages()) {
                QuotePersistentItem item = findQuoteOnPage(quotePage, conidexOld);
                // The call sits before || so every page is visited; only the first matching item
                // on each page is removed.
                removed = (item != null && quotePage.removeQuote(item)) || removed;
            }
        }
        return removed;
    }

    private static QuotePersistentItem findQuoteOnPage(QuotePage quotePage, final String conidex) {
        for (QuotePersistentItem i : quotePage.getItems()) {
            // Matches on the contract's full name, the same key QuotesTableRow.getCaption returns.
            if (conidex.equals(i.getConIdEx().getFullName())) {
                return i;
            }
        }
        return null;
    }

    private static int indexOfQuote(QuotePage quotePage, final String conidex) {
        // Returns -1 when no item matches, which addRollQuoteToPage relies on.
        return quotePage.indexOf(new Predicate<QuotePersistentItem>() {
            @Override
            public boolean matches(QuotePersistentItem i) {
                return conidex.equals(i.getConIdEx().getFullName());
            }
        });
    }

    private static QuotesTableRow findRowForConId(QuotePageView pageView, final String conidex) {
        for (QuotesTableRow row : pageView.getRows()) {
            QuotePersistentItem quote = row.getSource();
            // Rows without a source are skipped rather than matched.
            if (quote != null && conidex.equals(quote.getConIdEx().getFullName())) {
                return row;
            }
        }
        return null;
    }

    @Override
    public void onClose() {
        final Activity activity = ActivityTracker.getCurrentActivity();
        LogUtils.logMessage("RolloverProcessor.showPrompt() activity=" + activity);
        // With no current activity no prompt is shown, and queued prompts stay queued.
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showIfMore(activity);
                }
            });
        }

    }

    public static void showIfMore(Activity activity) {
        ResponseQueue queue = ResponseQueue.getInstance();
        PromptRequest request = queue.peek();
        LogUtils.logMessage("RolloverProcessor.showIfMore() prompt=" + request);

        if (request != null) {
            String messageId = request.getMessageId();
            // A suppressed prompt is dequeued and the next one checked by recursion, so the depth
            // equals the number of suppressed prompts in a row.
            if (LogUtils.isNotEmpty(messageId) && ActionDialog.isSuppressed(messageId)) {
                LogUtils.logMessage(" already suppressed (messageId=" + messageId + ") -> don't show");
                ResponseQueue.getInstance().dequeue();
                showIfMore(activity);
            } else {
                // Shows the activity's managed dialog with id 60; the request was only peeked, so
                // it stays at the head of the queue.
                activity.showDialog(60);
            }
        }
    }

}
