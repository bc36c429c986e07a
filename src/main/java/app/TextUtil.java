package app;

public class TextUtil {

    /**
     * Null gives an empty text; otherwise the text is trimmed and each run of white space
     * (line breaks included) becomes one space.
     */
    public static String normalize(String text) {
        return text == null ? "" : text.trim().replaceAll("\\s+", " ");
    }
}
