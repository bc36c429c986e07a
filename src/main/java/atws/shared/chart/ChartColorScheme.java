/*
 * Holds every colour and display flag a chart draws with, as ARGB ints built by Color2 plus a few
 * booleans. The field initializers set a base palette. Each ready-made scheme is an anonymous
 * subclass whose initialize() changes part of that palette through the setters; the private
 * constructor calls initialize(), so only this class can define new schemes. The two static
 * schemes are built once during class loading and shared. fromContext and fromCrosshair build a
 * new instance on each call, reading theme colours at that moment, so a theme change needs a new
 * instance. Any field a scheme does not set keeps its base value; fields with no initializer stay
 * 0.
 */
package atws.shared.chart;

import android.content.Context;

import app.color.Color2;
import atws.shared.AppResources;
import atws.shared.lang.ResourceLookup;
import atws.shared.util.ViewUtils;

/**
 * Mutable set of chart colours and flags. The field initializers are the base palette, and each
 * factory subclass overwrites part of it in initialize().
 */
public class ChartColorScheme {
    /**
     * These constants are computed by method calls during static initialization, in textual order,
     * so they must stay above defaultStyle and darkStyle: the instance initializers (ruleColor,
     * fillBottomColor, fillTopColor) and darkStyle's initialize() read them, and an instance built
     * earlier would see 0.
     */
    private static final int axisGray = Color2.rgb(212, 212, 212);
    /**
     * gridGray has the same RGB as axisGray but is a separate constant; darkStyle uses gridGray
     * for its rule colour and tickGray for its light border.
     */
    private static final int gridGray = Color2.rgb(212, 212, 212);
    private static final int tickGray = Color2.rgb(178, 178, 178);

    public static final int darkRed = Color2.rgb(102, 37, 37);
    public static final int lightRed = Color2.rgb(255, 180, 180);
    /**
     * Both have the same blue RGB but different alpha: 179/255 is about 70% opaque and 224/255
     * about 88%. darkStyle uses them for the bottom and the top of the fill.
     */
    public static final int paleBlue = Color2.argb(179, 219, 233, 254);
    public static final int paleBlueAlpha = Color2.argb(224, 219, 233, 254);

    public static final int darkGray = Color2.rgb(77, 77, 77);

    /**
     * The base palette below is what defaultStyle shows. fromCrosshair also keeps it for every
     * colour it leaves alone, for example this black background and the white frame.
     */
    private int background = Color2.BLACK;
    private int frameColor = Color2.WHITE;
    private int tickColor = Color2.YELLOW;
    /**
     * Alpha 120 of 255 makes the grid lines semi-transparent over the chart.
     */
    private int gridLineColor = Color2.withAlpha(120, Color2.DARK_BLUE);
    /**
     * Rule and light border both start as axisGray. fromAttr replaces both with the theme's rules
     * gray, and darkStyle gives them two different grays.
     */
    private int ruleColor = axisGray;
    private int borderLightColor = axisGray;
    private int tickLabelColor = Color2.GRAY;
    private int volumeColor = Color2.DARK_GRAY;
    private int fillColor = Color2.WHITE;
    private int fillBottomColor = darkRed;
    private int fillTopColor = lightRed;
    private int labelColor = Color2.YELLOW;
    private int crossLine = Color2.rgb(193, 199, 82);
    private int labelText = Color2.BLACK;
    private int secondaryText = Color2.BLACK;
    private int dataBubble = Color2.YELLOW;
    private int markerText = Color2.BLACK;

    /**
     * Base up and down tick colours are a dark green and a dark red. fromAttr and fromCrosshair
     * each read their own theme values, and darkStyle keeps these.
     */
    private int tickUp = Color2.rgb(0, 150, 0);
    private int tickDown = Color2.rgb(135, 0, 0);

    private int labelSecondary = Color2.rgb(115, 115, 115);
    private int labelSecondaryAlt = Color2.GRAY;

