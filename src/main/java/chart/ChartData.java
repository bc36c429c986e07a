/*
 * Collects a chart's bars (ticks), annotations and optional study lines, and keeps running price,
 * volume and time bounds as data arrives. initialize must run first: it allocates the lists and
 * sets the bounds to sentinels (max at Long.MIN_VALUE, min at Long.MAX_VALUE) that the first bar
 * replaces through updateRange. Live data comes through mergeTicks, which merges into the last bar
 * or appends one, evicting the oldest at the maxTicks limit. pan prepends older history that cutAt
 * trims from another instance. The price, volume and study-line views read the shared fields live
 * to serve them as ChartSeries, and SeriesInfo turns the studies into per-bar overlay labels.
 */
package chart;

import app.CollectionUtils;
import app.LogUtils;
import app.ThrottledLogger;
import pricing.PriceRule;
import timeseries.PanDirection;
import timeseries.StudyData;
import timeseries.StudyLineData;

import java.util.ArrayList;
import java.util.List;

public class ChartData implements ChartRange
{
    /**
     * The prefix carries this instance's hash code, so messages from several charts can be told
     * apart.
     */
    private final ThrottledLogger log = new ThrottledLogger("35=w ChartData " + hashCode() + " : ");

    /**
     * Index 0 is the earliest bar: mergeTicks appends at the end, pan inserts older bars at the
     * front and removeFirstTick drops index 0; cutAt's time scans rely on this order.
     */
    List<Tick> ticks;
    private List<AnnotationData> annotations;
    /**
     * Long.MIN_VALUE here, and Long.MAX_VALUE in minPrice, mean no bar has set the bound yet;
     * fixRange replaces these sentinels after a rebuild.
     */
    long maxPrice;
    /**
     * The value whose formatted label the price view's setRange found to be longest; getInterval
     * hands it out.
     */
    long widestPrice;
    long minPrice;
    /**
     * Largest raw bar volume; the volume view multiplies it by lotSize.
     */
    long maxVolume;
    long factor;
    long lotSize;
    private FixDate startTime;
    private FixDate initialStartTime;
    /**
     * Largest distance in milliseconds from startTime to any bar time after it, with initialPeriod
     * measured the same way from initialStartTime. For example, a startTime of 1,000 ms and a bar
     * at 61,000 ms give 60,000. Both grow through updateRange and pan, and only initialize resets
     * them.
     */
    private long period;
    private long initialPeriod;
    private long barLength;
    private double chartWidthScaleFactor;
    ChartLabel chartLabel;
    PriceRule priceRule;
    private List<StudyData> studies;

    /**
     * Cleared by disablePan, onPanError or a failed pan, and nothing on this instance sets it back
     * to true.
     */
    private boolean panEnabled = true;
    /**
     * 0 means no limit: mergeTicks then never evicts, but canPanBack is also false, since the tick
     * count is never below 0.
     */
    private int maxTicks;
    private int chartStartIndex;
    /**
     * Created only when studies is non-null, so null here means the chart has no studies.
     */
    SeriesInfo studiesData;

    /** Global switch that gates {@link #canPanBack()}. */
    public static boolean enabled = true;

    public ChartData()
    {
    }

    public void setMaxTicks( int maxTicks )
    {
        this.maxTicks = maxTicks;
    }

    /** The tick limit, or the tick count while no limit is set. */
    public int getMaxTicks()
    {
        return maxTicks > 0 ? maxTicks : getTickCount();
    }

    public PriceRule getPriceRule()
    {
        return priceRule;
    }

    protected void disablePan()
    {
        panEnabled = false;
    }

    /**
     * One overlay label. The constructor upper-cases the name and text, so a null label or text
     * throws a NullPointerException.
     */
    public static class Annotation
    {
        private final String m_name;
        private final String m_text;
        private final int m_backgroundColor;

        public Annotation( String label, String text, int backgroundColor ) {
            m_name = label.toUpperCase();
            m_text = text.toUpperCase();
            m_backgroundColor = backgroundColor;
        }

        public String getName()
        {
            return m_name;
        }

        public String getText()
        {
            return m_text;
        }

        public int getColor()
        {
            return m_backgroundColor;
        }
      
        /**
         * @param colorStr - RGB color in hex, optionally prefixed with "#"
         *
         * @return the color as opaque AARRGGBB, or white if it can't be parsed.
         */
        public static int parseColor( String colorStr )
        {
            int color = -1; // opaque white
            if( colorStr != null ) {
                try {
                    colorStr = colorStr.startsWith("#") ? colorStr.substring(1) : colorStr;
                    // The OR sets the top byte, so any alpha in the input is dropped: "#FF0000"
                    // gives 0xFFFF0000. An eight-digit string above 7FFFFFFF overflows parseInt,
                    // throws, and leaves the colour white.
                    color = Integer.parseInt(colorStr, 16) | 0xFF000000; // force full alpha
                } catch( NumberFormatException e ) { // unparsable color, leave white background.
                }
            }
            return color;
        }
    }
    
