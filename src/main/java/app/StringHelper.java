/*
 * Delegates the blank-text check to LogUtils.isBlank.
 */
package app;

public class StringHelper {

    public static boolean isBlank(String text) {
        return LogUtils.isBlank(text);
    }
}
