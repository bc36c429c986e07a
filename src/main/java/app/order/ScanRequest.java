/*
 * Message of type "d" by default that is filled either from a received message or from order or
 * contract details. The message constructor copies the mapped fields, the order status, every text
 * value and every warning-message value. buildTagMap later pairs the text values with the
 * warning-message values by position into a table. encrypt returns buildSummary of its input.
 */
package app.order;

import java.util.Hashtable;

import messages.FixFieldMap;
import messages.Message2;
import messages.MessageParser;
import messages.MessageProxy;
import messages.core.FixTags;
import messages.core.StringTag;
import pricing.IdRegistry;
import app.BaseDataRecord;
import app.ObjectVector;
import app.StringVector;

public class ScanRequest extends Message2 {

    /**
     * instrumentTag holds the warningMessage tag number and codeTag the text tag number; both
     * serve as group keys in the parsed field map.
     */
    private static final Integer instrumentTag = new Integer(FixTags.warningMessage.getDefinition());
    private static final Integer codeTag = new Integer(FixTags.text.getDefinition());

    public Long getRequestId() {
        return FixTags.orderId.readFrom(this);
    }

    public Long getAccountId() {
        // The parentOrderId field is parsed as a numeric key.
        return BaseDataRecord.parseNumericKey(FixTags.parentOrderId.readFrom(this));
    }

    @Override
    public boolean hasBody() {
        // Always reports a body, whatever fields are present.
        return true;
    }

    @Override
    public String encrypt(String s) {
        return buildSummary(s);
    }

    public ScanRequest(String s) {
        super(s);
    }

    public ScanRequest() {
        this("d");
    }

    public ScanRequest(MessageProxy messageProxy) {
        // Delegates to the no-argument constructor so the type is "d" before any fields are
        // copied.
        this();
        FieldMappings.populateFromMessage(messageProxy, this);
        // The normalized text is parsed again to reach the repeating groups, which are read next.
        FixFieldMap fixfieldmap = MessageParser.parseFields(messageProxy.getNormalized());
        StringVector stringvector = fixfieldmap.getGroup(codeTag);
        StringVector stringvector1 = fixfieldmap.getGroup(instrumentTag);
        addField(FixTags.orderStatus.createField(FixTags.orderStatus.extractField(fixfieldmap)));
        if (stringvector != null) {
            int i = stringvector.size();
            for (int j = 0; j < i; j++) {
                String s = stringvector.stringAt(j);
                addField(FixTags.text.createField(s));
                // Each text value is also handed to IdRegistry.tryRegister.
                IdRegistry.tryRegister(s);
            }

        }
        if (stringvector1 != null) {
            int k = stringvector1.size();
            int l = 0;
            while (l < k) {
                String s1 = stringvector1.stringAt(l);
                addField(FixTags.warningMessage.createField(s1));
                l++;
            }
        }
    }

    public static Message2 execute(ContractDetails contractdetails) {
        ScanRequest scanrequest = new ScanRequest();
        // Both factories use the fixed sequence number 30000. execute also assigns an id before
        // writing the details.
        scanrequest.setSequenceNumber(30000L);
        scanrequest.assignId();
        contractdetails.writeTo(scanrequest);
        return scanrequest;
    }

    /**
     * Unlike execute, no id is assigned here.
     */
    public static Message2 executeAsync(OrderDetails orderDetails) {
        ScanRequest scanrequest = new ScanRequest();
        scanrequest.setSequenceNumber(30000L);
        orderDetails.writeTo(scanrequest);
        return scanrequest;
    }

    public Hashtable buildTagMap() {
        // keys come from the text fields, values from the warning message fields
        ObjectVector instruments = collectFieldsByTag(FixTags.text);
        ObjectVector texts = collectFieldsByTag(FixTags.warningMessage);
        Hashtable hashtable = null;
        // Returns null rather than an empty table when either list is empty or when no pair has
        // both values.
        if (instruments.isEmpty() == false && texts.isEmpty() == false) {
            int instCount = instruments.size();
            int textCount = texts.size();
            // Pairs stop at the shorter list: with three text fields and two warning fields only
            // indexes 0 and 1 are used. A repeated key keeps its last value.
            for (int i = 0; i < instCount && i < textCount; ++i) {
                StringTag instTag = (StringTag) instruments.get(i);
                StringTag textTag = (StringTag) texts.get(i);
                String instCode = instTag.getValue();
                String text = textTag.getValue();
                if (instCode != null && text != null) {
                    if (hashtable == null) {
                        hashtable = new Hashtable();
                    }
                    hashtable.put(instCode, text);
                }
            }

        }
        return hashtable;
    }
}
