/*
 * Keeps one feed row's message and exposes the style values parsed from it. Each update builds a
 * spare StyleData and swaps it with the current one, so the getters read the style from the last
 * completed rebuild and both objects are reused. Two-part "first/second" color fields are parsed
 * through a Hashtable shared with the owning model and keyed by the raw string, so each distinct
 * value is parsed once. The two list fields are split on ";", and a token ending in "/P" supplies
 * that list's key.
 */
package app.feed;

import app.SorterHolder;
import app.StringUtils;
import app.StringVector;
import messages.Message2;
import messages.core.FixTags;

import java.util.Hashtable;

public class RowView {
    /**
     * Null after update(null), which leaves only default style values.
     */
    private Message2 message;
    /**
     * The owning model's table, which also holds its ColorPair entries for foreground and
     * background keys.
     */
    private Hashtable pairCache;
    private StyleData style;
    /**
     * Holds the style from before the last swap until the next rebuild overwrites it.
     */
    private StyleData spareStyle;

    private static class StyleData {
        private String secondaryKey;
        private String fontStyle;
        private String fontSize;
        private String font;
        private String primaryKey;
        private boolean highlighted;
        private int marginX = -1;
        private int marginY = -1;
        private int offsetX = -1;
        private int offsetY = -1;
        private int paddingY = -1;
        /**
         * Same default that readPair uses for the first value of the rowPriceColor field.
         */
        private int paddingX = -16777216;
        private StringVector secondaryList;
        private StringVector primaryList;


        StringVector getSecondaryList() {
            return secondaryList;
        }


        String getSecondaryKey() {
            return secondaryKey;
        }


        StringVector getPrimaryList() {
            return primaryList;
        }


        String getPrimaryKey() {
            return primaryKey;
        }


        String getFont() {
            return font;
        }


        String getFontStyle() {
            return fontStyle;
        }


        String getFontSize() {
            return fontSize;
        }


        boolean isHighlighted() {
            return highlighted;
        }


        int getMarginX() {
            return marginX;
        }


        int getMarginY() {
            return marginY;
        }


        int getOffsetX() {
            return offsetX;
        }


        int getOffsetY() {
            return offsetY;
        }


        int getPaddingY() {
            return paddingY;
        }


        int getPaddingX() {
            return paddingX;
        }


        void setSecondaryList(StringVector list) {
            secondaryList = list;
        }


        void setSecondaryKey(String med) {
            secondaryKey = med;
        }


        void setPrimaryList(StringVector list) {
            primaryList = list;
        }


        void setPrimaryKey(String med) {
            primaryKey = med;
        }


        void setFont(String value) {
            font = value;
        }


        void setFontStyle(String value) {
            fontStyle = value;
        }


        void setFontSize(String value) {
            fontSize = value;
        }


        void setHighlighted(boolean value) {
            highlighted = value;
        }


        void setMarginX(int val) {
            marginX = val;
        }


        void setMarginY(int big) {
            marginY = big;
        }


        void setOffsetX(int xAdj) {
            offsetX = xAdj;
        }


        void setOffsetY(int value) {
            offsetY = value;
        }


        void setPaddingY(int value) {
            paddingY = value;
        }


        void setPaddingX(int value) {
            paddingX = value;
        }


        /**
         * Restores the initial defaults, except that the font size becomes "" where a new
         * StyleData has null.
         */
        private void reset() {
            marginX = -1;
            marginY = -1;
            offsetX = -1;
            offsetY = -1;
            paddingY = -1;
            paddingX = -16777216;
            secondaryList = null;
            secondaryKey = null;
            primaryList = null;
            primaryKey = null;
            font = null;
            fontStyle = null;
            fontSize = "";
            highlighted = false;
        }
    }

    /**
     * Two parsed colors; entries stored by FeedModel use -1 as the first.
     */
    protected static class ColorPair {
        private int first;
        private int second;


        public int getSecond() {
            return second;
        }


        public ColorPair(int a, int b) {
            first = a;
            second = b;
        }
    }


    /**
     * The pool must be non-null whenever the message has two-part fields; the style is built at
     * once, so the getters work right after construction.
     */
    public RowView(Message2 part, Hashtable pool) {
        message = part;
        pairCache = pool;
        style = new StyleData();
        spareStyle = new StyleData();
        rebuildStyle();
    }


    /**
     * A null message resets the row to default style values.
     */
    protected void update(Message2 msg) {
        message = msg;
        rebuildStyle();
    }


