package app;

public class ConcatUtils {

    /**
     * Concatenates the non-null objects in the given order.
     */
    public static String concat(Object o1, Object o2, Object o3) {
        return StringUtils.concat(o1, o2, o3);
    }
}
