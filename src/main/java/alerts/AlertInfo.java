/*
 * Holds one alert's settings and its ordered list of AlertCondition entries. An alert is built
 * empty, from an AlertDetailsModel's tags, or by create with default values. The constructor reads
 * each field through FixTags and one AlertCondition per condition message, and writeTo emits the
 * same fields back, followed by the condition count and each condition, for AlertMessage to send.
 * mergeFrom folds a later snapshot of the same alert into this one, and copy makes a duplicate
 * with its own conditions. Static helpers render conditions as text; in short form they fall back
 * to plain ASCII labels when a translation holds non-printable characters.
 */
package alerts;

import app.allocation.Account;
import app.LogUtils;
import app.ObjectVector;
import app.StringUtils;
import atws.shared.activity.alerts.DateTimeEditor;
import app.i18n.AppStrings;
import messages.Message2;
import messages.core.FixTags;
import pricing.TradingControl;

import java.util.Calendar;
import java.util.Enumeration;

public class AlertInfo {
    /**
     * Conditions in send order, each an AlertCondition. writeTo emits the size before the entries,
     * and mergeFrom and setConditions replace the vector itself rather than its contents.
     */
    private ObjectVector m_conditions = new ObjectVector();

    private Long m_alertId;
    private String m_alertName;
    private String m_account;
    private String m_exchange; // actually a time in force
    private String m_orderType; // actually "good till date" - GTD
    private Boolean m_repeatable;
    private Boolean m_autoCancel;
    private String m_timeInForce; // actually an eMail address
    private Boolean m_useAdaptive; // actually claims if eMail should be sent or not
    private String m_strategy;
    private Boolean m_transmit;
    private String m_description;
    private String m_status;
    private Boolean m_ignoreSize;
    private String m_startTime;
    private String m_endTime;
    private Boolean m_active;
    private Boolean m_triggered;
    private String m_orderRef;
    private String m_sourceTag;
    private String m_groupName;
    /**
     * Set only when the tool id tag parses as a long; writeTo writes it only when it is non-null.
     */
    private Long m_toolId;
    /**
     * isTriggerSet needs both this and a non-empty m_triggerValue.
     */
    private Integer m_triggerMethod;
    private String m_triggerValue;

    /**
     * Price condition whose conid and value are wildcards, which formatSymbol renders with the ANY
     * label. create adds this same instance, not a copy, to every alert it builds, so a setter
     * called on it changes all of those alerts.
     */
    public static final AlertCondition defaultCondition;

    static {
        defaultCondition = new AlertCondition();
        defaultCondition.setType(new Integer(MtaReportType.PRICE.getId()));
        defaultCondition.setConidEx("*@*");
        defaultCondition.setValue("*");
    }

    public AlertInfo() {
    }

    /**
     * Reads every field from the details' tags. An empty tool id leaves m_toolId null, and so does
     * one that fails to parse, such as "abc", which is also logged.
     */
    public AlertInfo(AlertDetailsModel details) {
        m_alertId = FixTags.orderId.read(details);
        m_alertName = FixTags.alertName.read(details);
        m_account = FixTags.account.read(details);
        m_exchange = FixTags.tif.read(details);
        m_orderType = FixTags.expireTime.read(details);
        m_repeatable = FixTags.alertRepeatable.read(details);
        m_autoCancel = FixTags.conditionOutsideRth.read(details);
        m_timeInForce = FixTags.alertEmail.read(details);
        m_useAdaptive = FixTags.alertSendMessage.read(details);
        m_strategy = FixTags.alertMessage.read(details);
        m_transmit = FixTags.alertShowPopup.read(details);
        m_description = FixTags.alertPlayAudio.read(details);
        m_status = FixTags.orderStatus.read(details);
        m_ignoreSize = FixTags.orderNotEditable.read(details);
        m_startTime = FixTags.startTime.read(details);
        m_endTime = FixTags.endTime.read(details);
        m_active = FixTags.alertActive.read(details);
        m_triggered = FixTags.alertTriggered.read(details);
        m_orderRef = FixTags.alertOrderRef.read(details);
        m_sourceTag = FixTags.alertSourceTag.read(details);
        m_groupName = FixTags.alertGroupName.read(details);
        String toolId = FixTags.toolId.read(details);
        if (!LogUtils.isEmpty(toolId)) {
            try {
                m_toolId = Long.parseLong(toolId);
            } catch (Exception e) {
                LogUtils.logFailure("Can't parse Tool ID value='" + toolId + "'");
            }
        }
        m_triggerMethod = FixTags.alertTriggerMethod.readInteger(details);
        m_triggerValue = FixTags.alertTriggerValue.read(details);
        // Each condition message becomes its own AlertCondition, appended in message order.
        ObjectVector conditionMessages = details.getConditionMessages();
        for (int i = 0; i < conditionMessages.size(); i++) {
            m_conditions.add(new AlertCondition((Message2) conditionMessages.get(i)));
        }
    }

