/*
 * Packs and adjusts integer colors as 0xRRGGBB, adding an opaque 0xFF top byte only when
 * SorterHolder.verbose was true at class load. The static helpers build, parse, invert and lighten
 * packed values. An instance unpacks one color into channel fields so that brighten can shift
 * them. rgb, parse, the constructor and brighten follow the flag; argb and withAlpha use the alpha
 * they are given, and invert always returns an opaque color.
 */
package app.color;

import app.SorterHolder;

public class Color2 {
    /**
     * Read once during class initialization, so a later change to SorterHolder.verbose has no
     * effect here; it is declared before the constants because their initializers read it in
     * textual order.
     */
    private static final boolean ALPHA_ENABLED = SorterHolder.verbose;
    /**
     * Stays null until initialize() runs.
     */
    protected static Color2 instance;
    /**
     * Always 0, whatever the flag, because the alpha is given as 0.
     */
    public static final int TRANSPARENT = argb(0, 0, 0, 0);
    public static final int WHITE = rgb(255, 255, 255);
    public static final int RED = rgb(255, 0, 0);
    public static final int GREEN = rgb(0, 255, 0);
    public static final int BLUE = rgb(0, 0, 255);
    /**
     * With the flag off this is 0, the same value as TRANSPARENT.
     */
    public static final int BLACK = ALPHA_ENABLED ? withAlpha(255, 0) : 0;
    public static final int DARK_RED = rgb(153, 0, 26);
    public static final int GRAY = ALPHA_ENABLED ? withAlpha(255, 8421504) : 8421504;
    public static final int LIGHT_GRAY = rgb(232, 232, 232);
    public static final int MEDIUM_GRAY = ALPHA_ENABLED ? withAlpha(255, 11776947) : 11776947;
    public static final int YELLOW = ALPHA_ENABLED ? withAlpha(255, 16776960) : 16776960;
    public static final int DARK_BLUE = ALPHA_ENABLED ? withAlpha(255, 139) : 139;
    public static final int DARK_GRAY = ALPHA_ENABLED ? withAlpha(255, 4210752) : 4210752;
    public static final int ORANGE = rgb(255, 113, 0);
    /**
     * For this constant and the three below it, both branches give the same value, e.g. -16777216
     * + 6727406 = -10049810, so they are opaque whether the flag is on or off.
     */
    public static final int GREEN_TEXT = ALPHA_ENABLED ? withAlpha(255, 6727406) : -10049810;
    public static final int LIGHT_RED = ALPHA_ENABLED ? withAlpha(255, 14806525) : -1970691;
    public static final int OPAQUE_BLACK = ALPHA_ENABLED ? withAlpha(255, 0) : -16777216;
    public static final int SLATE = ALPHA_ENABLED ? withAlpha(255, 3223857) : -13553359;
    /** Frame of a highlighted (selected) chart element. */
    public static final int HIGHLIGHT = rgb(0, 120, 215);
    /** Secondary text such as axis tick labels. */
    public static final int TEXT_GRAY = rgb(96, 96, 96);
    private int red = 0;
    private int green = 0;
    private int blue = 0;
    /**
     * Stays 255 when the flag is off, because the constructor then leaves it alone.
     */
    private int alpha = 255;


    public Color2() {
    }


    /**
     * Splits a packed color into channels, e.g. 0x123456 gives red 18, green 52, blue 86; the top
     * byte is read only when the flag is set.
     */
    public Color2(int color) {
        if (ALPHA_ENABLED) {
            alpha = color >> 24 & 255;
        }
        red = color >> 16 & 255;
        green = color >> 8 & 255;
        blue = color & 255;
    }


    public static void initialize() {
        instance = new Color2();
    }


    /**
     * Accepts hex with or without a leading '#', e.g. "FF0000" gives 16711680, or 0xFFFF0000 with
     * the flag on; any alpha digits are overwritten, and non-hex or empty input throws
     * NumberFormatException.
     */
    public static int parse(String code) {
        int value = Integer.parseInt(code.startsWith("#") ? code.substring(1) : code, 16);
        value = ALPHA_ENABLED ? withAlpha(255, value) : value;
        return value;
    }


    public static int rgb(int r, int g, int b) {
        return packRgb(r, g, b, ALPHA_ENABLED);
    }


    /**
     * Channels are not masked, so each must be within 0–255 or it spills into the neighbouring
     * byte; shift binds tighter than '|', so the alpha term is 0xFF000000.
     */
    private static int packRgb(int r, int g, int b, boolean addAlpha) {
        int color = r << 16;
        color |= g << 8;
        color |= b;
        return addAlpha ? color | 255 << 24 : color;
    }


    public static int argb(int a, int r, int g, int b) {
        return a << 24 | packRgb(r, g, b, false);
    }


    /**
     * '&' binds tighter than '|': the low 24 bits are kept and the top byte is replaced, e.g.
     * withAlpha(255, 0x808080) = 0xFF808080.
     */
    public static int withAlpha(int alpha, int color) {
        return 16777215 & color | alpha << 24;
    }


    /**
     * The low 24 bits become those of ~color and the OR forces opacity, so 0x123456 and 0xFF123456
     * both give 0xFFEDCBA9.
     */
    public static int invert(int color) {
        return 16777215 - color | 255 << 24;
    }


    public static int lighten(int color, double amount) {
        return new Color2(color).brighten(amount);
    }


    /**
     * Mutates this instance, so repeated calls compound; delta is the largest channel times
     * amount, e.g. (100, 50, 0) with 0.5 gives delta 50 and (150, 100, 50), while black with 0.2
     * uses 255 and gives (51, 51, 51).
     */
    public int brighten(double amount) {
        double max = Math.max(blue, Math.max(red, green));
        // a black color is brightened relative to full intensity
        double adj = max == 0.0 ? 255 : max;
        int delta = (int) (adj * amount);
        red = Math.min(red + delta, 255);
        green = Math.min(green + delta, 255);
        blue = Math.min(blue + delta, 255);
        return ALPHA_ENABLED ? argb(alpha, red, green, blue) : rgb(red, green, blue);
    }
}
