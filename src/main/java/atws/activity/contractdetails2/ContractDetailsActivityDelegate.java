/*
 * Connects ContractDetailsActivity2 to the news list interfaces. It holds the ListView and
 * NewsListLogic that a subclass installs through the setters, and forwards dialog, activity,
 * contract and scroll requests to the parent activity. Pairs of interface methods that ask for the
 * same thing resolve to one place: getNewsHost to newsHost, getContentView to container,
 * getLabelView to label, bindRow to onItemAction. Opening a news item launches the news details
 * activity with extras that link it back to this screen.
 */
package atws.activity.contractdetails2;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import atws.shared.chart.XScroll;
import atws.shared.news.NewsHost;
import atws.shared.news.NewsListCallback;
import atws.shared.news.NewsListHost;
import atws.shared.news.NewsListLogic;
import contract.ComboContract;

/**
 * Delegate that holds the news ListView and forwards
 * host calls to ContractDetailsActivity2.
 */

/* package */ abstract class ContractDetailsActivityDelegate implements NewsListHost, NewsListCallback {

    /**
     * Stays null until setListener; getListLogic, logic and getNewsListLogic all return this same
     * field.
     */
    private NewsListLogic listener;
    /**
     * Stays null until setListView; getListView and listView return this field, and selectItem
     * checks it.
     */
    private ListView listView;
    private ContractDetailsActivity2 activity;

    @Override
    public ListView getListView() {
        return listView;
    }

    @Override
    public NewsListLogic getListLogic() {
        return listener;
    }

    @Override
    public void showDialog(int id) {
        activity.showDialog(id);
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public void onItemAction(View view, int position) {
    }

    @Override
    public ComboContract getComboContract() {
        // Resolved on every call through the activity's current contract, so nothing is cached
        // here.
        return activity.getContract().getComboContract();
    }

    @Override
    public XScroll getScroll() {
        return activity.getXScroll();
    }

    /** The news storage of the section. */
    public abstract NewsHost newsHost();

    /** The section's container view. */
    public abstract View container();

    /** The section's title label; may be null. */
    public abstract TextView label();

    /** The scroll view around the list moved to the given offset. */
    public abstract void onOffsetChanged(int verticalOffset);

    ListView listView() {
        return listView;
    }

    NewsListLogic logic() {
        return listener;
    }

    @Override
    public NewsHost getNewsHost() {
        return newsHost();
    }

    @Override
    public View getContentView() {
        return container();
    }

    @Override
    public TextView getLabelView() {
        return label();
    }

    @Override
    public void bindRow(View convertView, int position) {
        onItemAction(convertView, position);
    }

    @Override
    public ComboContract getContract() {
        // getContract and getComboContract give the same result for the news interfaces.
        return getComboContract();
    }

    @Override
    public XScroll getXScroll() {
        return getScroll();
    }

    @Override
    public NewsListLogic getNewsListLogic() {
        return listener;
    }

    @Override
    public void selectItem(int index) {
        // Before setListView has run, selection requests are silently dropped.
        if (listView != null) {
            listView.setSelection(index);
        }
    }

    @Override
    public void openDetails(Intent intent) {
        openNewsDetails(intent);
    }

    protected void setListView(ListView listView) {
        this.listView = listView;
    }

    protected void setListener(NewsListLogic listener) {
        this.listener = listener;
    }

    /**
     * The parent activity must be non-null, since most forwarding methods dereference it without a
     * check.
     */
    ContractDetailsActivityDelegate(ContractDetailsActivity2 parent) {
        activity = parent;
    }

    @Override
    public void openNewsDetails(Intent i) {
        // setClass replaces any component already set on the intent, so every news item opens
        // NewsDetailsActivity.
        i.setClass(activity, atws.activity.news.NewsDetailsActivity.class);
        i.putExtra("atws.news.close.on.same.contract.click", true);

        // The counter comes from the intent that launched this activity. -1 marks it as absent, so
        // a real counter of -1 would not be forwarded.
        int delegateCounter = activity.getIntent().getIntExtra("atws.intent.counter", -1);
        if (delegateCounter != -1) {
            i.putExtra("atws.intent.counter.delegate", delegateCounter);
        }

        activity.startActivity(i);
    }
}
