/*
 * Holds one chart area's settings: the geometry, fixed at construction and read back as x, y,
 * width and height, plus mutable display, layout and interaction state that painters read and
 * write. Several getters read a field other than the one their name suggests: the colour and
 * column getters rotate among three fields, getRowHeight and getMarginLeft are swapped, and
 * getBarSpacing and setSpacing use labelStep. Zoom, drag and drag-correction calls go to the scale
 * handler, which must first be set through setScaleHandler, inheritFrom or copyStyle. inheritFrom,
 * copyLayout and copyStyle move chosen parts of the state from one instance to another.
 */
package chart;

import atws.shared.chart.ChartView;

/**
 * Basic chart settings.
 */
public class ChartSettings extends ChartArea
{

    /**
     * These five are final: the accessors below read dataSource as x, barWidth as y (also
     * getLeft), spacing as width and lineWidth as height.
     */
    private final int dataSource;
    private final int barWidth;
    private final int spacing;
    private final int lineWidth;
    private final boolean visible;

    private ChartType barType;
    /**
     * The three -1 defaults apply until a setter runs; note the rotated getters further down.
     */
    private int colorIndex = -1;
    private int minColumn = -1;
    private int maxColumn = -1;
    private boolean showGrid = false;
    private boolean showAxis = true;
    private boolean showLabels = false;
    private int labelOffset = 0;
    private int labelStep = 1;
    private boolean autoScale = true;
    private int marginLeft = 0;
    /**
     * Stays at -1 until setMarginRight runs.
     */
    private int marginRight = -1;
    private int precision = 2;
    private float scale;
    private boolean highlight;
    private int rowHeight = 0;
    private boolean selected;
    private boolean hovered;
    private boolean dirty;
    private double scaleFactor;
    private float cursorX;
    private boolean extended;
    private ChartScale scaleHandler;
    private boolean animated;
    private ChartView.ChartInteractionMode listener;
    private FillTarget fillTarget;
    /**
     * Shared by reference after inheritFrom, and replaced with a new two-element array by
     * setGradient.
     */
    private int[] indices;
    private boolean inline;
    private boolean secondary;
    private boolean pending;
    private boolean rightAxis;
    private boolean overflow;
    private boolean fillEnabled;
    private boolean extraSeriesHidden;
    private int leftPadding;
    private int rightPadding;
    private int labelWidth;
    private int rowCount = 1;
    private int cursorY;
    private int scrollOffset;
    private float zoom = 1f;
    private float lastX;
    private double average = 1d;
    private int gradientStart;
    private int gradientEnd;
    private Scaler scaler;


    /**
     * inline starts with the same value as visible and can be changed later through setInline.
     */
    public ChartSettings( int dataSource, int barWidth, int spacing, int lineWidth, boolean visible, ChartType barType )
    {
        this.dataSource = dataSource;
        this.barWidth = barWidth;
        this.spacing = spacing;
        this.lineWidth = lineWidth;
        this.visible = visible;
        this.barType = barType;
        this.inline = visible;
    }

    /**
     * The constructor takes the area as x, y, width and height; these read it back under the
     * names the painters use.
     */
    public int getX() {return dataSource;}

    public int getY() {return barWidth;}

    public int getWidth() {return spacing;}

    public int getHeight() {return lineWidth;}

    /** Top of the area: the value axis runs from here down over the height passed to the layout. */
    public int getLeft() {return barWidth;}

    public int getChartWidth() {return spacing;}

    public ChartType getChartType() {return barType;}

    /** An area without width or height has nothing to draw on. */
    public boolean isEmpty() {return spacing <= 0 || lineWidth <= 0;}

    /**
     * Baseline of the vertical loading text: past the left padding and, with the axis on the left,
     * past the labels.
     */
    public float getTextX() {
        // Example: with x 10, left padding 4 and a label width of 30, a left axis gives 44 and a
        // right axis gives 14.
        return dataSource + leftPadding + (rightAxis ? 0 : labelWidth);
    }

    public int getDataSource()
    {
        return dataSource;
    }

    public int getBarWidth()
    {
        return barWidth;
    }

    public int getSpacing()
    {
        return spacing;
    }

    public int getLineWidth()
    {
        return lineWidth;
    }

    public boolean isVisible()
    {
        return visible;
    }

    public ChartType getBarType()
    {
        return barType;
    }

    public ChartScale getScaleHandler()
    {
        return scaleHandler;
    }

    /**
     * Returns the value stored by setColorIndex, while getMaxColumn returns what setMinColumn
     * stored and getColorIndex what setMaxColumn stored.
     */
    public int getMinColumn()
    {
        return colorIndex;
    }

    public int getMaxColumn()
    {
        return minColumn;
    }

    public int getColorIndex()
    {
        return maxColumn;
    }

    public float getScale()
    {
        return scale;
    }

    public boolean isShowGrid()
    {
        return showGrid;
    }

    public boolean isShowAxis()
    {
        return showAxis;
    }

    public boolean isShowLabels()
    {
        return showLabels;
    }