    /**
     * Widens the range to take in the bar and never narrows it. The top uses high, or close when
     * high is skipped or not above the max; the bottom tries low, then close, then high. Values
     * that LogUtils.isZeroOrMaxLong flags are skipped, so a bar without a low still reaches the
     * min through its close. Example: a range of 90 to 100 and a bar with high 105, low 95 and
     * close 100 raise the max to 105 and leave the min at 90.
     */
    public static void adjustRange( Tick tick, ChartRange range )
    {
        long max = range.getMaxPrice();
        long close = tick.getClose();

        long high = tick.getHigh();
        if( !LogUtils.isZeroOrMaxLong( high ) && max < high )
        {
            range.setMaxPrice( high );
        }
        else if( !LogUtils.isZeroOrMaxLong( close ) && max < close )
        {
            range.setMaxPrice( close );
        }

        long min = range.getMinPrice();
        long low = tick.getLow();
        if( !LogUtils.isZeroOrMaxLong( low ) && min > low )
        {
            range.setMinPrice( low );
        }
        else if( !LogUtils.isZeroOrMaxLong( close ) && min > close )
        {
            range.setMinPrice( close );
        }
        else if( !LogUtils.isZeroOrMaxLong( high ) && min > high )
        {
            range.setMinPrice( high );
        }
    }

    /**
     * Widens the range by one bar, the same way adjustRange does.
     */
    public static void includeBar( Tick tick, ChartRange range )
    {
        adjustRange( tick, range );
    }

    @Override
    public void setMaxPrice( long maxPrice )
    {
        this.maxPrice = maxPrice;
    }

    @Override
    public void setMinPrice( long minPrice )
    {
        this.minPrice = minPrice;
    }

    /**
     * Common view over this chart data; subclasses supply the value range and per-bar values.
     */
    private abstract class BaseDataView implements ChartSeries
    {
        /**
         * The getters hand out this chart's fields under the interface's names: getMaxTime gives
         * factor, getFirstDate and getLastDate the start and initial start dates, getMinValue and
         * getMaxValue the two periods, getInterval widestPrice, getTotal barLength and getAverage
         * the width scale factor.
         */
        @Override
        public long getMaxTime()
        {
            return factor;
        }

        @Override
        public Tick getCandle( int index )
        {
            // Reads the live list, so the view follows every later add, eviction or prepend
            // without being rebuilt.
            return ticks.get( index );
        }

        @Override
        public int getSize()
        {
            return ticks.size();
        }

        @Override
        public AnnotationData getPoint( int index )
        {
            return annotations.get( index );
        }

        @Override
        public int getPointCount()
        {
            return annotations.size();
        }

        @Override
        public FixDate getFirstDate()
        {
            return startTime;
        }

        @Override
        public FixDate getLastDate()
        {
            return initialStartTime;
        }

        @Override
        public long getMinValue()
        {
            return period;
        }

        @Override
        public long getMaxValue()
        {
            return initialPeriod;
        }

        /**
         * Gives the bar's time, not its volume; volumeView reads volumes through getTimestamp.
         */
        @Override
        public long getVolumeAt( int index )
        {
            return ticks.get( index ).getTime();
        }

        @Override
        public long getTotal()
        {
            return barLength;
        }

        @Override
        public PriceRule getIndicatorSet()
        {
            return priceRule;
        }

        @Override
        public ChartLabel getViewRange()
        {
            return null;
        }

        @Override
        public long getInterval()
        {
            return widestPrice;
        }

        /**
         * Does nothing in the base; only the price view works out a widest label.
         */
        @Override
        public void setRange( long start, long step )
        {
        }

        /**
         * No chart type in the base; the volume and study-line views supply one.
         */
        @Override
        public ChartType getChartType()
        {
            return null;
        }

        @Override
        public double getAverage()
        {
            return chartWidthScaleFactor;
        }

        @Override
        public List<Annotation> getOverlays( int index, PriceRule priceRule )
        {
            return null;
        }
    }