    private int primaryText = Color2.DARK_GRAY;

    private int selectionColor = Color2.BLACK;

    /**
     * Starts off. Of the schemes built here, only fromCrosshair turns it on.
     */
    private boolean showGrid = false;

    public int getBackground() {
        return background;
    }

    public int getFrameColor() {
        return frameColor;
    }

    public int getTickColor() {
        return tickColor;
    }

    public int getGridLineColor() {
        return gridLineColor;
    }

    public int getRuleColor() {
        return ruleColor;
    }

    public int getBorderLightColor() {
        return borderLightColor;
    }

    public int getTickLabelColor() {
        return tickLabelColor;
    }

    public int getVolumeColor() {
        return volumeColor;
    }

    public int getFillColor() {
        return fillColor;
    }

    public int getFillBottomColor() {
        return fillBottomColor;
    }

    public int getCrossLine() {
        return crossLine;
    }

    public int getSecondaryText() {
        return secondaryText;
    }

    public int getDataBubble() {
        return dataBubble;
    }

    /**
     * Filled styles render into ARGB_8888 bitmaps in the bitmap thread, and unfilled ones into
     * RGB_565.
     */
    private boolean filled = false;

    public boolean isFilled() {
        return filled;
    }

    private boolean showAxis = true;

    public boolean isShowAxis() {
        return showAxis;
    }

    public int getTickUp() {
        return tickUp;
    }

    public int getTickDown() {
        return tickDown;
    }

    public int getLabelSecondary() {
        return labelSecondary;
    }

    public int getLabelSecondaryAlt() {
        return labelSecondaryAlt;
    }

    public int getSelectionColor() {
        return selectionColor;
    }

    public boolean isShowGrid() {
        return showGrid;
    }

    /**
     * No initializer, so it stays 0 unless fromCrosshair, the only scheme that sets it, supplies a
     * colour.
     */
    private int cursorCircle;

    public int getCursorCircle() {
        return cursorCircle;
    }

    /**
     * Like the gradient, buy, sell, alert and trader fields below, this has no initializer and is
     * set only by fromAttr. In defaultStyle, darkStyle and crosshair schemes it reads 0.
     */
    private int volumeBar;

    public int getVolumeBar() {
        return volumeBar;
    }

    private int gradientStart;

    public int getGradientStart() {
        return gradientStart;
    }

    private int gradientEnd;

    public int getGradientEnd() {
        return gradientEnd;
    }

    public int getPrimaryText() {
        return primaryText;
    }

    private int buyBackground;

    public int getBuyBackground() {
        return buyBackground;
    }

    private int sellBackground;

    public int getSellBackground() {
        return sellBackground;
    }

    private int alertBackground;

    public int getAlertBackground() {
        return alertBackground;
    }

    private int traderLineBackground;

    public int getTraderLineBackground() {
        return traderLineBackground;
    }

    private int traderLineText;

    public int getTraderLineText() {
        return traderLineText;
    }

    private int traderFadeOut;

    public int getTraderFadeOut() {
        return traderFadeOut;
    }

    private int traderOrdersGroup;

    public int getTraderOrdersGroup() {
        return traderOrdersGroup;
    }

    /**
     * The setters only store the value and trigger nothing, so a chart sees a change the next time
     * it reads the getter. defaultStyle and darkStyle are shared static instances, so a setter
     * called on them changes them for every chart that uses them.
     */
    public void setBackground(int background) {
        this.background = background;
    }

    public void setFrameColor(int frameColor) {
        this.frameColor = frameColor;
    }

    public void setTickColor(int tickColor) {
        this.tickColor = tickColor;
    }

    public void setGridLineColor(int gridLineColor) {
        this.gridLineColor = gridLineColor;
    }

    public void setRuleColor(int ruleColor) {
        this.ruleColor = ruleColor;
    }

    public void setBorderLightColor(int borderLightColor) {
        this.borderLightColor = borderLightColor;
    }