    public int getLabelOffset()
    {
        return labelOffset;
    }

    public int getLabelStep()
    {
        return labelStep;
    }

    public boolean isAutoScale()
    {
        return autoScale;
    }

    public int getMarginRight()
    {
        return marginRight;
    }

    public int getPrecision()
    {
        return precision;
    }

    public boolean isHighlight()
    {
        return highlight;
    }

    /**
     * Returns what setMarginLeft stored, while getMarginLeft returns what setRowHeight or
     * setVerticalPadding stored.
     */
    public int getRowHeight()
    {
        return marginLeft;
    }

    public int getMarginLeft()
    {
        return rowHeight;
    }

    public boolean isSelected()
    {
        return selected;
    }

    public boolean isHovered()
    {
        return hovered;
    }

    public boolean isDirty()
    {
        return dirty;
    }

    public double getScaleFactor()
    {
        return scaleFactor;
    }

    public float getCursorX()
    {
        return cursorX;
    }

    public boolean isExtended()
    {
        return extended;
    }

    public boolean isAnimated()
    {
        return animated;
    }

    public ChartView.ChartInteractionMode getListener()
    {
        return listener;
    }

    public FillTarget getFillTarget()
    {
        return fillTarget;
    }

    public int[] getIndices()
    {
        return indices;
    }

    /**
     * @return the data source value plus the spacing.
     */
    public int getExtent()
    {
        // The right edge of the area, x plus width: x 10 and width 200 give 210.
        return dataSource + spacing;
    }

    public void setColorIndex( int colorIndex ) {this.colorIndex = colorIndex;}

    public void setMinColumn( int minColumn ) {this.minColumn = minColumn;}

    public void setMaxColumn( int maxColumn ) {this.maxColumn = maxColumn;}

    public void setScale( float scale ) {this.scale = scale;}

    public void setShowGrid( boolean showGrid ) {this.showGrid = showGrid;}

    public void setShowLabels( boolean showLabels ) {this.showLabels = showLabels;}

    public void setLabelOffset( int labelOffset ) {this.labelOffset = labelOffset;}

    public void setLabelStep( int labelStep ) {this.labelStep = labelStep;}

    public void setMarginRight( int marginRight ) {this.marginRight = marginRight;}

    public void setPrecision( int precision ) {this.precision = precision;}

    public void setHighlight( boolean highlight ) {this.highlight = highlight;}

    public void setMarginLeft( int marginLeft ) {this.marginLeft = marginLeft;}

    public void setRowHeight( int rowHeight ) {this.rowHeight = rowHeight;}

    public void setSelected( boolean selected ) {this.selected = selected;}

    public void setHovered( boolean hovered ) {this.hovered = hovered;}

    public void setDirty( boolean dirty ) {this.dirty = dirty;}

    public void setScaleFactor( double scaleFactor ) {this.scaleFactor = scaleFactor;}

    public void setCursorX( float cursorX ) {this.cursorX = cursorX;}

    public void setExtended( boolean extended ) {this.extended = extended;}

    public void setScaleHandler( ChartScale scaleHandler ) {this.scaleHandler = scaleHandler;}

    public void setAnimated( boolean animated ) {this.animated = animated;}

    public void setListener( ChartView.ChartInteractionMode listener ) {this.listener = listener;}

    public void setFillTarget( FillTarget fillTarget ) {this.fillTarget = fillTarget;}

    /**
     * A caller that passes an array keeps that same array; it is not copied.
     */
    public void setIndices( int... indices ) {this.indices = indices;}

    public boolean isInline() {return inline;}

    public void setInline( boolean inline ) {this.inline = inline;}

    public boolean isSecondary() {return secondary;}

    public void setSecondary( boolean secondary ) {this.secondary = secondary;}

    public boolean isPending() {return pending;}

    public void setPending( boolean pending ) {this.pending = pending;}

    public boolean isRightAxis() {return rightAxis;}

    public void setRightAxis( boolean rightAxis ) {this.rightAxis = rightAxis;}

    public boolean isOverflow() {return overflow;}

    public void setOverflow( boolean overflow ) {this.overflow = overflow;}

    public boolean isFillEnabled() {return fillEnabled;}

    public void setFillEnabled( boolean fillEnabled ) {this.fillEnabled = fillEnabled;}

    public boolean isExtraSeriesHidden() {return extraSeriesHidden;}

    public void setExtraSeriesHidden( boolean extraSeriesHidden ) {this.extraSeriesHidden = extraSeriesHidden;}

    /**
     * The only setter for the showAxis field that isShowAxis reads.
     */
    public void setAxisVisible( boolean axisVisible ) {this.showAxis = axisVisible;}

    public int getLeftPadding() {return leftPadding;}

    public void setLeftPadding( int leftPadding ) {this.leftPadding = leftPadding;}

    public int getRightPadding() {return rightPadding;}

    public void setRightPadding( int rightPadding ) {this.rightPadding = rightPadding;}

    /** The value axis's inset at its top and bottom: the field that getMarginLeft gives computeLayoutRange. */
    public int getVerticalPadding() {return rowHeight;}

