/*
 * Holds the colors and typefaces used to style the partition details table rows, and builds every
 * predefined theme once in a static initializer. Plain and white themes are always created; dark
 * themes are created only when ViewUtils reports a dark theme. rowTheme and headerTheme then point
 * at either the dark pair or the plain pair. PartitionDetailsTable copies these two into its own
 * static constants and reads only their positive and negative colors and their four typefaces.
 */
package atws.shared.activity.partitions;

import android.graphics.Typeface;

import atws.shared.util.ViewUtils;

/**
 * Color and typeface theme for table rows views.
 */
public class PartitionTheme {
    /**
     * Predefined themes.
     */
    public static PartitionTheme plainTheme;
    public static PartitionTheme whiteTheme;
    public static PartitionTheme whiteHeaderTheme;
    public static PartitionTheme plainHeaderTheme;
    public static PartitionTheme darkTheme;
    public static PartitionTheme darkHeaderTheme;
    // Themes in use for the data rows and the header row
    public static PartitionTheme rowTheme;
    public static PartitionTheme headerTheme;

    static {
        // Plain themes are built before the branch because the non-dark case assigns them to
        // rowTheme and headerTheme; the dark themes stay null unless the dark check passes.
        initPlainThemes();
        initWhiteThemes();
        // The dark check runs once, during class initialization, so a later change of app theme
        // does not reassign rowTheme or headerTheme.
        if (ViewUtils.isDarkTheme()) {
            initDarkThemes();
            rowTheme = darkTheme;
            headerTheme = darkHeaderTheme;
        } else {
            rowTheme = plainTheme;
            headerTheme = plainHeaderTheme;
        }
    }

    /**
     * Colors are packed ARGB ints with a fully opaque alpha byte. The row theme sets separate
     * positive and negative colors, and the details table chooses between them by whether a
     * formatted value starts with a minus sign.
     */
    static void initPlainThemes() {
        plainTheme = new PartitionTheme();
        plainTheme.setBackgroundColor(0xFF262626);
        plainTheme.setPositiveColor(0xFF008000);
        plainTheme.setNegativeColor(0xFFA50409);
        plainTheme.setLabelColor(0xFF262626);
        plainTheme.setValueColor(0xFF262626);
        plainTheme.setCaptionTypeface(Typeface.DEFAULT);
        plainTheme.setPnlTypeface(Typeface.DEFAULT);
        plainTheme.setPosTypeface(Typeface.DEFAULT);
        plainTheme.setMktValTypeface(Typeface.DEFAULT);

        // Header themes set no negative color, so negativeColor keeps the int default of 0. The
        // details table uses the header theme only for the balance row, where it applies typefaces
        // but never colors a value.
        plainHeaderTheme = new PartitionTheme();
        plainHeaderTheme.setBackgroundColor(0xFF262626);
        plainHeaderTheme.setPositiveColor(0xFF262626);
        plainHeaderTheme.setLabelColor(0xFF262626);
        plainHeaderTheme.setValueColor(0xFF262626);
        plainHeaderTheme.setCaptionTypeface(Typeface.DEFAULT_BOLD);
        plainHeaderTheme.setPnlTypeface(Typeface.DEFAULT_BOLD);
        plainHeaderTheme.setPosTypeface(Typeface.DEFAULT_BOLD);
        plainHeaderTheme.setMktValTypeface(Typeface.DEFAULT_BOLD);
    }

    /**
     * Unlike the plain header, the dark header uses Typeface.DEFAULT for every cell, so in dark
     * mode the balance row is drawn in regular weight rather than bold.
     */
    static void initDarkThemes() {
        darkTheme = new PartitionTheme();
        darkTheme.setBackgroundColor(0xFF454D52);
        darkTheme.setPositiveColor(0xFF1F9688);
        darkTheme.setNegativeColor(0xFFF55247);
        darkTheme.setLabelColor(0xFF454D52);
        darkTheme.setValueColor(0xFF454D52);
        darkTheme.setCaptionTypeface(Typeface.DEFAULT);
        darkTheme.setPnlTypeface(Typeface.DEFAULT);
        darkTheme.setPosTypeface(Typeface.DEFAULT);
        darkTheme.setMktValTypeface(Typeface.DEFAULT);

        darkHeaderTheme = new PartitionTheme();
        darkHeaderTheme.setBackgroundColor(0xFF262626);
        darkHeaderTheme.setPositiveColor(0xFF262626);
        darkHeaderTheme.setLabelColor(0xFF262626);
        darkHeaderTheme.setValueColor(0xFF262626);
        darkHeaderTheme.setCaptionTypeface(Typeface.DEFAULT);
        darkHeaderTheme.setPnlTypeface(Typeface.DEFAULT);
        darkHeaderTheme.setPosTypeface(Typeface.DEFAULT);
        darkHeaderTheme.setMktValTypeface(Typeface.DEFAULT);
    }