    /**
     * Price pane: the axis top and bottom come from the price bounds, each bar's value from its
     * close and the overlays from the studies.
     */
    private final ChartSeries prtPriceView = new BaseDataView()
    {

        @Override
        public long getStartTime()
        {
            // Example: max = min = 200 gives a top of 220, and getEndTime gives a bottom of 180;
            // both at 0 give 1 and 0, so the axis never has zero height.
            return maxPrice == minPrice ? (maxPrice == 0 ? 1 : (long)(maxPrice * 1.1) ) : maxPrice; // pad a flat range so it has some height
        }

        @Override
        public long getEndTime()
        {
            return maxPrice == minPrice ? (long)(maxPrice * 0.9) : minPrice;
        }

        @Override
        public long getTimestamp( int index )
        {
            // y-axis value of the price bar at the given index
            return ticks.get( index ).getClose();
        }

        @Override
        public ChartLabel getViewRange() {
            return chartLabel; // title of view.
        }

        // Steps from start up to the axis top (getStartTime) and keeps the value with the longest
        // formatted label, so the axis can size its labels. step must be positive for the loop to
        // end. Ties keep the earlier value, since only a strictly longer label replaces it; with
        // labels "9.5" and "10.0" the value shown as "10.0" wins, 4 characters to 3. Without a
        // price rule each value is compared with the label length of 0, so the last positive value
        // wins.
        @Override
        public void setRange( long start, long step )
        {
            // Reset on each call, so the widest label of an earlier layout does not carry over.
            widestPrice = 0;

            for( long current = start; current <= getStartTime(); current += step ) {
                long lblCur = priceRule != null ? priceRule.format( current, factor ).length() : current;

                long lblWst = priceRule != null && widestPrice != Long.MIN_VALUE ?
                              priceRule.format( widestPrice, factor ).length() :
                              0L;

                if( lblCur > lblWst ) {
                    widestPrice = current;
                }
            }
        }

        @Override
        public List<Annotation> getOverlays( int index, PriceRule priceRule )
        {
            final List<Annotation> overlays;
            // With no studies the result is null rather than an empty list.
            if( studiesData == null ) {
                overlays = null;
            }
            else {
                overlays = studiesData.getOverlays( index, priceRule );
            }

            return overlays;
        }
    };

    /**
     * Volume pane: zero-based ZBAR bars reaching volume times lotSize, with no price rule for
     * formatting.
     */
    private final ChartSeries volumeView = new BaseDataView()
    {

        @Override
        public long getMaxTime()
        {
            // Gives 1 where the price view gives factor.
            return 1;
        }

        @Override
        public long getStartTime()
        {
            // Before any volume arrives (Long.MIN_VALUE) or when every volume is 0, the top is 1,
            // so the axis has height. Example: a maxVolume of 50 and a lotSize of 100 give a top
            // of 5,000.
            return maxVolume == 0 || maxVolume == Long.MIN_VALUE ? 1 : maxVolume * lotSize;
        }

        @Override
        public long getEndTime()
        {
            return 0;
        }

        @Override
        public long getTimestamp( int index )
        {
            // Uses the same lotSize multiplier as getStartTime, so the tallest bar reaches the
            // axis top.
            return ticks.get( index ).getVolume() * lotSize;
        }

        @Override
        public PriceRule getIndicatorSet()
        {
            return null;
        }

        @Override
        public long getInterval()
        {
            return getStartTime();
        }

        @Override
        public ChartType getChartType()
        {
            return ChartType.ZBAR;
        }
    };

    public ChartSeries getPriceData()
    {
        return prtPriceView;
    }

    public ChartSeries getVolumeData()
    {
        return volumeView;
    }

    public SeriesInfo getStudiesData()
    {
        // The same object that getStudies returns, and null when there are no studies.
        return studiesData;
    }

    /** The study lines as series of plots; null when the chart has no studies. */
    public SeriesInfo getStudies()
    {
        return studiesData;
    }

    /**
     * Reads the outer studies list. An instance exists only while studies is non-null, so its
     * loops need no null check. The series and plot methods map onto the study and line methods,
     * one series for each study and one plot for each line.
     */
    public class SeriesInfo
    {
        /**
         * Builds the study overlays for the bar at the given index.
         */
        public List<Annotation> getOverlays( int index, PriceRule priceRule )
        {
            // A fresh list on each call, in study order and then line order.
            List<Annotation> overlays = new ArrayList<Annotation>();

            for( StudyData study : studies )
            {
                String color = study.getColor();
                int lineCount = study.getLineCount();
                for( int i = 0; i < lineCount; i++ )
                {
                    StudyLineData line = study.getLine( i );

                    // A line with fewer points than the index adds nothing, so lines of unequal
                    // length are allowed.
                    if( index < line.getPointCount() )
                    {
                        Integer scale = line.getScale();
                        if( scale == null )
                        {
                            // A line with no scale is formatted with a scale of 100.
                            scale = 100;
                        }

                        long value = line.getPointValue( index );
                        // Long.MAX_VALUE marks a point without a value; it is skipped rather than
                        // shown.
                        if( value != Long.MAX_VALUE )
                        {
                            String valueAsText = ValueFormats.formatValue( value, scale, priceRule );

                            String lineColor = line.getColor();
                            if( lineColor == null )
                            {
                                // A line without its own colour takes the study's colour; a colour
                                // that won't parse becomes white through parseColor.
                                lineColor = color;
                            }

                            overlays.add( new Annotation( line.getName(),
                                                          valueAsText,
                                                          Annotation.parseColor( lineColor ) ) );
                        }
                    }
                }
            }

            return overlays;
        }