    public void setTickLabelColor(int tickLabelColor) {
        this.tickLabelColor = tickLabelColor;
    }

    public void setVolumeColor(int volumeColor) {
        this.volumeColor = volumeColor;
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }

    public void setFillBottomColor(int fillBottomColor) {
        this.fillBottomColor = fillBottomColor;
    }

    public void setFillTopColor(int fillTopColor) {
        this.fillTopColor = fillTopColor;
    }

    public void setLabelColor(int labelColor) {
        this.labelColor = labelColor;
    }

    public void setCrossLine(int crossLine) {
        this.crossLine = crossLine;
    }

    public void setLabelText(int labelText) {
        this.labelText = labelText;
    }

    public void setSecondaryText(int secondaryText) {
        this.secondaryText = secondaryText;
    }

    public void setDataBubble(int dataBubble) {
        this.dataBubble = dataBubble;
    }

    public void setMarkerText(int markerText) {
        this.markerText = markerText;
    }

    public void setFilled(boolean filled) {
        this.filled = filled;
    }

    public void setShowAxis(boolean showAxis) {
        this.showAxis = showAxis;
    }

    public void setTickUp(int tickUp) {
        this.tickUp = tickUp;
    }

    public void setTickDown(int tickDown) {
        this.tickDown = tickDown;
    }

    public void setLabelSecondary(int labelSecondary) {
        this.labelSecondary = labelSecondary;
    }

    public void setLabelSecondaryAlt(int labelSecondaryAlt) {
        this.labelSecondaryAlt = labelSecondaryAlt;
    }

    public void setSelectionColor(int selectionColor) {
        this.selectionColor = selectionColor;
    }

    public void setShowGrid(boolean showGrid) {
        this.showGrid = showGrid;
    }

    public void setCursorCircle(int cursorCircle) {
        this.cursorCircle = cursorCircle;
    }

    public void setVolumeBar(int volumeBar) {
        this.volumeBar = volumeBar;
    }

    public void setGradientStart(int gradientStart) {
        this.gradientStart = gradientStart;
    }

    public void setGradientEnd(int gradientEnd) {
        this.gradientEnd = gradientEnd;
    }

    public void setPrimaryText(int primaryText) {
        this.primaryText = primaryText;
    }

    public void setBuyBackground(int buyBackground) {
        this.buyBackground = buyBackground;
    }

    public void setSellBackground(int sellBackground) {
        this.sellBackground = sellBackground;
    }

    public void setAlertBackground(int alertBackground) {
        this.alertBackground = alertBackground;
    }

    public void setTraderLineBackground(int traderLineBackground) {
        this.traderLineBackground = traderLineBackground;
    }

    public void setTraderLineText(int traderLineText) {
        this.traderLineText = traderLineText;
    }

    public void setTraderFadeOut(int traderFadeOut) {
        this.traderFadeOut = traderFadeOut;
    }

    public void setTraderOrdersGroup(int traderOrdersGroup) {
        this.traderOrdersGroup = traderOrdersGroup;
    }

    /**
     * Hook run from the private constructor. It runs before any field initializer of a subclass,
     * so overrides should only call setters and use captured values.
     */
    protected void initialize() {
    }

    /**
     * Uses the unchanged base palette.
     */
    public static final ChartColorScheme defaultStyle = new ChartColorScheme();

    /**
     * The background comes from the theme's window background, so the chart blends with the screen
     * it is placed on.
     */
    public static ChartColorScheme fromContext(Context context) {
        // Each call builds a new scheme from the theme of the given context. Two contexts with
        // different themes therefore give two different palettes.
        return fromAttr(context, android.R.attr.windowBackground);
    }

