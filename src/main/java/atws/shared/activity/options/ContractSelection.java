/*
 * Holds one chosen contract as a quote item plus an optional label, passes between Android
 * components as a Parcelable, and exposes the contract for account lookups. Only the serialized
 * quote item and the label cross a parcel. The extra fields set by the nine-argument option chain
 * constructor and the cached details stay behind. getDetails rebuilds the details from the quote
 * item when asked.
 */
package atws.shared.activity.options;

import android.os.Parcel;
import android.os.Parcelable;

import app.LogUtils;

import app.quote.QuotePersistentItem;

import contract.ComboContract;
import contract.ContractDescription2;

import pricing.AccountInfoProvider;

public class ContractSelection implements Parcelable, AccountInfoProvider {

    /**
     * The source for the contract, the symbol, the security type and the lazily built details.
     */
    private QuotePersistentItem quoteItem;
    /**
     * Cache filled by the first getDetails call; it is null until then and after unparcelling.
     */
    private ContractDescription2 details;
    private String label;

    public QuotePersistentItem getQuoteItem() {
        return quoteItem;
    }

    public ComboContract getContract() {
        return quoteItem.getConIdEx();
    }


    /**
     * Reads in the same order writeToParcel writes: the serialized quote item first, then the
     * label. The label goes through LogUtils.notNull here, just as it did when written.
     */
    private ContractSelection(Parcel in) {
        this.quoteItem = new QuotePersistentItem(in.readString());
        this.label = LogUtils.notNull(in.readString());
    }

    public ContractSelection(String field1, String field2, String field3, String field4, String secIdType, String securityId, String field7, String rule80A,
                             String field9) {
        // Its ninth argument lands in the eleventh slot (field11), while field9, field10, field12
        // and the label are passed as null.
        this(field1, field2, field3, field4, secIdType, securityId, field7, rule80A, null, null, field9, null, null);
    }

    public ContractSelection(String field1, String field2, String field3, String field4, String secIdType, String securityId, String field7, String rule80A,
                             String field9, String field10, String field11) {
        // Only field12 and the label are left null here.
        this(field1, field2, field3, field4, secIdType, securityId, field7, rule80A, field9, field10, field11, null, null);
    }

    public ContractSelection(String field1, String field2, String field3, String field4, String secIdType, String securityId, String field7, String rule80A,
                             String field9, String field10, String field11, String field12, String label) {

        this.quoteItem = new QuotePersistentItem(field1, field2, field3, field4, secIdType, securityId, field7, rule80A, field9, field10, field11, field12);
        this.label = label;
    }

    public ContractSelection(QuotePersistentItem quoteItem) {
        this(quoteItem, null);
    }

    public ContractSelection(QuotePersistentItem quoteItem, String label) {
        this.quoteItem = quoteItem;
        this.label = label;
    }

    private String underlying;
    private String companyName;
    private String securityType;
    private String chartPeriods;
    private String derivativeSymbol;
    private String description1;
    private String description2;
    private String exchange;

    /**
     * A selection from the option chain: the quote item plus what the details and the description
     * say about it. The first description is the label. The descriptions and the exchange go to the
     * quote item too (as the record's do), the other extra fields are not parcelled.
     */
    public ContractSelection(QuotePersistentItem quoteItem, String underlying, String companyName, String securityType,
                             String chartPeriods, String derivativeSymbol, String description1, String description2, String exchange) {
        // The first description doubles as the label, so getLabel and getSessionToken return it.
        this(quoteItem, description1);
        this.underlying = underlying;
        this.companyName = companyName;
        this.securityType = securityType;
        this.chartPeriods = chartPeriods;
        this.derivativeSymbol = derivativeSymbol;
        this.description1 = description1;
        this.description2 = description2;
        this.exchange = exchange;
        // These setters change the caller's quote item, so the values survive parcelling inside
        // its serialized form. getDetails later reads the exchange back as the display text, its
        // fourth value.
        quoteItem.setDescription1(description1);
        quoteItem.setDescription2(description2);
        quoteItem.setDisplayText(exchange);
    }

    public String getUnderlying() {
        return underlying;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getSecurityType() {
        return securityType;
    }

    public String getChartPeriods() {
        return chartPeriods;
    }

    public String getDerivativeSymbol() {
        return derivativeSymbol;
    }

    public String getDescription1() {
        return description1;
    }

    public String getDescription2() {
        return description2;
    }

    public String getExchange() {
        return exchange;
    }

    public String getSymbol() {
        return quoteItem.getConIdExSymbol();
    }

    public QuotePersistentItem quoteItem() {
        return quoteItem;
    }

    /**
     * @return the contract id of the selected contract with its exchange ("conid@exchange" form), a combo's with its legs
     */
    public String conid() {
        return conidEx();
    }

    /**
     * @return the contract id with its exchange, in the full-name form ("conid@exchange")
     */
    public String conidEx() {
        // The full name comes from the ComboContract the quote item hands out through getConIdEx.
        return getContract().getFullName();
    }

    public String secType() {
        return quoteItem.getSecType();
    }

    public String getSecType() {
        return secType();
    }

    public ContractDescription2 description() {
        return getDetails();
    }

    public ContractDescription2 getDetails() {
        // The description is built once from the quote item and then kept, so later changes to the
        // quote item do not reach a description that already exists.
        if (details == null && quoteItem != null) {
            String symbol = quoteItem.getTradingClass();
            // The trading class names the description when it is not empty; otherwise the
            // underlying is used.
            if (!LogUtils.isNotEmpty(symbol)) {
                symbol = quoteItem.getUnderlying();
            }

            details = new ContractDescription2(symbol,
                    quoteItem.getDescription1(),
                    quoteItem.getDescription2(),
                    quoteItem.getDisplayText(),
                    quoteItem.getSecType(),
                    quoteItem.getDescription3(),
                    quoteItem.getDescription4(),
                    quoteItem.getExtra(),
                    quoteItem.getConIdEx()
            );
        }
        return details;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the private Parcel constructor: any new field has to be written and
        // read at the same position.
        dest.writeString(quoteItem.serialize());
        dest.writeString(LogUtils.notNull(label));
    }

    /**
     * Parcelable requires this static field; createFromParcel goes through the private Parcel
     * constructor.
     */
    public static final Creator<ContractSelection> CREATOR = new Creator<ContractSelection>() {

        @Override
        public ContractSelection[] newArray(int size) {
            return new ContractSelection[size];
        }

        @Override
        public ContractSelection createFromParcel(Parcel in) {
            return new ContractSelection(in);
        }
    };

    @Override
    public String toString() {
        return "ContractSelectedParcelable[quoteItem=" + quoteItem + "]";
    }

    @Override
    public ComboContract getAuthInfo() {
        return getContract();
    }

    @Override
    public String getUsername() {
        // Goes through getDetails, so the first call builds and caches the description.
        return getDetails().getSecType();
    }

    @Override
    public String getSessionToken() {
        return getLabel();
    }
}