    public void setVerticalPadding( int verticalPadding ) {this.rowHeight = verticalPadding;}

    public int getLabelWidth() {return labelWidth;}

    public void setLabelWidth( int labelWidth ) {this.labelWidth = labelWidth;}

    public int getRowCount() {return rowCount;}

    public void setRowCount( int rowCount ) {this.rowCount = rowCount;}

    /** Pixels per bar set by the painter: the label step computeLayoutRange reads (0 lets it work the step out; LINE's 1 turns it off). getSpacing reads the area width given at construction. */
    public int getBarSpacing() {return labelStep;}

    public void setSpacing( int barSpacing ) {this.labelStep = barSpacing;}

    /**
     * Writes the same field as setListener.
     */
    public void setInteractionMode( ChartView.ChartInteractionMode mode ) {this.listener = mode;}

    public int getCursorY() {return cursorY;}

    public void setCursorY( int cursorY ) {this.cursorY = cursorY;}

    public int getScrollOffset() {return scrollOffset;}

    public void setScrollOffset( int scrollOffset ) {this.scrollOffset = scrollOffset;}

    public float getZoom() {return zoom;}

    public void setZoom( float zoom ) {this.zoom = zoom;}

    public float getLastX() {return lastX;}

    /** Right edge of the slot before the first bar, from the last layout. */
    public void setLastX( float lastX ) {this.lastX = lastX;}

    public double getAverage() {return average;}

    public void setAverage( double average ) {this.average = average;}

    public int getGradientStart() {return gradientStart;}

    public int getGradientEnd() {return gradientEnd;}

    /**
     * Replaces indices with a new array rather than writing into the old one, so an array shared
     * through inheritFrom is left alone.
     */
    public void setGradient( int gradientStart, int gradientEnd )
    {
        this.gradientStart = gradientStart;
        this.gradientEnd = gradientEnd;
        // the colours the fill gradient is drawn with, top to bottom
        this.indices = new int[] {gradientStart, gradientEnd};
    }

    public Scaler getScaler() {return scaler;}

    /** Index scaler of the last layout. */
    public void setScaler( Scaler scaler ) {this.scaler = scaler;}

    /** Moves the label scroll offset by whole pixels. */
    public void scrollBy( int pixels ) {this.scrollOffset += pixels;}

    /**
     * Records a drag the renderer applied to keep the bars against the plot edges; the view takes
     * it over after the paint.
     */
    public void scrollBy( float dragFix )
    {
        // An int argument picks the other overload, which moves scrollOffset, so the value must be
        // passed as a float to reach the scale handler. Throws when no handler is set.
        scaleHandler.addZoomPanFix( dragFix );
    }

    /** Records the initial drag the renderer applied from the saved drag rate. */
    public void adjustOffset( float dragDx )
    {
        // Like the float scrollBy, this needs a scale handler.
        scaleHandler.applyInitialDrag( dragDx );
    }

    /**
     * Takes over what a child area shares with its parent: the scale handler, the interaction
     * state and the paddings; geometry and chart type stay as constructed.
     */
    public void inheritFrom( ChartSettings parent )
    {
        // Geometry and chart type stay as constructed. The scale handler and the indices array are
        // shared with parent by reference, so changes made through either instance show in both.
        this.scaleHandler = parent.scaleHandler;
        this.listener = parent.listener;
        this.extended = parent.extended;
        this.cursorX = parent.cursorX;
        this.cursorY = parent.cursorY;
        this.scrollOffset = parent.scrollOffset;
        this.zoom = parent.zoom;
        this.secondary = parent.secondary;
        this.pending = parent.pending;
        this.rightAxis = parent.rightAxis;
        this.leftPadding = parent.leftPadding;
        this.rightPadding = parent.rightPadding;
        this.fillTarget = parent.fillTarget;
        this.indices = parent.indices;
        this.hovered = parent.hovered;
    }

    /**
     * The rotated getters cancel out here, so each of colorIndex, minColumn and maxColumn takes
     * the snapshot's field of the same name; showGrid and scale copy directly.
     */
    public void copyLayout( ChartSettings snapshot )
    {
        this.showGrid = snapshot.isShowGrid();
        colorIndex = snapshot.getMinColumn();
        minColumn = snapshot.getMaxColumn();
        maxColumn = snapshot.getColorIndex();
        this.scale = snapshot.getScale();
    }

    public void copyStyle( ChartSettings snapshot )
    {
        // The handler object is shared, so zooming or dragging through either instance acts on the
        // same handler.
        this.scaleHandler = snapshot.scaleHandler;
        this.extended = snapshot.extended;
    }

    void restoreTo( Scaler scaler )
    {
        // Package-private: the scaler takes its state back from this area's scale handler.
        scaler.restoreState( scaleHandler );
    }

    public void zoomBy( float focus )
    {
        // Passed on to the scale handler, which must be set, as must be the case for dragBy.
        scaleHandler.zoomBy( focus );
    }

    public void dragBy( float pixels )
    {
        scaleHandler.dragBy( pixels );
    }
}