    /**
     * backgroundAttr is the only theme attribute chosen by the caller; every other colour comes
     * from fixed attribute ids. fromContext is its only caller here.
     */
    private static ChartColorScheme fromAttr(final Context context, final int backgroundAttr) {
        return new ChartColorScheme() {
            @Override
            protected void initialize() {
                // The four colours used more than once are looked up a single time and kept in
                // locals for the setters below.
                int background = ViewUtils.getAttrColor(context, backgroundAttr);
                int primaryText = ViewUtils.getAttrColor(context, AppResources.ColorIds.primary_text);
                int secondaryText = ViewUtils.getAttrColor(context, AppResources.ColorIds.secondary_text);
                int rulesGray = ViewUtils.getAttrColor(context, AppResources.ColorIds.rules_gray);

                setBackground(background);
                setFrameColor(secondaryText);
                // The unselected label colour comes from secondary text. Selection uses the
                // background colour, so the selected tab appears with inverted colours.
                setLabelSecondaryAlt(secondaryText);

                // Tick colour comes from the theme's chart annotation colour, not from the base
                // yellow.
                setTickColor(ViewUtils.getAttrColor(context, AppResources.ColorIds.chart_annotation));
                setGridLineColor(secondaryText);
                setRuleColor(rulesGray);
                setBorderLightColor(rulesGray);
                setTickLabelColor(rulesGray);

                // The volume colour reads the same attribute as the fill bottom below, so both
                // match in any theme.
                setVolumeColor(ViewUtils.getAttrColor(context, AppResources.ColorIds.chart_fill_bottom));

                setPrimaryText(primaryText);

                // The volume bar has its own attribute, apart from the volume colour set above.
                setVolumeBar(ViewUtils.getAttrColor(context, AppResources.ColorIds.chart_volume_bar));
                // In this scheme the fill colour is the graph line colour, from the theme's chart
                // graph line attribute.
                setFillColor(ViewUtils.getAttrColor(context, AppResources.ColorIds.chart_graph_line));
                setFillBottomColor(ViewUtils.getAttrColor(context, AppResources.ColorIds.chart_fill_bottom));
                setFillTopColor(ViewUtils.getAttrColor(context, AppResources.ColorIds.chart_fill_top));

                setTickUp(ViewUtils.getAttrColor(context, AppResources.ColorIds.chart_tick_up));
                setTickDown(ViewUtils.getAttrColor(context, AppResources.ColorIds.chart_tick_down));
                setLabelSecondary(secondaryText);


                // Labels, like the data bubble below, are filled with primary text colour, and the
                // text on them uses the background colour.
                setLabelColor(primaryText);
                // Text drawn on label, bubble and marker backgrounds uses the window background
                // colour, to contrast with their primary-text-coloured fills.
                setLabelText(background);
                setSecondaryText(background);
                setDataBubble(primaryText);
                setMarkerText(background);
                // Turns off the axis that the base palette shows (showAxis starts true).
                setFilled(true);
                setShowAxis(false);

                // Gradient ends are read only here. With no theme they would stay 0.
                setGradientStart(ViewUtils.getAttrColor(context, AppResources.ColorIds.chart_gradient_start));
                setGradientEnd(ViewUtils.getAttrColor(context, AppResources.ColorIds.chart_gradient_end));

                // Same colour as the background, which matches the unselected label colour above
                // to give the inverted look.
                setSelectionColor(background);
                // Repeats the base value so that this scheme states every flag it relies on.
                setShowGrid(false);

                // These three come from fixed colour resources, not theme attributes, so they do
                // not change with the theme.
                setBuyBackground(ResourceLookup.getColor(AppResources.ColorRes.buy_blue_background_light));
                setSellBackground(ResourceLookup.getColor(AppResources.ColorRes.negative_red_background_light));
                setAlertBackground(ResourceLookup.getColor(AppResources.ColorRes.alert_background));

                // The four trader colours all come from theme attributes, unlike the buy, sell and
                // alert backgrounds above.
                setTraderLineText(ViewUtils.getAttrColor(context, AppResources.ColorIds.chart_trader_new_line_fg));
                setTraderLineBackground(ViewUtils.getAttrColor(context, AppResources.ColorIds.chart_trader_new_line_bg));
                setTraderFadeOut(ViewUtils.getAttrColor(context, AppResources.ColorIds.chart_trader_fade_out));
                setTraderOrdersGroup(ViewUtils.getAttrColor(context, AppResources.ColorIds.chart_trader_orders_group_bg));
            }
        };
    }