    /**
     * One condition of an alert, read from a condition message or built through setters.
     * writeShort, used by AlertInfo.writeTo, includes the logic bind, while writeTo omits it.
     * Because equals compares the writeTo output, two conditions that differ only in logic bind or
     * contract description are equal.
     */
    public static class AlertCondition {
        private Integer m_type;
        private String m_conidEx;
        private String m_contractDescription;
        private String m_operator;
        private Integer m_triggerMethod;
        private String m_value;
        private String m_logicBind;
        private String m_timeZone;

        /**
         * Lists only the fields that are set, with the type shown by its label, so m_type must
         * already be set.
         */
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append("Condition[");
            sb.append("type=").append(MtaReportType.fromId(m_type).getLabel());
            if (LogUtils.isNotEmpty(m_conidEx)) {
                sb.append(", conidEx=").append(m_conidEx);
            }
            if (LogUtils.isNotEmpty(m_contractDescription)) {
                sb.append(", contractDescription=").append(m_contractDescription);
            }
            if (LogUtils.isNotEmpty(m_operator)) {
                sb.append(", operator=").append(m_operator);
            }
            if (m_triggerMethod != null) {
                sb.append(", triggerMethod=").append(m_triggerMethod);
            }
            if (LogUtils.isNotEmpty(m_value)) {
                sb.append(", value=").append(m_value);
            }
            if (LogUtils.isNotEmpty(m_logicBind)) {
                sb.append(", logicBind=").append(m_logicBind);
            }
            if (m_timeZone != null) {
                sb.append(", m_timeZone=").append(m_timeZone);
            }
            sb.append("]");
            return sb.toString();
        }

        public Integer getType() {
            return m_type;
        }

        public void setType(Integer type) {
            m_type = type;
        }

        public String getConidEx() {
            return m_conidEx;
        }

        public void setConidEx(String conidEx) {
            m_conidEx = conidEx;
        }

        public String getContractDescription() {
            return m_contractDescription;
        }

        public void setContractDescription(String contractDescription) {
            m_contractDescription = contractDescription;
        }

        public String getOperator() {
            return m_operator;
        }

        public void setOperator(String operator) {
            m_operator = operator;
        }

        public Integer getTriggerMethod() {
            return m_triggerMethod;
        }

        public void setTriggerMethod(Integer triggerMethod) {
            m_triggerMethod = triggerMethod;
        }

        public String getValue() {
            return m_value;
        }

        public void setValue(String value) {
            m_value = value;
        }

        public String getLogicBind() {
            return m_logicBind;
        }

        public void setLogicBind(String logicBind) {
            m_logicBind = logicBind;
        }

        public String getTimeZone() {
            return m_timeZone;
        }

        public void setTimeZone(String timeZone) {
            m_timeZone = timeZone;
        }

        /** The bind to the next condition travels as the rule's time in force. */
        public void setTimeInForce(String logicBind) {
            m_logicBind = logicBind;
        }

        /** Display name of the condition type, or null for an unknown type. */
        public String getDisplayName() {
            MtaReportType type = m_type != null ? MtaReportType.fromId(m_type.intValue()) : null;
            return type != null ? type.getDisplayName() : null;
        }

