package com.connection.auth2;

import com.connection.util.StatusCode;
import java.util.Hashtable;
import java.util.Map;

public class AuthMethod extends StatusCode {

    private final static Map<Integer, AuthMethod> registeredMethods = new Hashtable<Integer, AuthMethod>();

    public static AuthMethod NULL_TYPE = new AuthMethod(-1, "NULL");
    public static AuthMethod PWD_TYPE = new AuthMethod(0, "PWD");
    //BIT(1)
    public static AuthMethod SOFT_TYPE = new AuthMethod(2, "SOFT");
    //BIT(2)
    public static AuthMethod PERMANENT_TYPE = new AuthMethod(4, "PERMANENT");

    //BIT(7)
    public static AuthMethod SST_TYPE = new AuthMethod(128, "SST");

    //BIT(8)
    public static AuthMethod TST_TYPE = new AuthMethod(256, "TST");

    /**
     * Checks if the given method code is the permanent auth.
     */
    public static boolean isPermanent(int methodCode) {
        return methodCode == PERMANENT_TYPE.getCode();
    }

    /**
     * Checks if the given method code is TST.
     */
    public static boolean isTst(int methodCode) {
        return methodCode == TST_TYPE.getCode();
    }

    /**
     * Checks if the given method code is a soft token.
     */
    public static boolean isSoft(int methodCode) {
        return methodCode == SOFT_TYPE.getCode();
    }

    /**
     * Checks if the given method code is a password.
     */
    public static boolean isPwd(int methodCode) {
        return methodCode == PWD_TYPE.getCode();
    }

    public static boolean isSst(int methodCode) {
        return methodCode == SST_TYPE.getCode();
    }

    /**
     * The method's bit in the auth and publish masks; the codes are single bits.
     */
    public int getMask() {
        return getCode();
    }

    private AuthMethod(int code, String name) {
        super(code, name);
        registeredMethods.put(Integer.valueOf(code), this);
    }

    public static AuthMethod fromId(Integer code) {
        if (registeredMethods.containsKey(code)) {
            return registeredMethods.get(code);
        } else {
            return NULL_TYPE;
        }
    }
}