        public int getStudyCount()
        {
            return studies.size();
        }

        public int getLineCount( int index )
        {
            return getStudy( index ).getLineCount();
        }

        /**
         * The point values are copied into candles once, so getCandle shows the line as it stood
         * at this call, while getTimestamp reads the line live. The max and min are fixed at the
         * call too, so call again after the line changes to get fresh candles and bounds.
         */
        public ChartSeries getLineData( int index, final int line )
        {
            final StudyLineData l = getStudyLine( index, line );

            final int pointCount = l.getPointCount();
            final List<Tick> candles = new ArrayList<Tick>( pointCount );

            for( int i = 0; i < pointCount; i++ )
            {
                candles.add( new Tick( l.getPointValue( i ) ) );
            }

            final long maxValue = l.getMaxValue();
            final long minValue = l.getMinValue();

            return new BaseDataView()
            {
                @Override
                public Tick getCandle( int index )
                {
                    return candles.get( index );
                }

                @Override
                public int getPointCount()
                {
                    // Study lines carry no annotations: the count is 0 and getPoint gives null.
                    return 0;
                }

                @Override
                public AnnotationData getPoint( int index )
                {
                    return null;
                }

                @Override
                public ChartType getChartType()
                {
                    // Only ZERO_BAR lines draw as zero-based bars; every other format draws as a
                    // line.
                    return l.getFormat() == StudyLineData.LineFormat.ZERO_BAR ? ChartType.ZBAR : ChartType.LINE;
                }

                @Override
                public long getStartTime()
                {
                    return maxValue;
                }

                @Override
                public long getEndTime()
                {
                    return minValue;
                }

                @Override
                public long getTimestamp( int index )
                {
                    return l.getPointValue( index );
                }

            };
        }

        /**
         * The shared lookup behind the per-line accessors below.
         */
        private StudyLineData getStudyLine( int index, final int line )
        {
            return getStudy( index ).getLine( line );
        }

        public String getLineColor( int index, int line )
        {
            return getStudyLine( index, line ).getColor();
        }

        public StudyLineData.LineFormat getLineFormat( int index, int line )
        {
            return getStudyLine( index, line ).getFormat();
        }

        public StudyLineData.ChartType getLineChartType( int index, int line )
        {
            return getStudyLine( index, line ).getType();
        }

        public int getLineBrush( int index, int line )
        {
            return getStudyLine( index, line ).getBrush();
        }

        /** The studies as series of plots: one series a study, one plot a line. */
        public int getSeriesCount()
        {
            return getStudyCount();
        }

        public int getPlotCount( int series )
        {
            return getLineCount( series );
        }

        public String getSeriesColor( int series )
        {
            return getStudyColor( series );
        }

        public ChartSeries getRange( int series, int plot )
        {
            return getLineData( series, plot );
        }

        public String getPlotColor( int series, int plot )
        {
            return getLineColor( series, plot );
        }

        public int getLineWidth( int series, int plot )
        {
            return getLineBrush( series, plot );
        }

        public StudyLineData.ChartType getChartType( int series, int plot )
        {
            return getLineChartType( series, plot );
        }

        public String getStudyColor( int index )
        {
            return getStudy( index ).getColor();
        }
    }

    /**
     * ticks is null until initialize runs, so this needs initialize first.
     */
    public int getTickCount()
    {
        return ticks.size();
    }

    protected StudyData getStudy( int index )
    {
        return studies.get( index );
    }

    protected List<Tick> getTicks()
    {
        return ticks;
    }

    protected List<AnnotationData> getAnnotations()
    {
        return annotations;
    }

    protected List<StudyData> getStudyList()
    {
        return studies;
    }

    public long getFactor()
    {
        return factor;
    }

    public FixDate getStartTime()
    {
        return startTime;
    }

    public int getChartStartIndex()
    {
        return chartStartIndex;
    }

    public FixDate getInitialStartTime()
    {
        return initialStartTime;
    }

    @Override
    public long getMaxPrice()
    {
        return maxPrice;
    }

    @Override
    public long getMinPrice()
    {
        return minPrice;
    }