    /**
     * Style for the crosshair overlay. It sets only crosshair-related colours and keeps the base
     * defaults for everything else.
     */
    public static ChartColorScheme fromCrosshair(final Context context) {
        // Unlike fromAttr, this leaves background, frame, grid line, rule and the axis flag at
        // their base values, so showAxis stays true.
        return new ChartColorScheme() {
            @Override
            protected void initialize() {
                // A grid is shown here, which in ChartLabels limits the highlight box to the
                // selected label.
                setShowGrid(true);
                setFilled(true);

                // Read once and reused for primary, secondary, label and secondary-label text.
                int primaryText = ViewUtils.getAttrColor(context, AppResources.ColorIds.primary_text);

                // Colour of the crosshair lines. Other schemes keep the base yellow-green.
                setCrossLine(ViewUtils.getAttrColor(context, AppResources.ColorIds.chart_xcross_line));
                setDataBubble(ViewUtils.getAttrColor(context, AppResources.ColorIds.chart_data_bubble));
                setSecondaryText(primaryText);
                setLabelText(primaryText);

                setVolumeColor(ViewUtils.getAttrColor(context, AppResources.ColorIds.chart_fill_bottom));

                setPrimaryText(primaryText);

                // The fill colour comes from the crosshair graph line attribute, a different
                // attribute from the one fromAttr uses.
                setFillColor(ViewUtils.getAttrColor(context, AppResources.ColorIds.chart_xcross_graph_line));

                // Highlight variants of the up and down tick colours are used, not the plain ones.
                setTickUp(ViewUtils.getAttrColor(context, AppResources.ColorIds.chart_tick_up_highlight));
                setTickDown(ViewUtils.getAttrColor(context, AppResources.ColorIds.chart_tick_down_highlight));
                setLabelSecondary(primaryText);

                // The only scheme that sets a cursor circle colour.
                setCursorCircle(ViewUtils.getAttrColor(context, AppResources.ColorIds.chart_cursor_circle_big));
            }
        };
    }

    // Some subclasses override initialize.
    private ChartColorScheme() {
        // When this call runs, every field initializer of this class has already run. A setter
        // here therefore replaces the base value rather than being overwritten by it.
        initialize();
    }

    /**
     * Fixed palette that does not depend on any theme.
     */
    public static final ChartColorScheme darkStyle = new ChartColorScheme() {
        // Built during class loading, right after defaultStyle. It leaves the cursor, volume bar,
        // gradient, buy, sell, alert and trader colours at 0.
        @Override
        protected void initialize() {
            // White background with black labels and data bubble, whose text and markers are
            // white.
            setBackground(Color2.WHITE);
            setFrameColor(Color2.GRAY);
            setTickColor(Color2.DARK_BLUE);
            setGridLineColor(Color2.GRAY);
            // Rules use gridGray and the light border uses tickGray, both fixed values from the
            // constants above.
            setRuleColor(gridGray);
            setBorderLightColor(tickGray);
            setTickLabelColor(Color2.TEXT_GRAY);
            setVolumeColor(Color2.BLACK);
            setFillColor(darkGray);
            // The fill uses the same pale blue at two alpha values: 179 at the bottom and 224 at
            // the top.
            setFillBottomColor(paleBlue);
            setFillTopColor(paleBlueAlpha);

            setLabelColor(Color2.BLACK);
            setLabelText(Color2.WHITE);
            setSecondaryText(Color2.WHITE);
            setDataBubble(Color2.BLACK);
            setMarkerText(Color2.WHITE);
            setFilled(true);
            setShowAxis(false);
            setSelectionColor(Color2.WHITE);

            setShowGrid(false);
        }
    };
}
