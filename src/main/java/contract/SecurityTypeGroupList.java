/*
 * A search result for one instrument. In parse, fields that come before the first secType token
 * belong to the list itself, and each secType token opens a new SecurityTypeGroup that collects
 * the fields after it. hasStock, hasIndex and hasForex check whether any group's type code maps to
 * that SecType. mergeFrom appends another list's fields and groups, which ContractResponse uses to
 * join a list that has no types with the next one.
 */
package contract;

import app.Filter;
import app.LogUtils;
import app.ObjectVector;
import messages.FixToken;
import messages.Message2;
import messages.core.FixTag;
import messages.core.FixTags;

public class SecurityTypeGroupList extends ResponseBase {
    /**
     * Holds SecurityTypeGroup entries in token order; it is never null.
     */
    private final ObjectVector types;

    public String getName4() {
        return FixTags.contractDescription2.read(this);
    }

    public String getSymbol() {
        return FixTags.symbol.read(this);
    }

    public String getCompanyName() {
        return FixTags.companyName.read(this);
    }

    public String getExchange() {
        return FixTags.listingExchange.read(this);
    }

    /**
     * The country code of the group's exchange.
     */
    public String getExchangeName() {
        return FixTags.exchange.read(this);
    }

    /**
     * The contract id of the group.
     */
    public int getId() {
        return getConId();
    }

    public ObjectVector getTypes() {
        return this.types;
    }

    public boolean hasStock() {
        return containsType(SecType.STOCK);
    }

    public boolean hasIndex() {
        return containsType(SecType.INDEX);
    }

    public boolean hasForex() {
        return containsType(SecType.FOREX);
    }

    private boolean containsType(SecType type) {
        // The empty check comes first, so indexWhere runs only on a non-empty vector.
        return !LogUtils.isEmpty(this.types) && this.types.indexWhere(new TypeMatcher(type)) >= 0;
    }

    public SecurityTypeGroupList() {
        this.types = new ObjectVector();
    }

    /**
     * The other list's fields are appended first, then its groups are added after this list's own.
     */
    public void mergeFrom(SecurityTypeGroupList g) {
        super.copyFrom(g);
        this.types.addAll2(g.getTypes());
    }

    public static SecurityTypeGroupList parse(ObjectVector tokens) {
        SecurityTypeGroupList g = new SecurityTypeGroupList();
        Message2 container = null;
        int size = tokens.size();
        for (int i = 0; i < size; i++) {
            FixToken token = (FixToken) tokens.get(i);
            FixTags.FixTag tag = FixTags.findTagById(token.getTag());
            // every secType tag opens a new type group; earlier fields belong to the list itself
            if (tag == FixTags.secType) {
                container = new SecurityTypeGroup();
                g.types.add(container);
            }
            FixTag field = tag.parseValue(token.getValue());
            if (container == null) {
                g.addField(field);
            } else {
                container.addField(field);
            }
        }
        return g;
    }

    /**
     * Accepts only SecurityTypeGroup entries whose type code, mapped through SecType.fromCode,
     * equals the wanted type; equalsNullSafe handles a null on either side.
     */
    private static class TypeMatcher implements Filter {
        private final SecType type;

        private TypeMatcher(SecType type) {
            this.type = type;
        }

        @Override
        public boolean accept(Object obj) {
            return obj instanceof SecurityTypeGroup && LogUtils.equalsNullSafe(this.type, SecType.fromCode(((SecurityTypeGroup) obj).getType()));
        }
    }
}
