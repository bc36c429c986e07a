/*
 * Builds a message of type "CL" that carries a combo order's parameters as tagged fields. The
 * constructor is private, so callers go through the static factory, which returns a message with a
 * fresh id and every field added in a fixed order.
 */
package app.order.builder;

import messages.Message2;
import messages.core.FixTags;

public class ComboOrder extends Message2 {

    private ComboOrder() {
        super("CL");
    }

    public static ComboOrder create(Integer percentAmount, String secType,
                                    String closePositionSide, String orderType,
                                    Double offsetAmount, String altOrderType,
                                    String tif, String priceType, Double priceTypeOffset) {
        ComboOrder message = new ComboOrder();
        // The id is assigned before any field is added. The subtype is always "P", whatever the
        // arguments.
        message.assignId();

        message.add(FixTags.subType.fromString("P"));
        message.add(FixTags.percentAmount.create(percentAmount));
        message.add(FixTags.secType.fromString(secType));
        message.add(FixTags.closePositionSide.fromString(closePositionSide));
        message.add(FixTags.orderType.fromString(orderType));
        message.add(FixTags.offsetAmount.create(offsetAmount));
        message.add(FixTags.altOrderType.fromString(altOrderType));
        message.add(FixTags.tif.fromString(tif));
        message.add(FixTags.priceType.fromString(priceType));
        message.add(FixTags.priceTypeOffset.create(priceTypeOffset));

        return message;
    }
}
