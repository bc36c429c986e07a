/*
 * Shares one constant StringVector of three field names, n, sn and cn, through an interface.
 */
package app.login;

import app.StringVector;

public interface FieldNameHolder {

    StringVector FIELD_NAMES = new StringVector(
            new String[]{
                    "n",
                    "sn",
                    "cn"
            }
            );

}
