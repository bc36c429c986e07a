/*
 * Turns a small HTML fragment into plain text on one StringBuffer, in the order listed: it deletes
 * formatting tags and turns heading ends, list tags and <br> into line breaks or bullets.
 */
package app;

public class HtmlFormatter
{
    public static String toHtml(String s)
    {
        // A null input throws NullPointerException here, before any tag is handled.
        StringBuffer buffer = new StringBuffer(s);
        StringUtils.removeAll(buffer, "<html>");
        StringUtils.removeAll(buffer, "<body>");
        StringUtils.removeAll(buffer, "<h1>");
        StringUtils.removeAll(buffer, "<center>");
        StringUtils.removeAll(buffer, "</center>");
        StringUtils.replaceAll(buffer, "</h1>", "\n");
        StringUtils.removeAll(buffer, "<i>");
        StringUtils.removeAll(buffer, "</i>");
        StringUtils.removeAll(buffer, "<b>");
        StringUtils.removeAll(buffer, "</b>");
        StringUtils.removeAll(buffer, "<u>");
        StringUtils.removeAll(buffer, "</u>");
        StringUtils.removeAll(buffer, "</body>");
        StringUtils.removeAll(buffer, "</html>");
        StringUtils.replaceAll(buffer, "<UL>", "\n");
        // Together with the next line, <LI>a</LI> becomes " * a" followed by a line break.
        StringUtils.replaceAll(buffer, "<LI>", " * ");
        StringUtils.replaceAll(buffer, "</LI>", "\n");
        StringUtils.replaceAll(buffer, "</UL>", "\n");
        StringUtils.replaceAll(buffer, "  ", " ");
        StringUtils.replaceAll(buffer, "<br>", "\n");

        return buffer.toString();

    }
}