    // fills the spare style from the message, then swaps it with the current one
    private void rebuildStyle() {
        if (message == null) {
            spareStyle.reset();
        } else {
            spareStyle.setFont(FixTags.rowBid.readStringValue(message));
            spareStyle.setFontStyle(FixTags.rowAsk.readStringValue(message));
            spareStyle.setFontSize(FixTags.rowPrice.readStringValue(message));
            // An absent focus field counts as not highlighted.
            spareStyle.setHighlighted(FixTags.hasFocus.readBooleanValue(message) == null ? false : FixTags.hasFocus.readBooleanValue(message).booleanValue());
            int[] sizePair = readPair(FixTags.rowAskStatusColor, -1, -1);
            spareStyle.setOffsetX(sizePair[0]);
            spareStyle.setOffsetY(sizePair[1]);
            int[] advPair = readPair(FixTags.rowBidStatusColor, -1, -1);
            spareStyle.setMarginX(advPair[0]);
            spareStyle.setMarginY(advPair[1]);
            int[] decPair = readPair(FixTags.rowPriceColor, -16777216, -1);
            spareStyle.setPaddingX(decPair[0]);
            spareStyle.setPaddingY(decPair[1]);
            String rawPrimary = FixTags.rowBidOrders.readStringValue(message);
            if (rawPrimary != null) {
                spareStyle.setPrimaryList(StringUtils.splitToStrings(rawPrimary, ";"));
                // A token such as "B/P" gives the key "B"; the token is passed to remove and the
                // bare key is appended, so the list keeps the key as a plain entry.
                for (int p = 0; p < spareStyle.getPrimaryList().size(); p++) {
                    String entry = spareStyle.getPrimaryList().getString(p);
                    if (isPrimaryToken(entry)) {
                        spareStyle.setPrimaryKey(entry.substring(0, entry.length() - 2));
                        spareStyle.getPrimaryList().remove(entry);
                        spareStyle.getPrimaryList().add(spareStyle.getPrimaryKey());
                    }
                }
            } else {
                spareStyle.setPrimaryList((StringVector) null);
                spareStyle.setPrimaryKey((String) null);
            }
            String rawSecondary = FixTags.rowAskOrders.readStringValue(message);
            if (rawSecondary != null) {
                spareStyle.setSecondaryList(StringUtils.splitToStrings(rawSecondary, ";"));
                for (int s2 = 0; s2 < spareStyle.getSecondaryList().size(); s2++) {
                    String token2 = spareStyle.getSecondaryList().getString(s2);
                    if (isPrimaryToken(token2)) {
                        spareStyle.setSecondaryKey(token2.substring(0, token2.length() - 2));
                        spareStyle.getSecondaryList().remove(token2);
                        spareStyle.getSecondaryList().add(spareStyle.getSecondaryKey());
                    }
                }
            } else {
                spareStyle.setSecondaryList((StringVector) null);
                spareStyle.setSecondaryKey((String) null);
            }
        }
        // The freshly built style becomes current, and the old one becomes the spare for the next
        // rebuild.
        StyleData swap = style;
        style = spareStyle;
        spareStyle = swap;
    }


    // parses "first/second" color values, caching the result per raw string
    private int[] readPair(FixTags.StringTag tag, int def, int secondDefault) {
        // Starts from the defaults, which stand if the field is absent; e.g. "12/34" gives [0x12,
        // 0x34], "34" gives [def, 0x34], and "12/" gives [0x12, secondDefault].
        int[] result = {def, secondDefault};
        String raw = tag.readStringValue(message);
        if (raw != null) {
            ColorPair pair = (ColorPair) pairCache.get(raw);
            if (pair == null) {
                String[] comps = splitPair(raw);
                result[0] = comps[0] != null ? parseColor(comps[0]) : def;
                result[1] = comps[1] != null ? parseColor(comps[1]) : secondDefault;
                pairCache.put(raw, new ColorPair(result[0], result[1]));
            } else {
                // 47 is '/'. A value without a slash takes this call's default rather than the
                // cached first value, because that entry may have been stored with another tag's
                // default or by FeedModel with -1.
                result[0] = raw.indexOf(47) != -1 ? pair.first : def;
                result[1] = pair.second;
            }
        }
        return result;
    }


    public int getOffsetX() {
        return style.getOffsetX();
    }


    public int getOffsetY() {
        return style.getOffsetY();
    }


    public int getMarginX() {
        return style.getMarginX();
    }


    public int getMarginY() {
        return style.getMarginY();
    }


    public int getPaddingY() {
        return style.getPaddingY();
    }


    public int getPaddingX() {
        return style.getPaddingX();
    }


    public String getFontStyle() {
        return style.getFontStyle();
    }


    public String getFont() {
        return style.getFont();
    }


    public String getFontSize() {
        return style.getFontSize();
    }


    public boolean isHighlighted() {
        return style.isHighlighted();
    }


    public StringVector getPrimaryList() {
        return style.getPrimaryList();
    }


    public StringVector getSecondaryList() {
        return style.getSecondaryList();
    }


    public String getPrimaryKey() {
        return style.getPrimaryKey();
    }


    public String getSecondaryKey() {
        return style.getSecondaryKey();
    }


    private static boolean isPrimaryToken(String s) {
        return s.endsWith("/P");
    }


    /**
     * Hex with an optional '#', e.g. "#00FF00" gives 65280, or that value with 0xFF000000 ORed in
     * when SorterHolder.verbose is set at call time; empty or non-hex input throws
     * NumberFormatException.
     */
    protected static int parseColor(String c) {
        int col = Integer.parseInt(c.startsWith("#") ? c.substring(1) : c, 16);
        if (SorterHolder.verbose) {
            return col | 0xFF000000;
        }
        return col;
    }


    /**
     * Splits at the first '/' only, so "a/b/c" gives "a" and "b/c"; with no slash the whole text
     * is the second part.
     */
    private static String[] splitPair(String pair) {
        final String[] result = new String[2];
        if (pair != null) {
            int c = pair.indexOf(47);
            if (c == -1) {
                result[0] = null;
                result[1] = pair;
            } else {
                result[0] = pair.substring(0, c);
                result[1] = c + 1 < pair.length() ? pair.substring(c + 1) : null;
            }
        }
        return result;
    }
}
