/*
 * Static helpers used across the connection code: null-safe emptiness and equality tests, logging
 * names that forward to AppLog, text and byte formatting, Base64 and hex encoding, random seed
 * bytes, token selection, and Android version and network checks. None of the methods keep state
 * of their own; the logging methods depend on whatever sink AppLog holds.
 */
package com.connection.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Base64;

import app.LogUtils;

import com.connection.auth2.LoadedTokenData;
import com.connection.auth2.LoadedTokenDataList;

import java.security.SecureRandom;
import java.util.Collection;
import java.util.Map;
import java.util.Random;

public class BaseUtils {
    public static boolean isEmptyCollection(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmptyMap(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isEmptyText(CharSequence text) {
        return text == null || text.length() == 0;
    }

    /**
     * This overload is chosen at compile time for CharSequence arguments; other static types go to
     * the Object version.
     */
    public static boolean isEmpty(CharSequence text) {
        return isEmptyText(text);
    }

    /**
     * Null, an empty text, array, collection or map.
     */
    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof CharSequence) {
            return ((CharSequence) obj).length() == 0;
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        // Any other non-array object counts as non-empty; arrays of any element type are measured
        // through reflection.
        return obj.getClass().isArray() && java.lang.reflect.Array.getLength(obj) == 0;
    }

    public static boolean equalsOrBothEmpty(String lhs, String rhs) {
        // Null and empty count as equal; otherwise the comparison is case-sensitive, so (null, "")
        // is true and ("a", null) is false.
        return isEmptyText(lhs) ? isEmptyText(rhs) : lhs.equals(rhs);
    }

    public static boolean equalsNullSafe(Object lhs, Object rhs) {
        return lhs == null ? rhs == null : lhs.equals(rhs);
    }

    public static boolean isNullOrEmpty(Object obj) {
        // Only strings can be empty here; any other object is empty only when null, so an empty
        // list returns false.
        return obj instanceof String ? isEmptyText((CharSequence) obj) : obj == null;
    }

    public static boolean isNotEmpty(CharSequence text) {
        return !isEmptyText(text);
    }

    public static boolean isMeaningful(CharSequence text) {
        // A String holding exactly one space is also rejected, while two spaces pass.
        return isNotEmpty(text) && !text.equals(" ");
    }

    public static String nullToEmpty(String string) {
        return (string == null) ? "" : string;
    }

    public static boolean isNotEmptyText(CharSequence text) {
        return !isEmptyText(text);
    }

    public static boolean isEmptyList(Collection<?> list) {
        return isEmptyCollection(list);
    }

    public static boolean areEqual(Object lhs, Object rhs) {
        return equalsNullSafe(lhs, rhs);
    }

    public static boolean equalsSafe(Object lhs, Object rhs) {
        return equalsNullSafe(lhs, rhs);
    }

    public static boolean equalsText(String lhs, String rhs) {
        return equalsNullSafe(lhs, rhs);
    }

    /**
     * Null and empty texts are equal; other texts are compared ignoring case.
     */
    public static boolean equalsIgnoreEmpty(String lhs, String rhs) {
        return isEmptyText(lhs) ? isEmptyText(rhs) : lhs.equalsIgnoreCase(rhs);
    }

    public static String nullSafe(String string) {
        return nullToEmpty(string);
    }

    public static boolean toBoolean(Boolean value, boolean defaultValue) {
        return value != null ? value.booleanValue() : defaultValue;
    }

    // Logging through AppLog, under the names the application code uses.

    public static boolean isDebug() {
        return AppLog.isDebugEnabled();
    }

    public static void debug(String text) {
        if (AppLog.isDebugEnabled()) {
            AppLog.info(text);
        }
    }

    public static void log(String text, boolean flag) {
        AppLog.logWithFlag(text, flag);
    }

    public static void logValue(String text, boolean flag) {
        AppLog.logWithFlag(text, flag);
    }

    public static void logMessage(String text) {
        AppLog.info(text);
    }

    public static boolean isRecording() {
        return AppLog.isRecording();
    }

    public static void logRecord(String text) {
        AppLog.record(text);
    }

    public static void warn(String text) {
        AppLog.warn(text);
    }

    public static void warning(String text) {
        AppLog.warn(text);
    }

    public static void logFailure(String text) {
        AppLog.warn(text);
    }

    public static void err(String text) {
        AppLog.error(text);
    }

    public static void logError(String text, Throwable error) {
        AppLog.logError(text, error);
    }

    public static void logStatus(StatusCodeWithFlag status) {
        // Null gives the text no status; otherwise code and message are joined, as in 400: Bad
        // request.
        AppLog.warn(status != null ? status.getCode() + ": " + status.getMessage() : "no status");
    }

    public static boolean isUnset(int num) {
        // Both 0 and Integer.MAX_VALUE mark a number as unset.
        return (num == 0 || num == Integer.MAX_VALUE);
    }

    /**
     * The search restarts after each inserted text, so a replacement that contains from is not
     * replaced again: replacing a with aa in aba gives aabaa. Nothing changes when from is empty,
     * to is null, or the two are equal.
     */
    public static void replaceAll(StringBuilder builder, String from, String to) {
        if (!LogUtils.isEmpty((CharSequence) from) && to != null && !from.equals(to)) {
            int lastIdx = 0;
            while (true) {
                int index = builder.indexOf(from, lastIdx);
                if (index < 0) {
                    return;
                }
                builder.replace(index, index + from.length(), to);
                lastIdx = index + to.length();
            }
        }
    }

    /**
     * Seconds always appear, while minutes and hours appear only once reached, each with a
     * trailing space: 3725000 ms gives "1h 2m 5s ". Leftover milliseconds are dropped.
     */
    public static String formatDuration(long time){
        String string = "";
        long seconds = time / 1000;

        string = Long.toString(seconds % 60) + "s " + string;

        if (seconds >= 60) { // minutes
            long minutes = seconds / 60;
            string = Long.toString(minutes % 60)  + "m " + string;

            if (minutes >= 60) { // hours
                long hours = minutes / 60;
                string = Long.toString(hours)  + "h " + string;
            }
        }

        return string;
    }

    /**
     * Keeps the last len bytes when the array is too long and left-pads with zeros when it is too
     * short: [1,2,3] fitted to 2 gives [2,3], and fitted to 5 gives [0,0,1,2,3]. Returns the same
     * array when the length already matches.
     */
    public static byte[] fitToLength(byte[] b, int len) {
        int blen = b.length;
        if (blen != len) {
            byte[] b1 = new byte[len];
            if (blen > len) {
                AppLog.warn("Trimming byte array short:" + len + " out of " + b.length);
                System.arraycopy(b, blen - len, b1, 0, len);
            } else {
                System.arraycopy(b, 0, b1, len - blen, blen);
            }
            b = b1;
        }
        return b;
    }

    /**
     * Only pads and never truncates: zeroPad(25, 4) is 0025 and zeroPad(12345, 4) is 12345.
     */
    public static String zeroPad(int i, int w) {
        String s = Integer.toString(i);
        int diff = w - s.length();
        if (diff > 0) {
            StringBuilder buf = new StringBuilder();
            for (int j = 0; j < diff; j++) {
                buf.append('0');
            }
            buf.append(s);
            s = buf.toString();
        }
        return s;
    }

    public static String encodeBase64(byte[] data) {
        // Android's DEFAULT flag wraps lines; the line breaks are stripped so the result is a
        // single line.
        String s = Base64.encodeToString(data, Base64.DEFAULT);
        s = s.replaceAll("\r", "");
        s = s.replaceAll("\n", "");
        return s;
    }

    public static byte[] decodeBase64(String s) {
        // Line breaks are removed before decoding, so wrapped input is accepted.
        s = s.replaceAll("\r", "");
        s = s.replaceAll("\n", "");
        return Base64.decode(s, Base64.DEFAULT);
    }

    /**
     * Calls the mapper with 0, 1, 2 and so on, joining results until it returns null; a mapper
     * that never returns null keeps the loop running.
     */
    public static String concatenate(Mapper<Integer, String> mapper) {
        StringBuilder builder = new StringBuilder();
        String item;
        int idx = 0;
        while ((item = mapper.apply(idx)) != null) {
            builder.append(item);
            idx += 1;
        }
        return builder.toString();
    }

    /**
     * Tries the SHA1PRNG generator from the SUN provider first, then the default SecureRandom, and
     * finally java.util.Random if both fail; the result is always 512 bytes.
     */
    public static byte[] randomBytes() {
        SecureRandom random = null;
        try {
            random = SecureRandom.getInstance("SHA1PRNG", "SUN");
        } catch (Exception e) {
        }
        if (random == null) {
            try {
                random = new SecureRandom();
            } catch (Exception e2) {
            }
        }
        byte[] result = new byte[512];
        if (random != null) {
            random.nextBytes(result);
        } else {
            new Random().nextBytes(result);
        }
        return result;
    }

    /**
     * Null passes through as null; otherwise the text is enciphered by ByteCipher and returned as
     * uppercase hex, which decrypt reverses with the same seed. The seed needs at least 8 bytes.
     */
    public static String encrypt(String password, byte[] seed) {
        if (password == null) {
            return null;
        }
        return ByteCipher.bytesToHex(ByteCipher.encrypt(password, seed));
    }

    public static String decrypt(String s, byte[] seed) {
        if (s == null) {
            return null;
        }
        return ByteCipher.decrypt(ByteCipher.hexToBytes(s), seed);
    }

    /**
     * Tries the soft token, then the TST or PIN token, then the permanent token, and takes the
     * first whose token type is non-empty. Returns null for a null or empty list, or when no token
     * qualifies.
     */
    public static LoadedTokenData selectPreferred(LoadedTokenDataList loadedTokens) {
        LoadedTokenData selected = null;
        if (!(loadedTokens == null || loadedTokens.size() == 0)) {
            if (loadedTokens.hasSoftToken()) {
                selected = loadedTokens.getSoftToken();
                if (selected.getTokenType().isEmpty()) {
                    selected = null;
                }
            }
            if (selected == null) {
                if (loadedTokens.hasTst()) {
                    selected = loadedTokens.getTstOrPin();
                    if (selected.getTokenType().isEmpty()) {
                        selected = null;
                    }
                }
            }
            if (selected == null) {
                if (loadedTokens.hasPermToken()) {
                    selected = loadedTokens.getPermToken();
                    if (selected.getTokenType().isEmpty()) {
                        selected = null;
                    }
                }
            }
        }
        return selected;
    }

    public static boolean isAtLeastOreo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean isAtLeastMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Get the network info
     */
    @SuppressLint("MissingPermission")
    public static NetworkInfo getNetworkInfo(Context context) {
        NetworkInfo activeNetwork = null;

        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns null when the service is missing or the lookup throws; the error is logged, not
        // raised.
        if (cm != null) {
            try {
                activeNetwork = cm.getActiveNetworkInfo();
            } catch (Throwable e) {
                AppLog.logError("BaseUtils.getNetworkInfo failed", e);
            }
        };

        return activeNetwork;
    }

    /**
     * Check if there is any connectivity
     */
    public static boolean isNetworkAvailable(Context context) {
        // False when no network info can be read or the active network reports itself unavailable.
        NetworkInfo info = getNetworkInfo(context);
        return (info != null && info.isAvailable());
    }
}