        public AlertCondition() {
        }

        /**
         * Unlike writeFields, this reads the contract description, so that value survives reading
         * but is never sent.
         */
        public AlertCondition(Message2 msg) {
            m_type = FixTags.conditionType.readInteger(msg);
            m_conidEx = FixTags.conidex.read(msg);
            m_contractDescription = FixTags.contractDescription1.read(msg);
            m_operator = FixTags.conditionOperator.read(msg);
            m_triggerMethod = FixTags.conditionTriggerMethod.readInteger(msg);
            m_value = FixTags.conditionValue.read(msg);
            m_logicBind = FixTags.conditionLogicBind.read(msg);
            m_timeZone = FixTags.conditionTimeZone.read(msg);
        }

        /**
         * Copies field by field; every field is an immutable Integer or String, so the copy is
         * independent of the original.
         */
        public AlertCondition copy() {
            AlertCondition copy = new AlertCondition();
            copy.m_type = m_type;
            copy.m_conidEx = m_conidEx;
            copy.m_contractDescription = m_contractDescription;
            copy.m_operator = m_operator;
            copy.m_triggerMethod = m_triggerMethod;
            copy.m_value = m_value;
            copy.m_logicBind = m_logicBind;
            copy.m_timeZone = m_timeZone;
            return copy;
        }

        /**
         * Full form including the logic bind, written for each condition of an alert.
         */
        private void writeShort(StringBuffer b) {
            writeFields(b, false);
        }

        /**
         * m_type is unboxed, so it must be non-null. The trigger method tag is written only when
         * it is set, and the contract description is never written.
         */
        private void writeFields(StringBuffer b, boolean skipLogicBind) {
            FixTags.conditionType.write(b, m_type.intValue());
            FixTags.conidex.write(b, m_conidEx);
            FixTags.conditionOperator.write(b, m_operator);
            if (m_triggerMethod != null) {
                FixTags.conditionTriggerMethod.write(b, m_triggerMethod.intValue());
            }
            FixTags.conditionValue.write(b, m_value);
            if (!skipLogicBind) {
                FixTags.conditionLogicBind.write(b, m_logicBind);
            }
            FixTags.conditionTimeZone.write(b, m_timeZone);
        }

        /**
         * Form without the logic bind, which is also what equals compares.
         */
        public void writeTo(StringBuffer b) {
            writeFields(b, true);
        }

