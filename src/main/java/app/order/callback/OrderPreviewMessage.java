/*
 * Sends an order-preview request and parses the reply. The request is a message of type "q" with a
 * fresh id and a version field set to 1, and it waits up to 30 seconds. The nested details class
 * reads the reply's fields once, in its constructor, into lists and a map. The getters return
 * these lists directly, not copies. Margin figures and allocations are read only when the reply's
 * OK flag is set, while comments, warnings and errors are read in every case.
 */
package app.order.callback;

import static app.LogUtils.isNotEmpty;
import static app.LogUtils.logFailure;

import app.ObjectVector;
import app.StringUtils;
import app.StringVector;
import app.order.ScanRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import messages.FixFieldMap;
import messages.MessageParser;
import messages.MessageProxy;
import messages.core.FixTags;

public class OrderPreviewMessage extends ScanRequest {

    @Override
    public boolean hasBody() {
        return true;
    }

    /**
     * Delegates straight to the parent, so it behaves the same as not overriding.
     */
    @Override
    public String encrypt(String plainText) {
        return super.encrypt(plainText);
    }

    public long getTimeoutMillis() {
        // 30 * 1000 = 30000 milliseconds, which is thirty seconds.
        return 30 * 1000;
    }

    public OrderPreviewMessage() {
        super("q");
        assignId();
        // The id is assigned before the version field is added.
        add(FixTags.checkMarginMsgVersion.create(1));
    }

    /**
     * Filled only by its constructors. The no-argument form gives an empty result that is not OK.
     */
    public static class OrderPreviewDetails {
        private final List<String> amount = new ArrayList<String>();
        private final List<String> equity = new ArrayList<String>();
        private final List<String> margin = new ArrayList<String>();
        private final List<String> maintenance = new ArrayList<String>();
        /**
         * Maps a warning code to its text. A later warning with the same code replaces the earlier
         * one.
         */
        private final Map<String, String> warnings = new HashMap<String, String>();
        private final List<String> comments = new ArrayList<String>();
        private final List<String> errors = new ArrayList<String>();
        private final List<String> allocationAccounts = new ArrayList<String>();
        private final List<String> desiredAllocations = new ArrayList<String>();
        private final List<String> actualAllocations = new ArrayList<String>();
        private final boolean ok;

        public OrderPreviewDetails() {
            // An empty result: every list is empty and isOk returns false.
            ok = false;
        }

        public OrderPreviewDetails(MessageProxy message) {
            FixFieldMap fields = message.getFields();
            // This flag decides whether the margin figures and allocations below are read at all.
            this.ok = FixTags.isOk.get(fields);
            if (ok) {
                String amount = FixTags.checkMarginAmount.get(fields);
                // Each figure is a ';'-separated value split by StringUtils.splitToStrings. A
                // missing or empty field leaves its list empty.
                if (isNotEmpty(amount)) {
                    this.amount.addAll(StringUtils.splitToStrings(amount, ";"));
                }
                String equity = FixTags.checkMarginEquity.get(fields);
                if (isNotEmpty(equity)) {
                    this.equity.addAll(StringUtils.splitToStrings(equity, ";"));
                }
                String margin = FixTags.checkMarginMargin.get(fields);
                if (isNotEmpty(margin)) {
                    this.margin.addAll(StringUtils.splitToStrings(margin, ";"));
                }

                String maintenance = FixTags.checkMarginMaintenance.get(fields);
                if (isNotEmpty(maintenance)) {
                    this.maintenance.addAll(StringUtils.splitToStrings(maintenance, ";"));
                }
                // One group per account tag occurrence. The three allocation lists hold, in group
                // order, the account, the desired allocation and the actual allocation percentage. A
                // group missing a field is skipped for that list only, so
                // the lists can differ in length.
                ObjectVector groups = MessageParser.groupByTag(FixTags.account.tagId(), message.getNormalized());
                for (int i = 0; i < groups.size(); i++) {
                    FixFieldMap group = (FixFieldMap) groups.get(i);
                    String value = FixTags.account.get(group);
                    if (isNotEmpty(value)) {
                        allocationAccounts.add(value);
                    }
                    value = FixTags.desiredAllocation.get(group);
                    if (isNotEmpty(value)) {
                        desiredAllocations.add(value);
                    }

                    value = FixTags.actualAllocationPercentage.get(group);
                    if (isNotEmpty(value)) {
                        actualAllocations.add(value);
                    }
                }
            }

            // The normalized message is parsed again, into a map whose getGroup returns every
            // value of a tag. This lets text, warnings and errors be collected whether or not the
            // reply was OK.
            FixFieldMap map = MessageParser.parseFields(message.getNormalized());
            if (!map.isEmpty()) {
                // Every non-null text value becomes a comment, in order.
                for (Object obj : map.getGroup(FixTags.text.tagId())) {
                    if (obj != null) {
                        comments.add(obj.toString());
                    }
                }

                int tag = FixTags.checkMarginWarning.tagId();
                StringVector values = map.getGroup(tag);
                for (int i = 0; i < values.size(); i++) {
                    String warning = values.getString(i);
                    if (isNotEmpty(warning)) {
                        // A warning is expected as "code/text". For "W1/Low equity" the key is
                        // "W1" and the value "Low equity", and for "W1/a/b" the value is just "a".
                        // StringTokenizer drops empty tokens, so "W1/" or "W1" has no value and
                        // the warning is only logged.
                        StringTokenizer st = new StringTokenizer(warning, "/");
                        String key = st.nextToken();
                        String val = null;
                        if (st.hasMoreTokens()) {
                            val = st.nextToken();
                        }
                        if (isNotEmpty(key) && isNotEmpty(val)) {
                            warnings.put(key, val);
                        } else {
                            logFailure(String.format("Wrong format in '%s' for tag '%s', code/text is expected", warning, tag));
                        }
                    }
                }
                // Error texts are collected the same way as comments.
                for (Object obj : map.getGroup(FixTags.checkMarginError.tagId())) {
                    if (obj != null) {
                        errors.add(obj.toString());
                    }
                }
            }
        }

        /**
         * Returns the live list, not a copy, so a caller's changes are seen by every later reader.
         */
        public List<String> getAmount() {
            return amount;
        }

        public List<String> getEquity() {
            return equity;
        }

        public List<String> getMargin() {
            return margin;
        }

        public List<String> getMaintenance() {
            return maintenance;
        }

        public List<String> getErrors(){
            return errors;
        }

        public boolean isOk() {
            return ok;
        }

        public List<String> getAllocationAccounts() {
            return allocationAccounts;
        }

        public List<String> getDesiredAllocations() {
            return desiredAllocations;
        }

        public List<String> getActualAllocations() {
            return actualAllocations;
        }

        /**
         * Amount, equity, margin and maintenance always appear, even when empty. Comments,
         * warnings and errors appear only when present. Every section ends with ", ", so the text
         * keeps a trailing separator.
         */
        @Override
        public String toString(){
            StringBuilder sb = new StringBuilder("Order Preview Response(")
                    .append(ok ? "OK" : "Failed").append(") ");
            sb.append("Amount=").append(amount).append(", ");
            sb.append("Equity=").append(equity).append(", ");
            sb.append("Margin=").append(margin).append(", ");
            sb.append("Maintenance=").append(maintenance).append(", ");
            if (!comments.isEmpty()) {
                sb.append("Comments=").append(comments).append(", ");
            }
            if (!warnings.isEmpty()) {
                sb.append("Warnings=").append(warnings).append(", ");
            }
            if (!errors.isEmpty()) {
                sb.append("Errors=").append(errors).append(", ");
            }
            return sb.toString();
        }

    }
}
