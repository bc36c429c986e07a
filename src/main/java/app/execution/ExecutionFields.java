/*
 * Keeps a static registry of execution fields keyed by FixTags tag number and uses it to turn
 * messages into Execution objects. Each public field's constructor calls register during class
 * initialization, which fills fieldsById. parseExecutions splits a normalized message into groups
 * and converts each group into an Execution, while fillExecution copies every registered tag from
 * one message into an existing message.
 */
package app.execution;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import messages.FixFieldMap;
import messages.Message2;
import messages.MessageParser;
import messages.MessageProxy;
import messages.core.FixTags;
import messages.core.FixTag;

public class ExecutionFields {

    /**
     * Must stay declared above the field constants, because static initializers run in text order
     * and each ExecutionField constructor calls register, which would meet a null map if this line
     * came later.
     */
    private static final Map<Integer, ExecutionField> fieldsById = new HashMap<>();

    /**
     * The numeric argument is stored but is not the key, so two fields sharing a FixTags tag would
     * leave only the later one in the map.
     */
    public static ExecutionField executionId = new ExecutionField("execution id", 0, FixTags.executionId);
    public static ExecutionField symbol = new ExecutionField("symbol", 1, FixTags.symbol);
    public static ExecutionField side = new ExecutionField("side", 2, FixTags.side);
    public static ExecutionField description = new ExecutionField("description", 3, FixTags.orderDescription);
    public static ExecutionField lastTradeTime = new ExecutionField("last trade time", 4, FixTags.tradeTime);
    public static ExecutionField lastSize = new ExecutionField("last size", 5, FixTags.size);
    public static ExecutionField price = new ExecutionField("price", 6, FixTags.price);
    public static ExecutionField realPnl = new ExecutionField("real p&l", 7, FixTags.realPnl);
    public static ExecutionField orderRef = new ExecutionField("order ref", 8, FixTags.orderRef);
    public static ExecutionField submitter = new ExecutionField("submitter", 9, FixTags.submitter);
    public static ExecutionField exchange = new ExecutionField("exchange", 10, FixTags.exchange);
    public static ExecutionField commission = new ExecutionField("commission", 11, FixTags.commission);
    public static ExecutionField netAmount = new ExecutionField("net amount", 12, FixTags.netAmount);
    public static ExecutionField account = new ExecutionField("account", 13, FixTags.account);
    public static ExecutionField companyName = new ExecutionField("company name", 14, FixTags.companyName);
    public static ExecutionField contractDescription1 = new ExecutionField("contract description 1", 15, FixTags.contractDescription1);
    public static ExecutionField contractDescription2 = new ExecutionField("contract description 2", 16, FixTags.contractDescription2);
    public static ExecutionField securityType = new ExecutionField("security type", 17, FixTags.secType);
    public static ExecutionField listingExchange = new ExecutionField("listing exchange", 18, FixTags.listingExchange);
    public static ExecutionField availChartPeriods = new ExecutionField("avail chart periods", 19, FixTags.availableChartPeriods);
    public static ExecutionField exchExecId = new ExecutionField("exch exec id", 20, FixTags.exchExecId);
    public static ExecutionField exchOrderId = new ExecutionField("exch order id", 21, FixTags.exchOrderId);
    public static ExecutionField intOrderId = new ExecutionField("int order id", 22, FixTags.ccpOrderId);
    public static ExecutionField conidEx = new ExecutionField("conid_ex", 23, FixTags.conidex);
    public static ExecutionField position = new ExecutionField("position", 24, FixTags.position);
    public static ExecutionField formattedSize = new ExecutionField("formatted_size", 28, FixTags.formattedSize);
    public static ExecutionField investTradeName = new ExecutionField("invest_trade_name", 29, FixTags.investTradeName);
    public static ExecutionField fullActionName = new ExecutionField("full_action_name", 30, FixTags.formattedSide);

    /**
     * Tag list passed to MessageParser.groupByTags; it holds just the execution id tag.
     */
    private static final int[] fieldIds = {FixTags.executionId.getTag()};

    public static List<Execution> parseExecutions(MessageProxy msg) {

        List<Execution> portfolio = new ArrayList<>();

        // Each FixFieldMap yielded becomes one Execution, added to the list before it is filled,
        // so a group with no usable tags still yields an empty Execution.
        for (FixFieldMap fields : (Iterable<FixFieldMap>) MessageParser.groupByTags(fieldIds, msg.getNormalized())) {
            Execution execution = new Execution();
            portfolio.add(execution);
            for (Integer tagId : (Set<Integer>) fields.keySet()) {
                // A registered field's descriptor is tried first, then FixTags.resolveTag for tags
                // outside the registry; a null token, an unresolved tag or a null parse result
                // drops only that tag.
                ExecutionField field = fieldsById.get(tagId);
                FixTag tagValue = null;
                String tokenValue = fields.getStringValue(tagId);

                if (tokenValue != null) {
                    if (field != null) {
                        tagValue = field.getDescriptor().parseValue(tokenValue);
                    } else {
                        FixTags.FixTag descriptor = FixTags.resolveTag(tagId);
                        if (descriptor != null) {
                            tagValue = descriptor.parseValue(tokenValue);
                        }
                    }
                }

                if (tagValue != null) {
                    execution.add(tagValue);
                }
            }

        }
        return portfolio;
    }

    public static void register(ExecutionField field) {
        fieldsById.put(field.getKey(), field);
    }

    /**
     * Unlike parseExecutions, this reads the raw field map rather than the normalized one and
     * makes one add per registered field, in HashMap order, whatever readTagValue returns.
     */
    public static void fillExecution(MessageProxy msg, Message2 execution) {

        FixFieldMap fields = msg.getFields();
        for (ExecutionField field : fieldsById.values()) {
            execution.add(field.getDescriptor().readTagValue(fields));
        }
    }

}