        /**
         * Compares the serialised text of both conditions, so only fields that writeTo emits
         * count.
         */
        public boolean equals(Object o) {
            if (this == o) return true;
            if ((o == null) || (getClass() != o.getClass())) return false;

            AlertCondition c = (AlertCondition) o;

            StringBuffer b1 = new StringBuffer();
            writeTo(b1);

            StringBuffer b2 = new StringBuffer();
            c.writeTo(b2);

            return LogUtils.equalsText(b1.toString(), b2.toString());
        }
    }

    /**
     * Condition as the MTA screens build it, named by symbol, type and conjunction.
     */
    public static class Condition extends AlertCondition {
        public void setSymbol(String symbol) {
            setConidEx(symbol);
        }

        public void setConditionType(Integer type) {
            setType(type);
        }

        public void setConjunction(String conjunction) {
            setLogicBind(conjunction);
        }

        public void setDescription(String description) {
            setContractDescription(description);
        }
    }

    public Long getAlertId() {
        return m_alertId;
    }

    public void setAlertId(Long alertId) {
        m_alertId = alertId;
    }

    public String getAlertName() {
        return m_alertName;
    }

    public void setAlertName(String alertName) {
        m_alertName = alertName;
    }

    public String getName() {
        return m_alertName;
    }

    /** The eMail address is held in the time in force field. */
    public String getEmail() {
        return m_timeInForce;
    }

    /** The alert message is held in the strategy field. */
    public String getMessage() {
        return m_strategy;
    }

    public String getStatus() {
        return m_status;
    }

    public String getAccount() {
        return m_account;
    }

    public void setAccount(String account) {
        m_account = account;
    }

    public String getExchange() {
        return m_exchange;
    }

    public void setExchange(String exchange) {
        m_exchange = exchange;
    }

    public String getOrderType() {
        return m_orderType;
    }

    public void setOrderType(String orderType) {
        m_orderType = orderType;
    }

    public Boolean getRepeatable() {
        return m_repeatable;
    }

    public void setRepeatable(Boolean repeatable) {
        m_repeatable = repeatable;
    }

    public Boolean getAutoCancel() {
        return m_autoCancel;
    }

    public void setAutoCancel(Boolean autoCancel) {
        m_autoCancel = autoCancel;
    }

    public String getTimeInForce() {
        return m_timeInForce;
    }

    public void setTimeInForce(String timeInForce) {
        m_timeInForce = timeInForce;
    }

    public void setUseAdaptive(Boolean useAdaptive) {
        m_useAdaptive = useAdaptive;
    }

    public String getStrategy() {
        return m_strategy;
    }

    public void setStrategy(String strategy) {
        m_strategy = strategy;
    }

    public void setTransmit(Boolean transmit) {
        m_transmit = transmit;
    }

    public void setDescription(String description) {
        m_description = description;
    }

    public void setIgnoreSize(Boolean ignoreSize) {
        m_ignoreSize = ignoreSize;
    }

    public String getGroupName() {
        return m_groupName;
    }

    public String getOrderRef() {
        return m_orderRef;
    }

    public String getSourceTag() {
        return m_sourceTag;
    }

    public Integer getTriggerMethod() {
        return m_triggerMethod;
    }

    public String getTriggerValue() {
        return m_triggerValue;
    }

    public ObjectVector getConditions() {
        return m_conditions;
    }

    public void setConditions(ObjectVector conditions) {
        m_conditions = conditions;
    }

    public String getStartTime() {
        return m_startTime;
    }

    public String getEndTime() {
        return m_endTime;
    }

    public Boolean getActive() {
        return m_active;
    }

    /**
     * A null flag counts as not triggered.
     */
    public boolean isTriggered() {
        return m_triggered != null && m_triggered;
    }

    /**
     * True only when a trigger method is set and the trigger value is non-empty.
     */
    public boolean isTriggerSet() {
        return m_triggerMethod != null && !LogUtils.isEmpty(m_triggerValue);
    }

    /**
     * When true, AlertMessage leaves the alert id tag out of the body; copy does not carry this
     * flag.
     */
    private boolean m_excludeId;

    public void setExcludeId(boolean excludeId) {
        m_excludeId = excludeId;
    }

    public boolean isExcludeId() {
        return m_excludeId;
    }

    /**
     * The other alert counts as different when it sets an id, name or account that differs from
     * this one's; a null in any of those three on its side is not a difference. On a match, each
     * non-null field of the other overwrites this one's, including the conditions vector, which
     * both alerts then share. Id, name, account, tool id, order ref and group name are never
     * taken. Returns true when merged and false when different, in which case this alert is left
     * unchanged.
     */
    public boolean mergeFrom(AlertInfo alertInfo) {
        boolean isDifferent = false;
        if (
            (alertInfo.getAlertId() != null && !alertInfo.getAlertId().equals(m_alertId)) ||
            (alertInfo.getAlertName() != null && !alertInfo.getAlertName().equals(m_alertName)) ||
            (alertInfo.getAccount() != null && !alertInfo.getAccount().equals(m_account))
            ) {
            isDifferent = true;
        }
        if (isDifferent) {
            if (!AlertHelper.isAllowed(LogUtils.normalize(getStatus()))) {
                LogUtils.logFailure( "Alerts with different ids, names or accounts cant be merged");
            }
        } else {
            if (alertInfo.m_exchange != null) {
                m_exchange = alertInfo.m_exchange;
            }
            if (alertInfo.m_orderType != null) {
                m_orderType = alertInfo.m_orderType;
            }
            if (alertInfo.m_repeatable != null) {
                m_repeatable = alertInfo.m_repeatable;
            }
            if (alertInfo.m_autoCancel != null) {
                m_autoCancel = alertInfo.m_autoCancel;
            }
            if (alertInfo.m_timeInForce != null) {
                m_timeInForce = alertInfo.m_timeInForce;
            }
            if (alertInfo.m_useAdaptive != null) {
                m_useAdaptive = alertInfo.m_useAdaptive;
            }
            if (alertInfo.m_strategy != null) {
                m_strategy = alertInfo.m_strategy;
            }
            if (alertInfo.m_transmit != null) {
                m_transmit = alertInfo.m_transmit;
            }
            if (alertInfo.m_description != null) {
                m_description = alertInfo.m_description;
            }
            if (alertInfo.m_status != null) {
                m_status = alertInfo.m_status;
            }
            if (alertInfo.m_ignoreSize != null) {
                m_ignoreSize = alertInfo.m_ignoreSize;
            }
            if (alertInfo.m_startTime != null) {
                m_startTime = alertInfo.m_startTime;
            }
            if (alertInfo.m_endTime != null) {
                m_endTime = alertInfo.m_endTime;
            }
            if (alertInfo.m_active != null) {
                m_active = alertInfo.m_active;
            }
            if (alertInfo.m_triggered != null) {
                m_triggered = alertInfo.m_triggered;
            }
            if (alertInfo.m_conditions != null) {
                m_conditions = alertInfo.m_conditions;
            }
            if (alertInfo.m_sourceTag != null) {
                m_sourceTag = alertInfo.m_sourceTag;
            }
            if (alertInfo.m_triggerMethod != null) {
                m_triggerMethod = alertInfo.m_triggerMethod;
            }
            if (alertInfo.m_triggerValue != null) {
                m_triggerValue = alertInfo.m_triggerValue;
            }
        }
        return !isDifferent;
    }

    /**
     * The five Boolean flags are unboxed here, so each must be set first, as create does. The tool
     * id sits between the condition count and the conditions, and only when present. For example,
     * an alert from create writes a count of 1 and then the default condition with its logic bind.
     */
    public void writeTo(StringBuffer b, boolean includeAlertId) {
        if (includeAlertId) {
            FixTags.orderId.write(b, m_alertId);
        }
        FixTags.alertName.write(b, m_alertName);
        FixTags.account.write(b, m_account);
        FixTags.tif.write(b, m_exchange);
        FixTags.expireTime.write(b, m_orderType);
        FixTags.alertRepeatable.write(b, m_repeatable.booleanValue());
        FixTags.conditionOutsideRth.write(b, m_autoCancel.booleanValue());
        FixTags.alertEmail.write(b, m_timeInForce);
        FixTags.alertSendMessage.write(b, m_useAdaptive.booleanValue());
        FixTags.alertMessage.write(b, m_strategy);
        FixTags.alertShowPopup.write(b, m_transmit.booleanValue());
        FixTags.alertPlayAudio.write(b, m_description);
        FixTags.orderStatus.write(b, m_status);
        FixTags.orderNotEditable.write(b, m_ignoreSize.booleanValue());
        FixTags.conditionSize.write(b, m_conditions.size());

        if (m_toolId != null) {
            FixTags.toolId.write(b, m_toolId.toString());
        }
        for (int i = 0; i < m_conditions.size(); i++) {
            AlertCondition alertCondition = (AlertCondition) m_conditions.get(i);
            alertCondition.writeShort(b);
        }
    }

    /**
     * timeInForce here is the eMail address: null or empty turns sending eMail off, and any other
     * value turns it on. A null account falls back to TradingControl's current account; if that is
     * null too, the account alias becomes an empty string.
     */
    public static AlertInfo create(String timeInForce, Account account) {
        AlertInfo alertInfo = new AlertInfo();
        alertInfo.m_conditions.add(defaultCondition);

        if (account == null) {
            account = TradingControl.getInstance().getAccount();
        }
        alertInfo.setAccount(account != null ? account.getAlias() : "");

        alertInfo.setTimeInForce(timeInForce);
        if (LogUtils.isEmpty(timeInForce)) {
            alertInfo.setUseAdaptive(new Boolean(false)); // "Send eMail" checkbox off
        } else {
            alertInfo.setUseAdaptive(new Boolean(true)); // "Send eMail" checkbox on
        }
        alertInfo.setRepeatable(new Boolean(true)); // "Repeatable" checkbox on
        alertInfo.setStrategy("$MESSAGE$");
        alertInfo.setAlertName("Any Trade (AutoAlert)");
        alertInfo.setAutoCancel(new Boolean(false));
        alertInfo.setExchange("GTC"); // Time in Force
        alertInfo.setTransmit(new Boolean(false)); // "Show Pop-Up" off
        alertInfo.setDescription(""); // "Play audio" blank
        alertInfo.setIgnoreSize(new Boolean(false));
        return alertInfo;
    }

    /**
     * Appends the and/or label only when the condition text is non-empty; a null logic bind gets
     * no label.
     */
    public static String describe(AlertInfo.AlertCondition alertCondition) {
        StringBuffer alertDescription = new StringBuffer();

        alertDescription.append(AlertInfo.describeCondition(alertCondition, true));

        // When the bind is neither "a" nor "o" the label is empty, so the result ends with a
        // trailing space.
        if (alertDescription.length() > 0) {
            alertDescription.append(' ').append(operatorLabel(alertCondition.getLogicBind(), true));
        }
        return alertDescription.toString();
    }

    /**
     * The type is unboxed to int, so a condition without a type cannot be described. Each
     * recognised type id picks its own layout. Any other id shows only its report type label, and
     * an unknown id shows POSITION's label. shortString swaps a translated label that has
     * non-printable characters for an ASCII one and selects the English date and time formats.
     */
    public static String describeCondition(AlertCondition condition, boolean shortString) {
        int conditionType = condition.getType();
        StringBuffer conditionDescription = new StringBuffer();
        // Description, a space, then operator and value with no space between them. For example,
        // description "P&L", operator ">=" and value "100" give "P&L >=100".
        if (conditionType == MtaReportType.ACCOUNT_PNL.getId()) {
            conditionDescription.append(condition.getContractDescription());
            conditionDescription.append(' ').append(condition.getOperator());
            conditionDescription.append(condition.getValue());
        } else if (conditionType == MtaReportType.EXPIRY.getId()) {
            String margin = AppStrings.translate(AppStrings.MARGIN);
            if (shortString && StringUtils.hasNonPrintable(margin)) {
                margin = "Margin";
            }
            conditionDescription.append(margin).append(' ').
                    append(condition.getOperator()).append(' ').
                    append(condition.getValue());
        } else if (conditionType == MtaReportType.PRICE.getId()) {
            // Both the conid and the value go through formatSymbol, so wildcards appear as the ANY
            // label; the operator is not shown.
            conditionDescription.append(formatSymbol(condition.getConidEx(), shortString));

            conditionDescription.append(' ');
            conditionDescription.append(formatSymbol(condition.getValue(), shortString));
        } else if (conditionType == MtaReportType.MARGIN.getId()) {
            // The value is parsed once, and the same Calendar supplies the date and then the time,
            // separated by a space.
            Calendar cal = DateTimeEditor.parseCalendar(condition.getValue());
            if (shortString) {
                conditionDescription.append(DateTimeEditor.englishDateFormat.format(cal.getTime()));
                conditionDescription.append(" ");
                conditionDescription.append(DateTimeEditor.englishTimeFormat.format(cal.getTime()));
            } else {
                conditionDescription.append(DateTimeEditor.dateFormat.format(cal.getTime()));
                conditionDescription.append(" ");
                conditionDescription.append(DateTimeEditor.timeFormat.format(cal.getTime()));
            }
        } else {
            MtaReportType mtaReportType = MtaReportType.fromId(conditionType);
            if (mtaReportType == null) {
                mtaReportType = MtaReportType.POSITION;
            }
            conditionDescription.append(mtaReportType.getLabel());
        }
        return conditionDescription.toString();
    }

    /**
     * Only "a" and "o" get labels; any other bind, or none, yields an empty string.
     */
    private static String operatorLabel(String logicBind, boolean shortString) {
        String operatorLabel = "";
        if ("a".equals(logicBind)) {
            operatorLabel = AppStrings.translate(AppStrings.AND);
            if (shortString && StringUtils.hasNonPrintable(operatorLabel)) {
                operatorLabel = "AND";
            }
        } else if ("o".equals(logicBind)) {
            operatorLabel = AppStrings.translate(AppStrings.OR);
            if (shortString && StringUtils.hasNonPrintable(operatorLabel)) {
                operatorLabel = "OR";
            }
        }
        return operatorLabel;
    }

    public static String formatSymbol(String conidEx, boolean shortString) {
        String result;
        String any = AppStrings.translate(AppStrings.ANY);
        if (shortString && StringUtils.hasNonPrintable(any)) {
            any =  "ANY";
        }
        if (conidEx == null || conidEx.equals("*")) {
            result = any;
        } else {
            result = conidEx;
            if (conidEx.startsWith("*@")) {
                result = any + conidEx.substring(1);
            }
            if (conidEx.endsWith("@*")) {
                result = result.substring(0, result.length() - 1) + any;
            }
        }
        return result;
    }

    /**
     * Conditions are copied one by one, so edits to the copy's conditions do not reach this alert.
     * Status, start and end times, active and triggered flags, source tag, group name and the
     * exclude-id flag are not copied; they stay null or false.
     */
    public AlertInfo copy() {
        AlertInfo copy = new AlertInfo();
        copy.m_account = m_account;
        copy.m_alertId = m_alertId;
        copy.m_useAdaptive = m_useAdaptive;
        copy.m_orderType = m_orderType;
        copy.m_strategy = m_strategy;
        copy.m_alertName = m_alertName;
        copy.m_autoCancel = m_autoCancel;
        copy.m_repeatable = m_repeatable;
        copy.m_transmit = m_transmit;
        copy.m_description = m_description;
        copy.m_ignoreSize = m_ignoreSize;
        copy.m_exchange = m_exchange;
        copy.m_toolId = m_toolId;
        copy.m_orderRef = m_orderRef;
        copy.m_triggerMethod = m_triggerMethod;
        copy.m_triggerValue = m_triggerValue;
        copy.m_timeInForce = m_timeInForce;

        ObjectVector conditions = getConditions();
        ObjectVector copyConditions = new ObjectVector();
        for (int i = 0; i < conditions.size(); i++) {
            AlertInfo.AlertCondition alertCondition = (AlertInfo.AlertCondition) conditions.get(i);
            copyConditions.add(alertCondition.copy());
        }
        copy.m_conditions = copyConditions;
        return copy;
    }


    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("AlertInfo[");
        sb.append("id=").append(m_alertId);
        sb.append(", name=").append(m_alertName);
        sb.append(", conditions=").append(conditionsToString(m_conditions));
        sb.append("]");
        return sb.toString();
    }

    /**
     * Every entry, the last included, is followed by ", ", and an empty vector gives an empty
     * string.
     */
    private static String conditionsToString(ObjectVector conditions) {
        StringBuffer sb = new StringBuffer();
        Enumeration e = conditions.elements();
        while(e.hasMoreElements()) {
            AlertCondition condition = (AlertCondition) e.nextElement();
            sb.append(condition.toString()).append(", ");
        }
        return sb.toString();
    }

    /**
     * Returns false when there are no conditions and stops at the first match.
     */
    public boolean hasTriggerCondition() {
        boolean result = false;

        // check to see if this alert has a PRICE condition
        for (AlertCondition cond : (Iterable<AlertCondition>) getConditions()) {
            if (LogUtils.isEqual(cond.getType(), MtaReportType.PRICE.getId())) {
                result = true;
                break;
            }
        }
        return result;
    }
}