    /**
     * Resets the data for a new load and must come before any add, merge or pan. initialStartTime
     * starts equal to startTime until setChartStartIndex replaces it, and studiesData is made only
     * when studies is non-null. maxTicks, panEnabled and chartStartIndex are left as they were.
     */
    public void initialize( int size, int annotationSize, long factor, int lotSize, FixDate startTime, long barLength, double chartWidthScaleFactor, String label, PriceRule priceRule, List<StudyData> studies )
    {
        this.ticks = new ArrayList<Tick>( size );
        this.annotations = new ArrayList<AnnotationData>( annotationSize );
        this.factor = factor;
        this.lotSize = lotSize;
        this.startTime = startTime;
        this.initialStartTime = this.startTime;
        // Sentinels that the first bar's values replace through adjustRange.
        this.maxPrice = Long.MIN_VALUE;
        this.minPrice = Long.MAX_VALUE;
        this.maxVolume = Long.MIN_VALUE;
        // Stays at Long.MIN_VALUE until the price view's setRange runs.
        this.widestPrice = Long.MIN_VALUE;
        this.barLength = barLength;
        this.period = 0;
        this.initialPeriod = 0;
        this.chartWidthScaleFactor = chartWidthScaleFactor;
        this.chartLabel = new ChartLabel( label );
        this.priceRule = priceRule;
        this.studies = studies;

        if( this.studies != null )
        {
            this.studiesData = new SeriesInfo();
        }
    }

    /**
     * Later bars measure initialPeriod from the new date, but the initialPeriod already collected
     * is not worked out again.
     */
    public void setChartStartIndex( int index, FixDate initialStartTime )
    {
        this.chartStartIndex = index;
        this.initialStartTime = initialStartTime;
    }

    public void addTick( Tick tick )
    {
        appendTick( tick, false );
    }

    /**
     * With existing set, the bar is already in the list and only the bounds are re-run; the
     * rebuild in updateRange and the merge into the last bar use this.
     */
    public void appendTick( Tick tick, boolean existing )
    {
        if( !existing )
        {
            ticks.add( tick );
        }

        updateRange( tick, true );
    }

    /**
     * The bar leaves the list before updateRange runs, so a rebuild of the bounds no longer counts
     * it. An empty list is left alone.
     */
    public void removeFirstTick()
    {
        Tick tick = null;
        if( ticks.size() > 0 )
        {
            tick = ticks.remove( 0 );
        }

        if( tick != null )
        {
            updateRange( tick, false );
        }
    }

    /**
     * Adding only widens the bounds. Removing rebuilds them from the remaining bars, but only when
     * the removed bar sat on a bound.
     */
    public void updateRange( Tick tick, boolean add )
    {
        if( add )
        {
            adjustRange( tick, this );

            if( !LogUtils.isZeroOrMaxLong( tick.getVolume() ) && maxVolume < tick.getVolume() )
            {
                maxVolume = tick.getVolume();
            }

            // Bars without a time leave both periods alone. When a bar has a time, startTime and
            // initialStartTime must be non-null.
            if( tick.hasTime() )
            {
                long time = tick.getTime();

                long startDate = startTime.getTimeMillis();
                // A bar at or before the reference date leaves the period as it is.
                if( time > startDate )
                {
                    long value = time - startDate;
                    period = Math.max( value, period );
                }

                long initialStartDate = initialStartTime.getTimeMillis();
                if( time > initialStartDate )
                {
                    long value = time - initialStartDate;
                    initialPeriod = Math.max( value, initialPeriod );
                }
            }
        }
        else
        // requires recalculating low, high, volume
        {
            // Example: with prices from 90 to 110, removing a bar whose high is 110 triggers a
            // rebuild, while a bar from 95 to 105 whose volume is below the max does not.
            boolean isOnEdge = isSameTime( tick.getHigh(), maxPrice ) ||
                               isSameTime( tick.getClose(), maxPrice ) ||
                               isSameTime( tick.getLow(), minPrice ) ||
                               isSameTime( tick.getClose(), minPrice ) ||
                               isSameTime( tick.getVolume(), maxVolume );

            if( isOnEdge )
            {
                maxPrice = Long.MIN_VALUE;
                minPrice = Long.MAX_VALUE;
                maxVolume = Long.MIN_VALUE;

                // Replaying through appendTick(t, true) rebuilds the price and volume bounds. The
                // periods are not reset, so they keep their values or grow.
                for( Tick t : ticks )
                {
                    appendTick( t, true );
                }

                // Needed when the remaining bars gave no usable prices, or only a top or only a
                // bottom.
                fixRange();
            }
        }
    }

