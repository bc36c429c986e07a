/*
 * A cached record for one order. initialize fills it first from a list section, and update then
 * keeps it current. initialize sets descriptive fields, such as symbol, company name,
 * descriptions, currency and security type, on the record and its account info. update applies
 * market fields, such as last price, status and description, and then notifies the listener. In
 * both methods a field missing from the message leaves the stored value unchanged.
 */
package app.store;

import contract.ComboContract;
import contract.ContractDetails;
import messages.FixMessage;
import messages.core.FixTags;
import pricing.AccountInfo;
import pricing.CachedRecord;

public class OrderDetail extends CachedRecord {
    /**
     * Read from the scanData tag and cleared by reset.
     */
    private String orderRef;
    /**
     * Optional; notified after every update but never after initialize.
     */
    private ContractListener listener;
    /**
     * Taken from the bidPrice tag in both update and initialize.
     */
    private String statusText;
    /**
     * Taken from the askPrice tag in both update and initialize.
     */
    private String description;

    public String getOrderRef() {
        return orderRef;
    }

    public String getStatus() {
        return statusText;
    }

    public String getDescription() {
        return description;
    }

    public String getSecType() {
        return getCode();
    }

    public String getDescription1() {
        return getContractDescription1();
    }

    public String getDescription2() {
        return getContractDescription2();
    }

    /**
     * Description 3 and currency live in the base record's value map under their tag numbers,
     * which is where initialize stores them.
     */
    public String getDescription3() {
        return getValue(FixTags.contractDescription3.getTag());
    }

    public String getCurrency() {
        return getValue(FixTags.currency.getTag());
    }

    public String getDescription4() {
        return getContractDescription4();
    }

    public ContractDetails getContractDetails() {
        // The details come from the account info that createAccountInfo builds for this record.
        return getAccountInfo().getDetails();
    }

    public void setListener(ContractListener listener) {
        this.listener = listener;
    }

    /**
     * Package-private, so entries are created inside this package, for example by
     * ItemCollection.load.
     */
    OrderDetail(ComboContract contract, String orderRef) {
        super(contract, orderRef);
    }

    @Override
    public void update(FixMessage update) {
        // Each field is applied only when its tag is present, so a partial update keeps earlier
        // values.
        String openText = FixTags.lastPrice.readValue(update);
        if (openText != null) {
            this.setLastPrice(openText);
        }
        // Data ticker and market data availability are read only here, never in initialize.
        Integer tickers = FixTags.dataTicker.readInteger(update);
        if (tickers != null) {
            this.setDataTicker(tickers.intValue());
        }
        String statusText = FixTags.bidPrice.readValue(update);
        if (statusText != null) {
            this.statusText = statusText;
        }
        String descriptionText = FixTags.askPrice.readValue(update);
        if (descriptionText != null) {
            this.description = descriptionText;
        }
        String source = FixTags.marketDataAvailability.readValue(update);
        if (source != null) {
            this.setMarketDataAvailability(source);
        }
        String orderRef = FixTags.scanData.readValue(update);
        if (orderRef != null) {
            this.orderRef = orderRef;
        }
        Long wideMask = FixTags.widePriceAttributes.readValue(update);
        if (wideMask != null) {
            this.setWidePriceAttributes(wideMask);
        }
        String instruments = FixTags.availableComboTypes.readValue(update);
        if (instruments != null) {
            this.setAvailableComboTypes(instruments);
        }
        // The listener is notified even when the update carried none of these fields.
        if (this.listener != null) {
            this.listener.onContract(this);
        }
    }

    @Override
    protected AccountInfo createAccountInfo(ComboContract contract) {
        return new AccountInfo(contract);
    }

    @Override
    public void reset(boolean forcedOnly) {
        // The base reset runs first; orderRef is then cleared whatever the value of forcedOnly.
        super.reset(forcedOnly);
        this.orderRef = null;
    }

    /**
     * Sets the descriptive fields and does not notify the listener.
     */
    public void initialize(FixMessage update) {
        String orderRef = FixTags.scanData.readValue(update);
        if (orderRef != null) {
            this.orderRef = orderRef;
        }
        String listingExchange = FixTags.listingExchange.readValue(update);
        if (listingExchange != null) {
            this.getAccountInfo().setListingExchange(listingExchange);
        }
        String symbol = FixTags.symbol.readValue(update);
        if (symbol != null) {
            this.getAccountInfo().setSymbol(symbol);
        }
        String companyName = FixTags.companyName.readValue(update);
        if (companyName != null) {
            this.getAccountInfo().setCompanyName(companyName);
        }
        String contractDescription1 = FixTags.contractDescription1.readValue(update);
        if (contractDescription1 != null) {
            this.setContractDescription1(contractDescription1);
        }
        String contractDescription2 = FixTags.contractDescription2.readValue(update);
        if (contractDescription2 != null) {
            this.setContractDescription2(contractDescription2);
        }
        String contractDescription4 = FixTags.contractDescription4.readValue(update);
        if (contractDescription4 != null) {
            this.setContractDescription4(contractDescription4);
        }
        String contractDescription3 = FixTags.contractDescription3.readValue(update);
        if (contractDescription3 != null) {
            // Stored by tag number so getDescription3 can read it back.
            this.putValue(FixTags.contractDescription3.getTag(), contractDescription3);
        }
        String currency = FixTags.currency.readValue(update);
        if (currency != null) {
            this.putValue(FixTags.currency.getTag(), currency);
        }
        String secType = FixTags.secType.readValue(update);
        if (secType != null) {
            // The security type is stored twice: on the account info and on the record itself.
            this.getAccountInfo().setSecType(secType);
            this.setSecType(secType);
        }
        // Last price, combo types, status, description and wide price attributes are read here
        // too, so the entry has them before any update arrives.
        String openText = FixTags.lastPrice.readValue(update);
        if (openText != null) {
            this.setLastPrice(openText);
        }
        String instruments = FixTags.availableComboTypes.readValue(update);
        if (instruments != null) {
            this.setAvailableComboTypes(instruments);
        }
        String statusText = FixTags.bidPrice.readValue(update);
        if (statusText != null) {
            this.statusText = statusText;
        }
        String descriptionText = FixTags.askPrice.readValue(update);
        if (descriptionText != null) {
            this.description = descriptionText;
        }
        Long wideMask = FixTags.widePriceAttributes.readValue(update);
        if (wideMask != null) {
            this.setWidePriceAttributes(wideMask);
        }
    }
}
