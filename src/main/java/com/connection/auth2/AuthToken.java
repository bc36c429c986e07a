/*
 * Models a second-factor token id written as main.subSuffix, such as "5.2a", which is parsed from
 * text and given a display name from a names map when built. hashCode and toIdString skip a zero
 * subtype and an empty suffix, and equals compares suffixes through BaseUtils.equalsOrBothEmpty.
 */
package com.connection.auth2;

import com.connection.util.AppLog;
import com.connection.util.BaseUtils;
import java.io.Serializable;
import java.util.Collections;
import java.util.Map;

public class AuthToken implements Serializable {
    /**
     * None token
     */
    public static final AuthToken EMPTY = new AuthToken(0,0,"", Collections.<String,String>emptyMap());
    public static final AuthToken TOKEN_5_2_A = new AuthToken(5,2,"a",Collections.<String,String>emptyMap());
    final static AuthToken TOKEN_5_2_I = new AuthToken(5,2,"i",Collections.<String,String>emptyMap());


    private final int token;
    private final int tokenSubtype;
    private final  String suffix;
    private final String displayName;


    public int getToken() {
        return token;
    }

    public int getTokenSubtype() {
        return tokenSubtype;
    }

    public String getSuffix() {
        return suffix;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Trace for "5.2a": mainToken is "5", the rest is "2a", and the split gives "2" and "a", so
     * the result is token 5, subtype 2, suffix "a". For "5.2" the split yields one part, so the
     * suffix stays null.
     */
    public static AuthToken parse(String value, Map<String,String> namesMap){
        int idx = value.indexOf(".");
        String mainToken = idx > -1 ? value.substring(0, idx) : value;
        String mao2Sub = idx > -1 ? value.substring(idx+".".length()) : "";
        // Splits only where a digit is directly followed by a non-digit, so "12ab" becomes "12"
        // and "ab".
        String[] digitNonDigit = mao2Sub.split("(?<=\\d)(?=\\D)");
        String maoSta = mao2Sub, suffix = null;
        if (digitNonDigit.length > 1) {
            maoSta = digitNonDigit[0];
            suffix = digitNonDigit[1];
        }
        int main = AuthHandler.parseIntOrZero(mainToken);
        int sub = 0;
        // The subtype is parsed only when the part before the dot is non-empty.
        if (BaseUtils.isNotEmpty(mainToken)) {
            sub = AuthHandler.parseIntOrZero(maoSta);
        }
        // A suffix is kept only with a positive subtype, so "5.0a" ends with an empty suffix.
        suffix = sub <= 0 ? "" : suffix;
        return new AuthToken(main, sub, suffix, namesMap);
    }


    AuthToken(int token, int tokenSubtype, String suffix, Map<String, String> namesMap) {
        this.token = token;
        this.tokenSubtype = tokenSubtype;
        this.suffix = suffix;
        // Token 0 or an empty names map gives an empty display name with no lookup, so EMPTY and
        // the other constants never log a missing-name warning.
        this.displayName = (token == 0 || BaseUtils.isEmptyMap(namesMap)) ?
                "" :
                lookupDisplayName(token, tokenSubtype, suffix, namesMap);
    }

    /**
     * Builds a key like "5.2a" from the parts and returns "Unknown" with a warning when the map
     * has no such key.
     */
    public static  String lookupDisplayName(int token, int tokenSubtype, String suffix, Map<String, String> namesMap) {
        StringBuilder sb = new StringBuilder();
        sb.append(token);
        if (!BaseUtils.isUnset(tokenSubtype)) {
            sb.append(".");
            sb.append(tokenSubtype);
        }
        if (BaseUtils.isNotEmpty(suffix)) {
            sb.append(suffix);
        }
        String search = sb.toString();
        String res;
        if(namesMap.keySet().contains(search)) {
            res = namesMap.get(search);
        }else{
            res = "Unknown";
            AppLog.warn(String.format("AuthToken: failed to find display name for 2nd factor auth with id '%s'", search));
        }
        return res;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj == this) return true;
        if(obj instanceof AuthToken == false) return false;

        AuthToken other = (AuthToken) obj;
        if(token != other.token) return false;
        if(tokenSubtype != other.tokenSubtype) return false;
        if(!BaseUtils.equalsOrBothEmpty(suffix,other.suffix)) return false;
        return true;

    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("token=").append(token);
        if(tokenSubtype != 0){
            b.append(", tokenSubtype=").append(tokenSubtype);
        }
        if(BaseUtils.isNotEmpty(suffix)){
            b.append(", suffix=").append(suffix);
        }
        return b.toString();
    }

    @Override
    public int hashCode() {
        // Sums the hashes of the parts that are present; a zero subtype or an empty suffix adds
        // nothing, matching which parts toIdString writes.
        int i = Integer.valueOf(token).hashCode();
        if(tokenSubtype != 0){
            i += Integer.valueOf(tokenSubtype).hashCode();
        }
        if(!BaseUtils.isEmptyText(suffix)){
             i += suffix.hashCode();
        }
        return i;
    }

    /**
     * Token 5 with subtype 0 gives "5"; with subtype 2 and suffix "a" it gives "5.2a".
     */
    public String toIdString() {
        StringBuilder sb = new StringBuilder();
        sb.append(token);
        if (tokenSubtype != 0) {
            sb.append(".");
            sb.append(tokenSubtype);
        }
        if (!BaseUtils.isEmptyText(suffix)) {
            sb.append(suffix);
        }
        return sb.toString();
    }
}