    /**
     * With both bounds unset the range becomes 0 to 0; with one unset it copies the other, so the
     * views never see a sentinel after a rebuild.
     */
    protected void fixRange() {
        if (minPrice == Long.MAX_VALUE && maxPrice == Long.MIN_VALUE)
        {
            minPrice = 0;
            maxPrice = 0;
        }
        else if (minPrice == Long.MAX_VALUE)
        {
            minPrice = maxPrice;
        }
        else if (maxPrice == Long.MIN_VALUE)
        {
            maxPrice = minPrice;
        }
    }

    /**
     * Plain equality, except that Long.MAX_VALUE never counts as a match.
     */
    private static boolean isSameTime( long value, long time )
    {
        return value != Long.MAX_VALUE && value == time;
    }

    public void addAnnotation( String color, String label, long time )
    {
        addAnnotation( new AnnotationData( color, label, time ) );
    }

    public void addAnnotation( AnnotationData annotation )
    {
        annotations.add( annotation );
    }

    /**
     * For each source bar: empty bars are skipped; a bar with the same time as the last bar, or
     * with the time Long.MAX_VALUE, merges into the last bar; any other bar is appended, evicting
     * the oldest at the maxTicks limit. The source's annotations are appended after the loop, and
     * only when the source had bars.
     */
    public void mergeTicks( ChartData source )
    {
        List<Tick> sourceTicks = source.getTicks();
        List<StudyData> sourceStudies = source.getStudyList();

        if( sourceTicks != null && sourceTicks.size() > 0 )
        {
            final List<Tick> thisTicks = getTicks();

            for( int i = 0; i < sourceTicks.size(); i++ )
            {
                Tick sourceTick = sourceTicks.get( i );
                if( sourceTick.isEmpty() )
                {
                    LogUtils.logVerbose( "error tick notification recived" );
                    continue;
                }
                final int lastIndx = thisTicks.size() - 1;

                Tick lastTick = (lastIndx >= 0) ? getTicks().get( lastIndx ) : null;

                // A source time of Long.MAX_VALUE is taken as an update to the current last bar.
                boolean changeCurrentCandle = lastTick != null
                                              && ( LogUtils.equalValues(lastTick.getTime(), sourceTick.getTime())
                                                   || (sourceTick.getTime() == Long.MAX_VALUE));
                if( changeCurrentCandle )
                {
                    lastTick.merge( sourceTick );

                    // Re-running the range only widens it, so a merge that lowers a value leaves
                    // the old bound in place.
                    appendTick( lastTick, true );
                    if( log.isDebugEnabled() )
                        log.logDebug( "tick upd: " + lastTick );

                    if( getStudyList() != null && sourceStudies != null )
                    {
                        for( StudyData study : getStudyList() )
                        {
                            // Studies get the source index i, so they take the matching point from
                            // the source studies.
                            study.updateTicks( sourceStudies, i );
                        }
                    }
                }
                else
                {
                    // Example: with maxTicks 100 and 100 bars held, the oldest bar goes first and
                    // the count stays at 100; with maxTicks 0 nothing is evicted.
                    final boolean doRemoveFirst = (maxTicks > 0 && getTickCount() >= maxTicks); // eviction case:
                    if( doRemoveFirst )
                    {
                        removeFirstTick();
                    }

                    addTick( sourceTick );
                    if( log.isDebugEnabled() )
                        log.logDebug( "tick add: " + sourceTick );

                    if( getStudyList() != null )
                    {
                        for( StudyData study : getStudyList() )
                        {
                            // doRemoveFirst is passed on, so the study lines drop their first
                            // point in step with the bars.
                            study.mergeLines( sourceStudies, i, doRemoveFirst );
                        }
                    }
                }
            }
            // This sits after the tick loop, so the source annotations are added once per merge.
            if( source.getAnnotations().size() > 0 )
            {
                for( AnnotationData an : source.getAnnotations() )
                {
                    addAnnotation( an );
                    log.logInfo( "Annotation added :" + an );
                }
            }
        }
    }

    /**
     * All three must hold, so with maxTicks at 0 this is always false.
     */
    public boolean canPanBack()
    {
        return enabled && panEnabled && ( ticks.size() < maxTicks );
    }

    public void logPanState() {
        log.logDebug( "Can pan back: " +canPanBack() + " ticks:" + ticks.size() + " max:" + maxTicks );
    }

    public void onPanError( String message )
    {
        log.logTrace( "onPanError() reason=" + message + "; ticks: " + sizeOf( ticks ));
        panEnabled = false;
    }

