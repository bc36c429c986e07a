/*
 * Screen logic for changing the price of an existing order from the book trader. The constructor
 * reads the contract, order id, base and new prices and side from intent extras and wires the
 * modify button. init(host) must be called before any method that uses host; it builds the price
 * ladder and the description. Each ladder selection writes the parsed price into the host and
 * re-renders the "from base to new" description. submit passes the order id and the ladder's
 * selected price to the host.
 */
package atws.shared.activity.booktrader;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import atws.shared.R;
import atws.shared.lang.ResourceLookup;
import atws.shared.util.ViewUtils;
import pricing.Price;
import pricing.PriceRule;

public class BookTraderModifyView {

    private final RowHost rowHost;
    private String conidExchange;
    private Long orderId;

    private String basePrice;
    private String newPrice;
    private View rootView;
    private char side;

    private PriceLadderView ladder;

    private Button modifyButton;
    private TextView description;
    private PriceEditorHost host;

    private Intent intent;

    private Intent getIntent() {
        return intent;
    }

    public BookTraderModifyView(RowHost rowHost, View view, Intent intent) {
        this.rowHost = rowHost;
        this.rootView = view;
        this.intent = intent;
        this.conidExchange = getIntent().getStringExtra("atws.activity.conidExchange");
        // A missing order id becomes 0, and a missing side becomes '0', which updateDescription
        // renders as sell because only 'B' means buy.
        this.orderId = getIntent().getLongExtra("atws.act.order.orderId", 0L);
        this.basePrice = getIntent().getStringExtra("atws.activity.booktrader.basePrice");
        this.newPrice = getIntent().getStringExtra("atws.activity.booktrader.newPrice");
        this.side = getIntent().getCharExtra("atws.act.contractdetails.orderSide", '0');
        description = (TextView) findView(atws.shared.R.id.booktrader_modify_description);

        setupButton();
    }

    public void init(PriceEditorHost host) {
        this.host = host;

        showEditor();
        updateDescription();
    }

    public void setupButton() {
        modifyButton = (Button) findView(R.id.modify_order_button);
        modifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button only resets the row host's index to 0.
                rowHost.setIndex(0);
            }
        });
    }

    /**
     * Builds "FROM <b>base</b> TO <b>new</b>" and inserts it with the localized side word into the
     * modify template, then renders it as HTML.
     */
    public void updateDescription() {
        final PriceRule rule = host.getFormatter().getPriceRule();

        // resolvePrice may also write the host's price the first time it runs.
        String newPrice = resolvePrice(rule);

        StringBuffer priceText = new StringBuffer(ResourceLookup.getString(R.string.FROM));
        priceText.append(" <b>").append(basePrice).append(" </b>").append(ResourceLookup.getString(R.string.TO));
        priceText.append(" <b>").append(newPrice).append(" </b>");

        String pt = priceText.toString();
        String sideS = side == 'B' ? ResourceLookup.getString(R.string.BUY) : ResourceLookup.getString(R.string.SELL);
        String partDescription = ResourceLookup.getFormattedString(R.string.MODIFY_PRICE_EXISTING_ORDER, new Object[]{sideS, pt});
        description.setText(ViewUtils.toHtml(partDescription));
    }

    public void showEditor() {

        PriceRule rule = host.getFormatter().getPriceRule();
        String priceText = resolvePrice(rule);

        // The ladder steps by the contract's price increment at the resolved price.
        final double increment = rule.parseAuto(host.getFormatter().formatPriceIncrement(priceText)).getValue();
        // The ladder receives both the intent's raw new price and the resolved price text, and it
        // starts at the row host's current index.
        ladder = new PriceLadderView(rowHost.getRootView(), rowHost.getLayoutInflater(), rule, BookTraderModifyView.this.newPrice, priceText, increment, rowHost.getIndex());
        ladder.setListener(new PriceLadderView.SelectionListener() {
            @Override
            public void onPriceSelected(CharSequence price) {
                final PriceRule rule = host.getFormatter().getPriceRule();
                BookTraderModifyView.this.host.setPrice(rule.parse(price.toString()).getValue());
                updateDescription();
            }
        });
    }

    /**
     * A negative host price means it was never set, so it is seeded from the intent's new price. A
     * positive price is formatted by the rule, and zero falls back to the raw string. For example,
     * with host price -1 and new price "12.5", the host is set to 12.5 and the rule's formatting
     * of 12.5 is returned.
     */
    private String resolvePrice(PriceRule rule) {
        if (host.getPrice() < 0) {
            final Price bookValue = rule.parse(newPrice);
            host.setPrice(bookValue.getValue());
        }

        final String result;
        if (host.getPrice() > 0) {
            result = rule.format(host.getPrice()).toString();
        } else {
            result = newPrice;
        }
        return result;
    }

    public void submit() {
        host.onOrderUpdated(orderId, ladder.getSelectedPrice());
    }

    public View findView(int id) {
        return rootView.findViewById(id);
    }

    /**
     * Id 13 gives the host's error dialog and 16 its confirm dialog; any other id returns null.
     */
    public Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 13:
                dialog = host.createErrorDialog();
                break;
            case 16:
                dialog = host.createConfirmDialog();
                break;
        }
        return dialog;
    }

    public String getConidExchange() {
        return conidExchange;
    }

    /**
     * The ladder's selected price is copied into the host, so a later resolvePrice formats it
     * instead of reseeding from the intent.
     */
    public void onSave(Bundle outState) {
        host.setPrice(ladder.getSelectedPrice());
    }

    public char getSide() {
        return side;
    }
}
