/*
 * Parses an allocation accounts response into a title, a list of row nodes and a list of named
 * accounts. Rows come from the normalized token stream: each column name starts a row, and each
 * generic attribute name starts a child of the current row. Accounts come from three
 * separator-joined fields, read as names, aliases and codes and matched by position. All the work
 * happens in the constructor, and the getters return the collections it filled.
 */
package app.allocation;

import app.LogUtils;
import app.ObjectVector;
import messages.FixToken;
import messages.Message2;
import messages.MessageParser;
import messages.MessageProxy;
import messages.Strings;
import messages.core.FixTags;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

public class AllocationAccounts {
    /**
     * Holds AccountNode rows in the order their column name tokens appear.
     */
    private final ObjectVector rows = new ObjectVector();
    private final List<AllocationAccount> accounts = new ArrayList<AllocationAccount>();
    private final String title;

    /**
     * An account as listed by name and alias.
     */
    public interface AccountMode {
        String getName();

        String getAlias();
    }

    public static class AllocationAccount implements AccountMode {
        private final String name;
        private final String alias;
        private final String code;

        public String getName() {
            return name;
        }

        public String getAlias() {
            return alias;
        }

        AllocationAccount(final String _name, final String _alias, final String _code) {
            name = _name;
            alias = _alias;
            code = _code;
        }
    }

    public AllocationAccounts(final MessageProxy proxy) {
        title = FixTags.suffix.parseValue(proxy.getFields());
        ObjectVector groups = MessageParser.groupByTagsOrdered(
                new int[]{FixTags.columnName.getTag(), FixTags.genericAttributeName.getTag()}, proxy.getNormalized(), false);
        int gSize = groups.size();
        Message2 currentNode2 = null;
        AccountNode currentNode = null;

        // Each token becomes a field of the node opened most recently, and tokens before the first
        // column or attribute name are dropped. Example: column X, a, attribute Y, b, column Z
        // gives row X{X,a} with child Y{Y,b}, then row Z{Z}.
        for (int i = 0; i < gSize; i++) {
            Vector group = (Vector) groups.elementAt(i);
            FixTags.FixTag tag;

            int tSize = group.size();
            for (int j = 0; j < tSize; j++) {
                FixToken token = (FixToken) group.elementAt(j);
                tag = FixTags.findTagById(token.getTag());
                if (tag == FixTags.columnName) {
                    currentNode = new AccountNode();
                    currentNode2 = currentNode;
                    rows.addElement(currentNode2);
                } else if (tag == FixTags.genericAttributeName) {
                    // An attribute name seen before any column name opens a node that is attached
                    // to no row, so its fields go nowhere.
                    currentNode2 = new Message2("");
                    if (currentNode != null) {
                        currentNode.addChild(currentNode2);
                    }
                }
                if (currentNode2 != null) {
                    currentNode2.addField(tag.parseField(token.getValue()));
                }
            }
        }

        // A missing field becomes an empty string, which splits into one empty name and so adds no
        // account.
        final List<String> names = new ArrayList<String>(Arrays.asList(LogUtils.nullToEmpty(FixTags.warningMessage.parseValue(proxy.getFields())).split(Strings.LIST_SEPARATOR)));
        final List<String> aliases = new ArrayList<String>(Arrays.asList(LogUtils.nullToEmpty(FixTags.text.parseValue(proxy.getFields())).split(Strings.LIST_SEPARATOR)));
        final List<String> codes = new ArrayList<String>(Arrays.asList(LogUtils.nullToEmpty(FixTags.url.parseValue(proxy.getFields())).split(Strings.LIST_SEPARATOR)));

        // Indexing follows the names, so a blank name is skipped without shifting alignment: names
        // [A, "", B] with aliases [x, y] give A with x and B with no alias. Shorter alias or code
        // lists leave later entries null, and String.split also drops trailing empty parts.
        for (int i = 0; i < names.size(); i++) {
            String alias = null;
            String code = null;
            if (aliases.size() > i) {
                alias = aliases.get(i);
            }
            if (codes.size() > i) {
                code = codes.get(i);
            }
            String name = names.get(i);
            if (LogUtils.isNotEmpty(name)) {
                accounts.add(new AllocationAccount(name, alias, code));
            }
        }
    }

    public ObjectVector getRows() {
        return rows;
    }

    public List<AllocationAccount> getAccounts() {
        return accounts;
    }

    public String getTitle() {
        return title;
    }
}
