/*
 * Turns an incoming bulletin message into a record stamped with its local receipt time and
 * classifies it as a popup or an exchange-specific resolution. serialize writes it out as tagged
 * text. showPopup sends a "u" message with sub-type "B" carrying the bulletin's server id through
 * the shared TradingControl instance. serialize reuses one PropertyMap per instance, so calls on
 * the same object share that map.
 */
package app.fixmsg;

import app.LogUtils;
import app.handlers.AbstractFixHandler;
import chart.DateFormatters;
import java.util.Date;
import messages.Message2;
import messages.MessageProxy;
import messages.FixFieldMap;
import messages.core.FixTags;
import pricing.TradingControl;
import properties.PropertyMap;
import properties.TextSerializable;

public class Bulletin implements TextSerializable {

    public static String POPUP_TEXT_TYPE = "POPUP_TEXT";
    public static String POPUP_HTML_TYPE = "POPUP_HTML";
    /**
     * Numeric keys used only by serialize to label each field in the PropertyMap output.
     */
    private static final Integer TAG_TITLE = new Integer(1);
    private static final Integer TAG_TYPE = new Integer(2);
    private static final Integer TAG_TEXT = new Integer(3);
    private static final Integer TAG_EXCHANGES = new Integer(4);
    private static final Integer TAG_SERVER_ID = new Integer(5);
    private static final Integer TAG_RECEIPT_DATE = new Integer(6);

    /**
     * Created on the first serialize call and cleared, not reallocated, on later ones.
     */
    private PropertyMap fieldMap;

    private final String title;
    private final String type;
    private final String text;
    private final String exchanges;
    private final Integer serverId;
    private final Long receiptTime;

    public String getText() {
        return this.text;
    }

    public String getExchanges() {
        return this.exchanges;
    }

    public Integer getServerId() {
        return this.serverId;
    }

    /**
     * Needs a parsed id that LogUtils does not report as unset, so a missing, non-numeric or
     * unset-valued id gives false.
     */
    public boolean hasServerId() {
        return this.serverId != null && !LogUtils.isUnset(this.serverId.intValue());
    }

    /**
     * The server id arrives as text. If it is null or not an integer, parsing throws, the failure
     * is logged with the raw value, and serverId stays null instead of aborting construction.
     * receiptTime is the local clock at construction, not a time carried in the message.
     */
    public Bulletin(final MessageProxy message) {
        final FixFieldMap fieldMap = message.getFields();
        this.title = FixTags.title.extract(fieldMap);
        this.type = FixTags.infoType.extract(fieldMap);
        this.text = FixTags.text.extract(fieldMap);
        this.exchanges = FixTags.exchange.extract(fieldMap);
        final String serverId = FixTags.serverId.extract(fieldMap);
        Integer id = null;
        try {
            id = new Integer(Integer.parseInt(serverId));
        } catch (Exception ignoredException) {
            LogUtils.logFailure("Bulletin server ID has wrong type, value='" + serverId + "'");
        }
        this.serverId = id;
        this.receiptTime = new Long(System.currentTimeMillis());
    }

    /**
     * Any non-empty exchange list other than ALL counts, compared case-insensitively after
     * trimming, so " all " gives false and "X1" gives true.
     */
    public boolean hasSpecificExchanges() {
        return !LogUtils.isEmptyText(this.exchanges) && !"ALL".equalsIgnoreCase(this.exchanges.trim());
    }

    /**
     * Needs specific exchanges plus text containing RESOLUTION in any case, so "Trade resolution
     * pending" matches.
     */
    public boolean isResolution() {
        return hasSpecificExchanges() && LogUtils.isNotEmpty(this.text)
                && this.text.toUpperCase().indexOf("RESOLUTION") >= 0;
    }

    /**
     * Matches either popup type constant through LogUtils.equalsText.
     */
    public boolean isPopup() {
        return LogUtils.equalsText(this.type, POPUP_TEXT_TYPE) || LogUtils.equalsText(this.type, POPUP_HTML_TYPE);
    }

    public static void showPopup(Bulletin bulletin) {
        final TradingControl tradingControl = TradingControl.getInstance();
        tradingControl.sendMessage(createPopupMessage(bulletin), (AbstractFixHandler) null);
    }

    public static class PopupMessage extends Message2 {
        public PopupMessage() {
            super("u");
        }
    }

    /**
     * The anonymous subclass writes sub-type B and the server id into the body; String.valueOf
     * writes a null id as the text "null". assignId runs before the message is handed to
     * sendMessage.
     */
    private static PopupMessage createPopupMessage(Bulletin bulletin) {
        final PopupMessage message = new PopupMessage() {
            @Override
            protected void appendBody(final StringBuffer body) {
                FixTags.subType.appendValue(body, "B");
                FixTags.serverId.appendValue(body, String.valueOf(bulletin.getServerId()));
            }
        };
        message.assignId();
        return message;
    }

    /**
     * Rebuilds the map on each call, adding only non-empty strings and non-null numbers under tags
     * 1 to 6, so absent fields leave no entry.
     */
    @Override
    public String serialize() {
        if (this.fieldMap == null) {
            this.fieldMap = new PropertyMap(null);
        } else {
            this.fieldMap.clear();
        }
        if (LogUtils.isNotEmpty(this.title)) {
            this.fieldMap.put((Object) Bulletin.TAG_TITLE, this.title);
        }
        if (LogUtils.isNotEmpty(this.type)) {
            this.fieldMap.put((Object) Bulletin.TAG_TYPE, this.type);
        }
        if (LogUtils.isNotEmpty(this.text)) {
            this.fieldMap.put((Object) Bulletin.TAG_TEXT, this.text);
        }
        if (LogUtils.isNotEmpty(this.exchanges)) {
            this.fieldMap.put((Object) Bulletin.TAG_EXCHANGES, this.exchanges);
        }
        if (this.serverId != null) {
            this.fieldMap.put((Object) Bulletin.TAG_SERVER_ID, (Object) this.serverId);
        }
        if (this.receiptTime != null) {
            this.fieldMap.put((Object) Bulletin.TAG_RECEIPT_DATE, (Object) this.receiptTime);
        }
        return this.fieldMap.serialize();
    }

    /**
     * Lists only the fields that are present, each as name=value;, and formats the receipt time
     * with the receiptDate formatter.
     */
    @Override
    public String toString() {
        return "Bulletin [" + ((this.serverId != null) ? ("id=" + this.serverId + ";") : "")
                + (LogUtils.isNotEmpty(this.title) ? ("title=" + this.title + ";") : "")
                + (LogUtils.isNotEmpty(this.type) ? ("type=" + this.type + ";") : "")
                + (LogUtils.isNotEmpty(this.text) ? ("text=" + this.text + ";") : "")
                + (LogUtils.isNotEmpty(this.exchanges) ? ("exchanges=" + this.exchanges + ";") : "")
                + ((this.receiptTime != null) ? ("receipt date=" + DateFormatters.receiptDate
                        .format(new Date(this.receiptTime.longValue())) + ";") : "")
                + "]";
    }
}
