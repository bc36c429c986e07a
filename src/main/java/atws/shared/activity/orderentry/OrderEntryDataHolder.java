package atws.shared.activity.orderentry;

/**
 * The order entry panel an order editing screen builds around its DialogActivityContract: the
 * OrderPage with its rows, under the name the screens and chart trader know it by.
 */
public class OrderEntryDataHolder extends OrderPage {

    public OrderEntryDataHolder(DialogActivityContract dialogContract) {
        super(dialogContract);
    }
}
