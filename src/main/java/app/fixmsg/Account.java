/*
 * Holds one account, either parsed from an incoming message or built locally from a display name,
 * token and id. Both constructors fall back to a display name derived from the account id when the
 * given one is empty.
 */
package app.fixmsg;

import app.LogUtils;
import messages.FixFieldMap;
import messages.MessageProxy;
import messages.core.FixTags;

public class Account {

    /**
     * Starts true. The local constructor always clears it, while the message constructor clears it
     * only when the display name was empty and had to be derived.
     */
    private boolean defaultName = true;
    private final String accountId;
    private String displayName;
    private final String token;
    /**
     * Set only by the local constructor, so accounts built from a message stay unlocked.
     */
    private boolean locked;
    private final String errorText;
    private Boolean active;

    public Account(final String displayName, final String token, final String accountId) {
        this.accountId = accountId;
        this.displayName = displayName;
        this.token = token;
        this.locked = true;
        this.defaultName = false;
        this.errorText = null;
        if (LogUtils.isEmptyText(this.displayName)) {
            this.displayName = LogUtils.toDisplayName(this.accountId);
        }
    }

    /**
     * Reads the id, display name, active flag, token and error text from fixed tags of the message
     * fields. Here active may stay null and locked stays false.
     */
    public Account(final MessageProxy message) {
        final FixFieldMap fields = message.getFields();
        this.accountId = FixTags.text.extract(fields);
        this.displayName = FixTags.warningMessage.extract(fields);
        this.active = FixTags.defaultChecked.extract(fields);
        this.token = FixTags.title.extract(fields);
        this.errorText = FixTags.url.extract(fields);
        if (LogUtils.isEmptyText(this.displayName)) {
            this.defaultName = false;
            this.displayName = LogUtils.toDisplayName(this.accountId);
        }
    }

    public String getAccountId() {
        return this.accountId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Boolean getActive() {
        return active;
    }

    public String getToken() {
        return token;
    }

    public String getErrorText() {
        return errorText;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isDefaultName() {
        return defaultName;
    }

    /**
     * True only for an unlocked account whose defaultName flag is false. In this code that means
     * an account built from a message whose display name was derived from its id.
     */
    public boolean isUsable() {
        return !locked && !defaultName;
    }

    /**
     * Compares id, display name, active and token with null-safe checks. Accounts that differ only
     * in locked, defaultName or errorText are equal.
     */
    @Override
    public boolean equals(final Object object_) {
        boolean b = false;
        if (this == object_) {
            b = true;
        } else if (object_ != null && this.getClass() == object_.getClass()) {
            final Account other_ = (Account) object_;
            b = (accountId != null ? accountId.equals(other_.accountId) : other_.accountId == null)
                    && (displayName != null ? displayName.equals(other_.displayName) : other_.displayName == null)
                    && (active != null ? active.equals(other_.active) : other_.active == null)
                    && (token != null ? token.equals(other_.token) : other_.token == null);
        }
        return b;
    }

    /**
     * Folds the same four fields as equals with multiplier 31, counting a null field as 0; with
     * all four null the result is 0.
     */
    @Override
    public int hashCode() {
        int o1 = (accountId != null ? accountId.hashCode() : 0) * 31;
        int o2 = ((displayName != null ? displayName.hashCode() : 0) + o1) * 31;
        return ((active != null ? active.hashCode() : 0) + o2) * 31 + (token != null ? token.hashCode() : 0);
    }
}
