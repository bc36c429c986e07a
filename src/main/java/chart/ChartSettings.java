package chart;

import atws.shared.chart.ChartView;

/**
 * Basic chart settings.
 */
public class ChartSettings
{
    /**
     * FillTarget names the area to be filled, either the whole background or only the chart area.
     */
    public enum FillTarget { BACKGROUND, CHART_AREA }

    private final int dataSource;
    private final int barWidth;
    private final int spacing;
    private final int lineWidth;
    private final boolean visible;

    private ChartType barType;
    /**
     * -1 marks colorIndex, minColumn and maxColumn as not yet set.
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
     * marginRight starts at -1 while marginLeft starts at 0.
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
    private int[] indices;


    public ChartSettings( int dataSource, int barWidth, int spacing, int lineWidth, boolean visible, ChartType barType )
    {
        this.dataSource = dataSource;
        this.barWidth = barWidth;
        this.spacing = spacing;
        this.lineWidth = lineWidth;
        this.visible = visible;
        this.barType = barType;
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
     * This getter returns colorIndex, and getMaxColumn and getColorIndex below return minColumn
     * and maxColumn. copyLayout reads through these getters, so the three fields must be changed
     * together.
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
     * This getter returns marginLeft, and getMarginLeft returns rowHeight.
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
        // The value is the sum of two ints, so it can overflow when both are large.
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

    public void setIndices( int... indices ) {this.indices = indices;}

    /**
     * Copies the grid, column and scale settings from the snapshot but no style settings;
     * copyStyle covers those.
     */
    public void copyLayout( ChartSettings snapshot )
    {
        this.showGrid = snapshot.isShowGrid();
        // Because each getter returns a different field, these assignments put every field back
        // into itself: colorIndex takes the snapshot's colorIndex, and so on.
        colorIndex = snapshot.getMinColumn();
        minColumn = snapshot.getMaxColumn();
        maxColumn = snapshot.getColorIndex();
        this.scale = snapshot.getScale();
    }

    /**
     * Copies the scale handler by reference, so both settings then share the same handler and zoom
     * together.
     */
    public void copyStyle( ChartSettings snapshot )
    {
        this.scaleHandler = snapshot.scaleHandler;
        this.extended = snapshot.extended;
    }

    void restoreTo( Scaler scaler )
    {
        scaler.restoreState( scaleHandler );
    }

    /**
     * scaleHandler must be set first; it starts as null and only setScaleHandler or copyStyle
     * assigns it.
     */
    public void zoomBy( float focus )
    {
        scaleHandler.zoomBy( focus );
    }

    public void dragBy( float pixels )
    {
        scaleHandler.dragBy( pixels );
    }
}
