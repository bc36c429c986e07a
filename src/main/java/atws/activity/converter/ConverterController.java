/*
 * Holds the converter's selection state: the chosen account, the "from" and "to" currencies and
 * the entered amount. Because it is a registered subscription, the state outlives the fragment's
 * views, and the fragment reapplies it when it restores. The fragment writes to the setters from
 * its spinner listeners and reads the values back to fill labels and to convert amounts. The
 * currency lists are built in code on each call. The lifecycle hooks cast their activity to
 * ConverterActivity, so this controller expects to be bound only to that activity.
 */
package atws.activity.converter;

import android.app.Activity;

import app.allocation.Account;
import app.order.OrderRulesResponse;

import atws.activity.base.DialogFragmentHost;
import atws.shared.activity.base.BaseSubscription;

import java.util.ArrayList;

public class ConverterController extends BaseSubscription {
    private Account account;
    private Currency fromCurrency;
    private Currency toCurrency;
    /**
     * This amount is always in the "from" currency; edits on the "to" side are converted back
     * before they are stored here.
     */
    private Double amount;

    @Override
    protected void onFragmentBound(DialogFragmentHost fragment) {

    }

    @Override
    protected void onFragmentUnbound(DialogFragmentHost fragment) {

    }

    @Override
    protected void onActivityUnbound(Activity activity) {
        onDetachActivity((ConverterActivity) activity);
    }

    @Override
    protected void onActivityBound(Activity activity) {
        onAttachActivity((ConverterActivity) activity);
    }

    /**
     * Unregistering is routed through onResumeActivity, which then performs the base class
     * unregistration.
     */
    @Override
    protected void unregisterActivity(Activity activity) {
        onResumeActivity((ConverterActivity) activity);
    }

    protected void onAttachActivity(ConverterActivity v) {

    }

    protected void onDetachActivity(ConverterActivity v) {

    }

    /**
     * This returns null, so releaseLifecycle in the fragment passes an empty exchange list to the
     * allocation check.
     */
    public OrderRulesResponse getPortfolio() {
        return null;
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public Currency getFromCurrency() {
        return fromCurrency;
    }

    public void setFromCurrency(Currency fromCurrency) {
        this.fromCurrency = fromCurrency;
    }

    public Currency getToCurrency() {
        return toCurrency;
    }

    public void setToCurrency(Currency toCurrency) {
        this.toCurrency = toCurrency;
    }

    public Double getAmount() {
        return amount;
    }

    public void setAmount(Double amount) {
        this.amount = amount;
    }

    public void onCurrenciesChanged(Currency from, Currency to) {

    }

    public void refreshRates() {

    }

    /**
     * This is false whenever the "from" currency is unset, even if both sides are unset. Because
     * it relies on Currency.equals, two entries with the same code count as the same.
     */
    public boolean isSameCurrency() {
        return fromCurrency != null && fromCurrency.equals(toCurrency);
    }

    public boolean hasBothCurrencies() {
        return fromCurrency != null && toCurrency != null;
    }

    /**
     * Each call builds a new list of four currencies, all with positive balances; the fragment
     * uses this list for the "from" side.
     */
    public ArrayList<Currency> getCurrencies() {
        ArrayList<Currency> currencies = new ArrayList<>();
        currencies.add(new Currency("USD", "", 1.0, 1200.0));
        currencies.add(new Currency("JPY", "", 1.3, 8960.40));
        currencies.add(new Currency("EUR", "", 0.9, 12.50));
        currencies.add(new Currency("HUF", "", 280.0, 1590000.0));
        return currencies;
    }

    /**
     * Extends the four base currencies with three more. ABC and GBP are given no balance, and ZZZ
     * has a balance of 0.0, so hasBalance is false for all three. Choosing any of them keeps the
     * action button disabled.
     */
    public ArrayList<Currency> getExtendedCurrencies() {
        ArrayList<Currency> currencies = new ArrayList<>();
        currencies.add(new Currency("USD", "", 1.0, 1200.0));
        currencies.add(new Currency("JPY", "", 1.3, 8960.40));
        currencies.add(new Currency("EUR", "", 0.9, 12.50));
        currencies.add(new Currency("HUF", "", 280.0, 1590000.0));
        currencies.add(new Currency("ABC", "", 0.7));
        currencies.add(new Currency("ZZZ", "", 14.5, 0.0));
        currencies.add(new Currency("GBP", "", 55.98));
        return currencies;
    }

    @Override
    protected void subscribe() {

    }

    @Override
    protected void unsubscribe() {

    }

    protected void onResumeActivity(ConverterActivity v) {
        super.unregisterActivity(v);
    }

    /**
     * Package-private, so instances are created in this package, in practice by
     * ConverterFragment.getController, which also registers them.
     */
    ConverterController(BaseSubscription.SubscriptionKey key) {
        super(key);
    }
}
