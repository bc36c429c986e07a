/*
 * Immutable key/value pair that serves as one display row in an account data column's row list.
 */
package app.accountdata;

import app.rows.BaseRow;

public class AccountColumn extends BaseRow {
    private final String key;
    private final String value;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public AccountColumn(String key, String value){
        this.key = key;
        this.value = value;
    }
}