    /**
     * White themes use the same typefaces and the same row positive and negative colors as the
     * plain pair, but a different background, label and value color; this initializer never
     * assigns them to rowTheme or headerTheme.
     */
    static void initWhiteThemes() {
        whiteTheme = new PartitionTheme();
        whiteTheme.setBackgroundColor(0xFFFFFFFF);
        whiteTheme.setPositiveColor(0xFF008000);
        whiteTheme.setNegativeColor(0xFFA50409);
        whiteTheme.setLabelColor(0xFFFFFFFF);
        whiteTheme.setValueColor(0xFFFFFFFF);
        whiteTheme.setCaptionTypeface(Typeface.DEFAULT);
        whiteTheme.setPnlTypeface(Typeface.DEFAULT);
        whiteTheme.setPosTypeface(Typeface.DEFAULT);
        whiteTheme.setMktValTypeface(Typeface.DEFAULT);

        whiteHeaderTheme = new PartitionTheme();
        whiteHeaderTheme.setBackgroundColor(0xFFFFFFFF);
        whiteHeaderTheme.setPositiveColor(0xFFFFFFFF);
        whiteHeaderTheme.setLabelColor(0xFFFFFFFF);
        whiteHeaderTheme.setValueColor(0xFFFFFFFF);
        whiteHeaderTheme.setCaptionTypeface(Typeface.DEFAULT_BOLD);
        whiteHeaderTheme.setPnlTypeface(Typeface.DEFAULT_BOLD);
        whiteHeaderTheme.setPosTypeface(Typeface.DEFAULT_BOLD);
        whiteHeaderTheme.setMktValTypeface(Typeface.DEFAULT_BOLD);
    }

    private int backgroundColor;
    private int positiveColor;
    private int labelColor;
    private int negativeColor;
    private int valueColor;
    private Typeface captionTypeface;
    private Typeface pnlTypeface;
    private Typeface posTypeface;
    private Typeface mktValTypeface;

    /**
     * Returns 0 for the header themes, because none of them sets a negative color.
     */
    public int getNegativeColor() {
        return negativeColor;
    }

    public int getPositiveColor() {
        return positiveColor;
    }

    /**
     * The four typeface getters return either Typeface.DEFAULT or DEFAULT_BOLD, depending on the
     * theme; DetailRow.applyTheme passes each one to the matching cell's setTypeface.
     */
    public Typeface getCaptionTypeface() {
        return captionTypeface;
    }

    public Typeface getPnlTypeface() {
        return pnlTypeface;
    }

    public Typeface getPosTypeface() {
        return posTypeface;
    }

    public Typeface getMktValTypeface() {
        return mktValTypeface;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setPositiveColor(int positiveColor) {
        this.positiveColor = positiveColor;
    }

    public void setNegativeColor(int negativeColor) {
        this.negativeColor = negativeColor;
    }

    public void setLabelColor(int labelColor) {
        this.labelColor = labelColor;
    }

    public void setValueColor(int valueColor) {
        this.valueColor = valueColor;
    }

    public void setCaptionTypeface(Typeface captionTypeface) {
        this.captionTypeface = captionTypeface;
    }

    public void setPnlTypeface(Typeface pnlTypeface) {
        this.pnlTypeface = pnlTypeface;
    }

    public void setPosTypeface(Typeface posTypeface) {
        this.posTypeface = posTypeface;
    }

    public void setMktValTypeface(Typeface mktValTypeface) {
        this.mktValTypeface = mktValTypeface;
    }
}