    /**
     * Prepends older history from source; only the backward direction is handled. Input that is
     * empty or has the same start time turns panning off. cutAt keeps the source bars earlier than
     * this chart's first bar. These are then merged in: the bounds through the LongBounds helpers,
     * the periods added, and the bars, annotations and study lines inserted at the front. A
     * failure at any stage turns panning off.
     */
    public void pan( ChartData source, PanDirection direction )
    {
        List<Tick> sourceTicks = source.getTicks();

        // && binds before ||, so the test reads (non-null and empty) or same start time.
        if( sourceTicks != null && sourceTicks.size() == 0 || ( LogUtils.equalValues( source.getStartTime(), getStartTime() ) ) )
        {
            panEnabled = false;
            log.logTrace( "Incoming pan data is empty or duplicate! ticks: " + sizeOf( sourceTicks ) + " time in: " + source.getStartTime() + " current time:" + getStartTime() );
        }
        else
        {
            if( direction == null || !direction.isBackward() )
            {
                log.logSevere( "Unable to process study chart pan! Not supported type:" + direction );
            }
            else
            {
                Tick sourceLastTick = sourceTicks.get( sourceTicks.size() - 1 );

                Tick thisFirstTick = ticks.isEmpty() ? null : ticks.get( 0 );

                // Both bars need times because the cut compares times.
                if( direction.isBackward() && (!sourceLastTick.hasTime() || thisFirstTick != null && !thisFirstTick.hasTime()) )
                {
                    panEnabled = false;
                    log.logSevere( "Unable to process study chart pan! Due to invalid tick times: " + "last incoming:" + sourceLastTick + " first current:" + thisFirstTick );
                }
                else
                {
                    ChartData sourceCutAt = source.cutAt( thisFirstTick, direction );
                    if( sourceCutAt != null && sourceCutAt.getTicks().size() != 0 )
                    {
                        // The prepended bars are older, so the start date moves to the cut's
                        // start.
                        startTime = sourceCutAt.getStartTime();
                        maxPrice = LongBounds.maxIgnoringUnset( maxPrice, sourceCutAt.maxPrice );
                        minPrice = LongBounds.minIgnoringUnset( minPrice, sourceCutAt.minPrice );
                        widestPrice = LongBounds.maxIgnoringUnset( widestPrice, sourceCutAt.widestPrice );
                        maxVolume = LongBounds.maxIgnoringUnset( maxVolume, sourceCutAt.maxVolume );
                        period += sourceCutAt.period;

                        // addAll copies the elements of the cut's list, which may be a subList
                        // view of the source's list, into this list at index 0.
                        ticks.addAll( 0, sourceCutAt.getTicks() );
                        annotations.addAll( 0, sourceCutAt.getAnnotations() );

                        if( studies != null )
                        {
                            for( StudyData study : studies )
                            {
                                study.prependLines( sourceCutAt.getStudyList(), direction );
                            }
                        }
                    }
                    else
                    {
                        panEnabled = false;
                        log.logSevere( "Unable to merge incoming data due to tick time mismatch !" );
                    }
                }
            }
        }
    }

    /**
     * Gives null or the boxed size, for log messages only.
     */
    private Object sizeOf( List<Tick> ticks )
    {
        return ticks == null ? ticks : ticks.size();
    }

    /**
     * Returns null when the direction is unset, when there are no bars, or when no bar lies before
     * (backward) or after (forward) the target. Returns this, uncut, when tick is null or when the
     * data lies wholly on the far side of the target. Otherwise it returns a new ChartData ending
     * at the last bar strictly earlier than the target. Example: with a target of 500 and bar
     * times 100, 200, 300, 500 and 600, the scan from the end stops at 300, index 2, and the cut
     * keeps 100, 200 and 300.
     */
    private ChartData cutAt( Tick tick, PanDirection direction )
    {
        ChartData result = this;

        if( !direction.isSet() )
        {
            log.logSevere( "Chart data only backward and forward cuts are supported! " + direction );
            result = null;
        }
        else if( ticks.size() == 0 )
        {
            log.logSevere( "Pan data is empty ! Nothing to cut off" );
            result = null;
        }
        else if( tick != null )
        {
            long targetTime = tick.getTime();

            Tick sourceLastTick = ticks.get( ticks.size() - 1 );
            Tick sourceFirstTick = ticks.get( 0 );
            // data lying wholly on the far side of the target is returned uncut
            if( ( !direction.isBackward() || sourceLastTick.getTime() >= targetTime )
                && ( direction.isBackward() || sourceFirstTick.getTime() <= targetTime ) )
            {
                // Integer.MAX_VALUE means no bar passed the time test.
                int pos = Integer.MAX_VALUE;
                if( direction.isBackward() )
                {
                    for( int i = getTicks().size() - 1; i >= 0; i-- )
                    {
                        Tick t = getTicks().get( i );
                        if( t.hasTime() && t.getTime() < targetTime )
                        {
                            pos = i;
                            break;
                        }
                    }
                }
                else
                {
                    for( int i = 0; i < getTicks().size(); i++ )
                    {
                        Tick t = getTicks().get( i );
                        if( t.hasTime() && t.getTime() > targetTime )
                        {
                            pos = i;
                            break;
                        }
                    }
                }

                if( pos == Integer.MAX_VALUE )
                {
                    log.logSevere( "Unable to merge incoming data due to tick time mismatch !" );
                    result = null;
                }
                else
                {
                    result = new ChartData( this, pos, direction );
                }
            }
        }

        return result;
    }

