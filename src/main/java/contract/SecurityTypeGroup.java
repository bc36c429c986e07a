/*
 * One security type entry of a SecurityTypeGroupList, whose fields are filled by
 * SecurityTypeGroupList.parse from a secType token on. The getters read tags from those fields:
 * getPrimaryExchange reads months, getDisplayName reads exchange, getPriority reads conid,
 * getStatus reads conidex and getMarketRule reads comboLegType. getFieldList, getLegs and
 * getIssuerPairs split those values into structures. enabled, label and extraInfo are set by
 * callers and are not read from the message.
 */
package contract;

import app.LogUtils;
import app.ObjectVector;
import app.StringUtils;
import messages.Message2;
import messages.Strings;
import messages.core.FixTags;
import java.util.ArrayList;
import java.util.List;

public class SecurityTypeGroup extends Message2 {
    private boolean enabled;
    private String label;
    private String extraInfo;

    public void setDetails(boolean enabled, String label) {
        this.enabled = enabled;
        this.label = label;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getLabel() {
        return label;
    }

    public SecurityTypeGroup() {
        super("");
    }

    public String getType() {
        return FixTags.secType.read(this);
    }

    public String getMarketRule() {
        return FixTags.comboLegType.read(this);
    }

    public String getPrimaryExchange() {
        return FixTags.months.read(this);
    }

    public String getDisplayName() {
        return FixTags.exchange.read(this);
    }

    public int getPriority() {
        return FixTags.conid.read(this);
    }

    public String getStatus() {
        return FixTags.conidex.read(this);
    }

    public String getExtraInfo() {
        return this.extraInfo;
    }

    public void setExtraInfo(String info) {
        this.extraInfo = info;
    }

    public ObjectVector getFieldList() {
        String s = getPrimaryExchange();
        // An absent or empty value gives an empty vector rather than null.
        return LogUtils.isNotEmpty(s) ? StringUtils.splitToStrings(s, ";") : new ObjectVector();
    }

    /**
     * Uses TypeGroupSection.parseStringValues when the value contains the group separator or
     * ";true"; otherwise it splits the value on ';' into a plain ValueGroup. An absent value gives
     * an empty group.
     */
    public TypeGroupSection.ValueGroup getLegs() {
        String s = getDisplayName();
        if (LogUtils.isNotEmpty(s)) {
            return (s.contains(Strings.GROUP_SEPARATOR) || s.contains(";true")) ? TypeGroupSection.parseStringValues(s) : new TypeGroupSection.ValueGroup(StringUtils.splitToStrings(s, ";"));
        }
        return new TypeGroupSection.ValueGroup(new ArrayList(0));
    }

    /**
     * The legs of a group are read from its own fields (see getLegs), so the group is the holder
     * of its sub legs.
     */
    public SecurityTypeGroup getSubLegs() {
        return this;
    }

    /**
     * Takes every field of the other group, so this group describes the same legs.
     */
    public void copyFrom(SecurityTypeGroup other) {
        mergeFiltered(other);
    }

    public List<BondFilteringCommand.FilterValue<String>> getIssuerPairs() {
        List<BondFilteringCommand.FilterValue<String>> items = new ArrayList<>();
        String s = FixTags.bondIssuer.read(this);
        if (LogUtils.isNotEmpty(s)) {
            // Each part between group separators is split on the pair separator into a name and a
            // value.
            for (String p : StringUtils.splitToList(s, Strings.GROUP_SEPARATOR)) {
                List<String> pair = StringUtils.splitToList(p, Strings.PAIR_SEPARATOR);
                // A part that yields nothing is logged and skipped.
                if (!LogUtils.isEmpty(pair)) {
                    // a single value serves as both name and value
                    String n = pair.get(0);
                    String v = pair.size() > 1 ? pair.get(1) : n;
                    items.add(new BondFilteringCommand.FilterValue(n, v));
                } else {
                    LogUtils.logFailure(String.format("contract.TypeGroupSection.issuerList failed to parse \"%s\" from \"%s\"", new Object[]{pair, s}));
                }
            }
        }
        return items;
    }
}