    /**
     * Builds a cut of source. A forward direction gives an empty bar list. A backward one keeps
     * indices 0 to pos. subList is a view backed by the source's list, not a copy.
     */
    private ChartData( ChartData source, int pos, PanDirection direction )
    {
        if( !direction.isBackward() )
        {
            log.logSevere( "Chart data only backward cut is supported!" );
            this.ticks = new ArrayList<Tick>();
        }
        else
        {
            // Math.min keeps the end within the list when pos is the last index.
            int newEnd = Math.min( pos + 1, source.getTicks().size() );

            this.ticks = source.getTicks().subList( 0, newEnd );
            if( ticks.size() == 0 || !ticks.get( 0 ).hasTime() )
            {
                log.logSevere( "Pan cut off failed!" );
            }
            else
            {
                // The dates are set before the updateRange loop below, because updateRange reads
                // startTime and initialStartTime for every bar with a time.
                startTime = source.getStartTime();
                initialStartTime = source.initialStartTime;

                long start = ticks.get( 0 ).getTime();
                long end = ticks.get( ticks.size() - 1 ).getTime();

                annotations = new ArrayList<AnnotationData>();
                for( AnnotationData data : source.annotations )
                {
                    // Keeps the annotations whose time falls within the first and last kept bar
                    // times, both ends included.
                    if( data.getTime() >= start && data.getTime() <= end )
                    {
                        annotations.add( data );
                    }
                }

                for( Tick tick : ticks )
                {
                    updateRange( tick, true );
                }

                if( source.getStudyList() != null )
                {
                    studies = new ArrayList<StudyData>( source.getStudyList().size() );

                    for( StudyData study : source.getStudyList() )
                    {
                        // Each study is cut at the same newEnd as the bars.
                        studies.add( new StudyData( study, newEnd, direction ) );
                    }
                }

                // Panning carries over only when source could still pan back, and the limit
                // carries over with it.
                panEnabled = source.canPanBack();
                maxTicks = source.maxTicks;
            }
        }
    }

    /**
     * The lists go through CollectionUtils.copyElements, while chartLabel, priceRule and both
     * dates are shared with source. A new SeriesInfo is made, and the price and volume views are
     * field initializers of the new instance, so they read the copy's own fields.
     */
    public ChartData( ChartData source )
    {
        ticks = CollectionUtils.copyElements( source.ticks );
        annotations = CollectionUtils.copyElements( source.annotations );
        maxPrice = source.maxPrice;
        widestPrice = source.widestPrice;
        minPrice = source.minPrice;
        maxVolume = source.maxVolume;
        factor = source.factor;
        lotSize = source.lotSize;
        startTime = source.startTime;
        initialStartTime = source.initialStartTime;
        period = source.period;
        initialPeriod = source.initialPeriod;
        barLength = source.barLength;
        chartWidthScaleFactor = source.chartWidthScaleFactor;
        chartLabel = source.chartLabel;
        priceRule = source.priceRule;
        studies = CollectionUtils.copyElements( source.studies );
        panEnabled = source.panEnabled;
        maxTicks = source.maxTicks;
        chartStartIndex = source.chartStartIndex;

        if( studies != null )
        {
            studiesData = new SeriesInfo();
        }
    }

    @Override
    public String toString()
    {
        return "ChartData [" +
        ", m_maxPrice=" + maxPrice +
        ", m_widestPrice=" + widestPrice +
        ", m_minPrice=" + minPrice +
        ", m_maxVolume=" + maxVolume +
        ", m_factor=" + factor +
        ", m_lotSize=" + lotSize +
        ", m_startTime=" + startTime +
        ", m_initialStartTime=" + initialStartTime +
        ", m_period=" + period +
        ", m_initialPeriod=" + initialPeriod +
        ", m_barLength=" + barLength +
        ", m_chartWidthScaleFactor=" + chartWidthScaleFactor +
        ", m_chartLabel=" + chartLabel.getText() +
        ", m_priceRule=" + priceRule +
        ", m_studies=" + studies +
        ", m_priceData=" + prtPriceView +
        ", m_volumeData=" + volumeView +
        ", m_ticks=" + ticks +
        ", m_annotations=" + annotations +
        ", m_studiesData=" + studiesData + "]"  ;
    }

}
