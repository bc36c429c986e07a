/*
 * Keeps the horizontal lines drawn on a trading chart, for working orders, alerts and the order
 * being entered, and turns touch gestures into focus, drag and change notifications on them. Three
 * feeds rebuild the list: syncWithOrders matches order rows to order lines, onAlertsUpdate (driven
 * by the inner alert listener) matches alert ids to alert lines, and onOeChange replaces the price
 * lines from the order entry data holder, guessing missing prices from the visible chart range.
 * onTouch routes down, move, up and cancel to helpers that share focusedLine and draggedLine
 * across one gesture, so a down must come before the move and up that act on it. Structural
 * changes to the line list lock on that list, and readers get copies. Prices are normalized and
 * formatted through priceRuleChain, which each new price rule or order rules response wraps around
 * the previous one.
 */
package atws.shared.chart;

import android.graphics.PointF;
import android.view.MotionEvent;

import app.LogUtils;
import app.ObjectVector;
import app.SimulationFlag;
import app.allocation.Account;
import app.order.OrderReport;
import app.order.OrderRulesResponse;
import app.order.OrderStatusUtils;
import app.order.OrderType;
import app.order.StatusListener;
import app.rows.Row;
import alerts.AlertItem;
import alerts.AlertManager;
import atws.shared.activity.liveorders.LiveOrder;
import atws.shared.activity.orderentry.OrderEntryDataHolder;
import chart.Scaler;
import contract.SecType;
import messages.core.FixTags;
import pricing.MarketRecord;
import pricing.OrderSide;
import pricing.PriceRule;
import pricing.TradingControl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChartTraderModel {

    /**
     * Fixed at construction; chartTrader makes new order lines touchable and moveable, priceSelect
     * fades them and lets setYScaler trigger a resync of an empty list.
     */
    private final ChartView.ChartMode mode;
    /**
     * Divisor between the Y scaler's source values and real prices; guessPriceFromChart divides by
     * it and drag handling passes it to the line.
     */
    private long scale;
    /**
     * When non-null, replaces lines as the set that touch handling hit-tests and updates.
     */
    private List<ChartTraderLine> filteredLines;
    /**
     * Every structural change happens inside synchronized(lines); getLines and getVisibleLines
     * hand out copies so callers never iterate the live list.
     */
    private final List<ChartTraderLine> lines = new ArrayList<ChartTraderLine>();
    /**
     * Copy-on-write, so a listener may add or remove listeners while dispatchToListeners is
     * iterating.
     */
    private List<LineListener> listeners = new CopyOnWriteArrayList<LineListener>();
    /**
     * Set by a down or by focusLineOfType, and cleared by processMove once the finger leaves that
     * line.
     */
    private ChartTraderLine focusedLine;
    /**
     * Starts from the default rule; later rules are chained in front, so the newest formatter is
     * always the head.
     */
    private ChartPriceFormatter priceRuleChain = new ChartPriceFormatter( PriceRule.createDefault(), null );
    private ChartTraderLine draggedLine;
    /**
     * Needed for dragging and for guessing prices from the visible range; while it is null no
     * price is guessed from the chart.
     */
    private Scaler yScaler;
    private StatusListener alertListener;
    private final AlertManager alertProvider;
    /**
     * True only while notifyLineChanged dispatches, so onOeChange called back from a listener
     * returns early instead of rebuilding the lines being changed.
     */
    private boolean suppressOeUpdates;
    /**
     * Id of the order open in order entry; its line is removed and syncWithOrders never recreates
     * it.
     */
    private Long editedOrderId;
    private boolean showLiveOrders;

    private MarketRecord contract;
    private OrderEntryDataHolder dataHolder;
    /**
     * Pulls the threshold out of an alert name; matches() needs the whole name to fit, so "Price
     * >= 123.45" yields group 1 = "123.45", while a name with extra text after the number yields
     * no line.
     */
    private final Pattern alertPricePattern = Pattern.compile( "[\\w\\.]+\\s?[\\>\\<]=\\s?(\\d+.?\\d*)" );
    /**
     * Static, so ids -1, -2, -3 and so on are handed out across all models in the process and each
     * price line gets a distinct negative id.
     */
    private static long nextPriceLineId = -1;
    /**
     * Remembered between onOeChange calls to detect an order type switch, which moves focus back
     * to the primary line.
     */
    private OrderType lastOrderType;

    public ChartTraderModel( ChartView.ChartMode mode ) {
        super();
        this.mode = mode;
        // The alert source comes from the trading singleton; subscribeForAlerts and
        // unsubscribeForAlerts operate on this one instance.
        this.alertProvider = TradingControl.getInstance().createDataHolder();
    }

    /**
     * Turns on the logRecord tracing even when global simulation is off.
     */
    public static boolean debugLog = false;

    /**
     * Told after a line changes; line and event are both null for general refreshes and set when a
     * touch interaction on that line ends.
     */
    public interface LineListener {
        void onLineChanged( ChartTraderLine line, MotionEvent event );
    }

    public long getScale() {
        return scale;
    }  

    public List<ChartTraderLine> getFilteredLines() {
        return filteredLines;
    }

    public ChartPriceFormatter getPriceRules()  {
        return priceRuleChain;
    }

    public void setContract(MarketRecord contract) {
        this.contract = contract;
    }

    public void setScale(long scale) {
        this.scale = scale;
    }

    public void setFilteredLines( List<ChartTraderLine> lines ) {
        filteredLines = lines; 
    }
    public void setShowLiveOrders( boolean showLiveOrder ) {
        this.showLiveOrders = showLiveOrder;
    }

    /**
     * Only order types listed in orderTypes get chart lines; syncWithOrders skips rows of any
     * other type.
     */
    public static boolean supportsOrderType( OrderType otype ) {
        return orderTypes.containsKey( otype );
    }
    /**
     * Returns null for unsupported types, which onOeChange logs as a failure and
     * getOrderTypeMessages turns into an empty list.
     */
    public static List<ChartPriceType> getLinePriceTypes( OrderType type ) {
        return orderTypes.get( type );
    }

    /**
     * Price lines each order type draws; the first entry is the primary line, which onOeChange
     * autofocuses and marks locked, e.g. STOP_LIMIT draws a stop line (primary) and a limit line.
     */
    private final static Map<OrderType, List<ChartPriceType>> orderTypes = new HashMap<OrderType, List<ChartPriceType>>(); 
    static {
        orderTypes.put( OrderType.LIMIT, Arrays.asList( ChartPriceType.limit ) );
        orderTypes.put( OrderType.STOP, Arrays.asList( ChartPriceType.stop ) );
        orderTypes.put( OrderType.STOP_LIMIT, Arrays.asList( ChartPriceType.stop, ChartPriceType.limit ) );

        orderTypes.put( OrderType.MIT, Arrays.asList( ChartPriceType.trigger ) );
        orderTypes.put( OrderType.LIT, Arrays.asList( ChartPriceType.trigger, ChartPriceType.limit ) );

        orderTypes.put( OrderType.TRAILING_STOP, Arrays.asList( ChartPriceType.stop ) );
        orderTypes.put( OrderType.RELATIVE, Arrays.asList( ChartPriceType.limit ) );
        orderTypes.put( OrderType.LIMIT_ON_CLOSE, Arrays.asList( ChartPriceType.limit ) );
        orderTypes.put( OrderType.MIDPRICE, Arrays.asList( ChartPriceType.priceCap ) );
    }

    /**
     * Get recorded lines clone
     */
    public List<ChartTraderLine> getLines() {
        synchronized (lines) {
            return new ArrayList<ChartTraderLine>( lines );
        }
    }

    /**
     * Filtered view when one is set, else all lines, copied under the lock so the touch code can
     * iterate while feeds change the list.
     */
    private List<ChartTraderLine> getVisibleLines() {
        synchronized (lines) {
            return new ArrayList<ChartTraderLine>( (filteredLines != null) ? filteredLines : lines );
        }
    }

    /**
     * Synchronize order lines with the given orders
     */
    public void syncWithOrders(List<? extends Row> orders, PriceRule priceRule) {
        // Each non-null rule wraps the existing chain before any line is synced, so the new
        // formatting applies to this pass.
        if (priceRule != null) {
            priceRuleChain = new ChartPriceFormatter( priceRule, priceRuleChain );    
        }

        // Sizes are read without the lock and only decide whether any work is needed; with no
        // lines and no orders nothing happens.
        int ls = lines.size();
        int os = orders.size();
        if( ! (ls == 0 && os == 0) ) {
            // Working copy: matched rows are removed from it below, so the caller's list stays
            // unchanged.
            orders = new ArrayList<Row>(orders);
            boolean isDebug = isDebug();
            if( isDebug ) {
                LogUtils.logRecord( "syncWithOrdersModel() showLiveOrder=" + showLiveOrders + "; lines.num=" + ls + "; orders.num=" + os );
            }

            // With live orders hidden the copy is emptied, so every existing order line fails to
            // match and is removed in the first pass.
            if (!showLiveOrders) {
                // for added orders we do not show other existed orders
                orders.clear();
            }

            synchronized (lines) {
                // First pass: keep an order line only if its order still exists and is working;
                // the matched row is taken out of the copy so the second pass will not create a
                // duplicate line for it.
                for( ListIterator<ChartTraderLine> it = lines.listIterator(); it.hasNext(); ) {
                    ChartTraderLine line = it.next();
                    if( line.getType() == ChartLineType.order ) {
                        Long ID = line.getOrderId();

                        boolean foundExistingOrder = false;
                        for( int i = 0, n = orders.size(); i < n; i++ ) {
                            Row row = orders.get( i );
                            // Rows must be LiveOrder instances; any other Row type fails this
                            // cast.
                            OrderReport report = ((LiveOrder) row).getOrderReport();                          
                            if(ID.equals( report.getOrderId() )) {
                                String statusToken = report.getDescriptionText();

                                // Removed even when the status is no longer working, so the second
                                // pass will not recreate a line for that order either.
                                orders.remove( i );
                                foundExistingOrder = true;
                                if( isWorkingStatus( statusToken ) ) {                              
                                    line.syncWithOrder( report, priceRuleChain );
                                    if( isDebug ) {
                                        LogUtils.logRecord( " updated existing ChartTraderLine: " + line );
                                    }
                                }else {
                                    // A matched but inactive order counts as not found, so its
                                    // line is removed below.
                                    foundExistingOrder = false;
                                }
                                break;
                            }
                        }

                        if( !foundExistingOrder ) {
                            if( isDebug ) {
                                LogUtils.logRecord( " existing line does not correspond to any order - remove line: " + line );
                            }
                            it.remove();
                        }
                    }
                }

                // Second pass: every row left in the copy has no line yet; a line is created for
                // it unless it is the order being edited.
                for( int i = 0, n = orders.size(); i < n; i++ ) {
                    LiveOrder row = (LiveOrder) orders.get( i );
                    OrderReport report = row.getOrderReport();
                    Long ID = report.getOrderId();
                    if( !LogUtils.equalsNullSafe( ID, editedOrderId ) ) {
                        String statusToken = report.getDescriptionText();
                        String orderTypeToken = report.getTradingPlatform();
                        // fromToken may return null for an unknown token, which the null check
                        // below treats as unsupported.
                        OrderType orderType = OrderType.fromToken( orderTypeToken );
                        if( isDebug ) {
                            LogUtils.logRecord( "  orderType=" + orderTypeToken + "; orderTypeToken: " + orderType +
                                    "; orderStatus=" + statusToken );
                        }
                        if( orderType != null && supportsOrderType( orderType ) ) {
                            if( isWorkingStatus( statusToken ) ) {
                                ChartTraderLine line = new ChartTraderLine( ChartLineType.order, ID );
                                line.setTouchable( mode == ChartView.ChartMode.chartTrader );
                                line.setMoveable( mode == ChartView.ChartMode.chartTrader );
                                line.setFaded( mode == ChartView.ChartMode.priceSelect );

                                // A line is kept only if syncing with the report succeeds;
                                // otherwise the row produces no line.
                                boolean syncSuccess = line.syncWithOrder( report, priceRuleChain );   
                                if( syncSuccess ) {
                                    lines.add( line );
                                    if( isDebug ) {
                                        LogUtils.logRecord( " added new ChartTraderLine: " + line );
                                    }
                                }else if( isDebug ) {
                                    LogUtils.logRecord( " ignored ChartTraderLine for order: " + row );
                                }
                            }
                        }
                    }else if( isDebug ) {
                        LogUtils.logRecord( "   exclude currently edited order: orderId=" + ID );
                    }
                }
            }
        }
    }

    /**
     * Working means active by status token and not reported inactive; both checks must pass.
     */
    private boolean isWorkingStatus( String statusToken ) {
        return  OrderStatusUtils.isActiveStatus( statusToken ) &&
                !OrderStatusUtils.isInactive( statusToken );
    }

    /**
     * Synchronize alerts line
     */
    public void onAlertsUpdate(ObjectVector orderIds, boolean isInitial) {
        boolean isDebug = isDebug();
        if( isDebug ) {
            LogUtils.logRecord( "onAlertsUpdate isSnapshot=" + isInitial +
                    "; orderIds=" + orderIds );
        }

        synchronized (lines) {
            // A snapshot replaces all alert lines: old ones are dropped first, then one line is
            // built per id below.
            if( isInitial ) {
                for( ListIterator<ChartTraderLine> it = lines.listIterator(); it.hasNext(); ) {
                    ChartTraderLine line = it.next();
                    if( line.getType() == ChartLineType.alert ) {
                        it.remove();
                    }
                }
            }

            for( int i = 0, n = orderIds.size(); i < n; i++ ) {            
                Long orderId = (Long) orderIds.get( i );

                ChartTraderLine line = null;
                // Linear search for this id's alert line; the iterator is kept because remove and
                // add below act on its position.
                ListIterator<ChartTraderLine> it = lines.listIterator();
                while( it.hasNext() ) {
                    ChartTraderLine el = it.next();
                    if( el.getType() == ChartLineType.alert && orderId.equals( el.getOrderId() ) ) {
                        line = el;
                        break;
                    }
                }

                AlertItem alert = (AlertItem) alertProvider.getAlertItem(orderId);
                if( alert == null ) {
                    // alert no longer exists - remove its line
                    if( line != null ) {
                        // The loop broke right after returning the matching line, so remove
                        // deletes exactly that line.
                        it.remove(); 
                    }
                }else {
                    String alertName = alert.getAlertName();
                    Matcher matcher = alertPricePattern.matcher( alertName );
                    boolean foundPrice = matcher.matches();
                    if( foundPrice ) {
                        // No line found means the iterator ran to the end, so add appends the new
                        // alert line at the end of the list.
                        if( line == null ) {
                            line = new ChartTraderLine( ChartLineType.alert, orderId ); 
                            line.syncWithData( alert, matcher );
                            it.add( line );
                        }else {
                            line.syncWithData( alert, matcher );
                        }
                    }else if( line != null ) {
                        it.remove();
                    }
                }
            }
        }
    }

    /**
     * Builds a price line with the next negative id; focused marks the primary line locked,
     * disabled marks a price guessed from the chart.
     */
    private ChartTraderLine addPriceLine( OrderSide side, ChartPriceType priceType, Double price, boolean focused, boolean disabled ) {
        ChartTraderLine line = new ChartTraderLine( ChartLineType.price, nextPriceLineId-- );
        // Dereferences price, so callers pass only a present price.
        line.setPriceValue( price.doubleValue(), priceRuleChain );
        line.setPriceType( priceType );
        line.setPriceType( priceType );
        line.setSide( side );
        line.setLocked( focused );
        line.setDisabled( disabled );

        synchronized (lines) {
            lines.add( line );
        }
        return line;
    }

    /**
     * Dropped before onOeChange rebuilds the price lines, so each order entry update starts from
     * no price lines.
     */
    private void removePriceLines() {
        synchronized (lines) {
            for( ListIterator<ChartTraderLine> it = lines.listIterator(); it.hasNext(); ) {
                ChartTraderLine line = it.next();
                if( line.getType() == ChartLineType.price ) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Returns true when the gesture is consumed; a move without a down point and a cancel return
     * false.
     */
    boolean onTouch(MotionEvent event, PointF downPoint) {
        int x = (int) event.getX();
        int y = (int) event.getY();

        boolean done = false;

        boolean isDebug = isDebug();
        if( isDebug ) {
            LogUtils.logRecord( "onTouchChartTrader x=" + x + "; y=" + y + "; downPoint=" + downPoint + "; event=" + event );
        }

        // Works on a copy, so changes made by the feeds during the gesture do not disturb this
        // event.
        List<ChartTraderLine> linesCopy = getVisibleLines();
        // The current focus is the first line in the copy whose focused flag is set, not the
        // focusedLine field.
        ChartTraderLine currentFocusedLine = findFocusedLine( linesCopy );
        if( isDebug ) {
            LogUtils.logRecord( " currentFocusedLine=" + currentFocusedLine );
        }

        int eventType = event.getAction();
        if( eventType == MotionEvent.ACTION_DOWN ) {
            // Down picks the focused line and the drag target, move drags it, up finishes it and
            // cancel restores it.
            done = processDown( event, currentFocusedLine, linesCopy );
        }else if( eventType == MotionEvent.ACTION_MOVE ) {
            if( downPoint != null ) {
                done = processMove(event, downPoint, currentFocusedLine, linesCopy);
            }
        }else if( eventType == MotionEvent.ACTION_UP ) {
            done = processUp(event, downPoint, currentFocusedLine, linesCopy);
        }else if( eventType == MotionEvent.ACTION_CANCEL ) {
            cancelLineDrag( currentFocusedLine );
        }

        return done;
    }

    /**
     * Chooses the line to focus at the touch point, updates touched and focused flags, and returns
     * whether any line took the touch.
     */
    private boolean processDown( MotionEvent event, ChartTraderLine currentFocusedLine, List<ChartTraderLine> linesCopy ) {
        ChartTraderLine newFocusedLine;
        float x = event.getX();
        float y = event.getY();

        boolean isDebug = isDebug();

        if( isDebug ) {
            LogUtils.logRecord( " processDown() currentFocusedLine=" + currentFocusedLine );
        }

        newFocusedLine = null;
        // focus does not change if the line is focused 
        boolean existingLineAtTheSamePlace = currentFocusedLine != null && currentFocusedLine.containsPoint( x, y );
        if( existingLineAtTheSamePlace ) {
            newFocusedLine = currentFocusedLine;
        }

        if( isDebug ) {
            LogUtils.logRecord( "  newFocusedLine=" + newFocusedLine );
        }

        if( newFocusedLine == null ) {
            // Only reached when the touch misses the focused line; a hit line that is not
            // touchable leaves newFocusedLine null.
            ChartTraderLine hitLine = findLineAt( linesCopy, x, y );

            if( isDebug ) {
                LogUtils.logRecord( "  hitLine=" + hitLine );
            }

            if( (hitLine != null) && hitLine.isTouchable() ) {
                boolean newLineOverlapsCurrent = linesOverlap( currentFocusedLine, hitLine );

                // When the hit line's bounds overlap the focused line's bounds, focus stays on the
                // current line, so a tap on two stacked lines does not jump between them.
                if( newLineOverlapsCurrent ) {
                    hitLine = currentFocusedLine;

                    if( isDebug ) {
                        LogUtils.logRecord( "   BothPriceLinesAndOverlaps" );
                    }
                }
                newFocusedLine = hitLine;
            }
        }

        boolean focusChanged = currentFocusedLine != newFocusedLine;

        if( isDebug ) {
            LogUtils.logRecord( " newFocusedLine=" + newFocusedLine + ";  focusChanged=" + focusChanged );
        }

        boolean changed = false;
        boolean hasNewFocusedLine = newFocusedLine != null;

        // On a real focus change, unfocused new_line lines are left out of this pass, and only the
        // new line gets touched; it gets focused only if it is also moveable.
        if( focusChanged && hasNewFocusedLine ) {
            for( ListIterator<ChartTraderLine> it = linesCopy.listIterator(); it.hasNext(); ) {
                ChartTraderLine line = it.next();
                boolean focus = line == newFocusedLine;
                if( !focus && line.getType() == ChartLineType.new_line ) {
                    it.remove();
                    continue;
                }
                line.setTouched( focus );
                boolean moveable = line.isMoveable();
                boolean touchedAndMoveable = focus && moveable;
                line.setFocused( touchedAndMoveable );
            }
            changed = true;
        }

        // Runs whether or not focus changed, so a down on the already focused line still makes it
        // the drag target again.
        if( hasNewFocusedLine ) {
            focusedLine = newFocusedLine;
            focusedLine.setTouched( true );
            if( newFocusedLine.isMoveable() ) {
                draggedLine = newFocusedLine;
                changed |= true;
            }
        }

        if( changed ) {
            notifyListeners();
        }

        return hasNewFocusedLine;
    }

    private boolean linesOverlap( ChartTraderLine first, ChartTraderLine second ) {
        // False when either line is null, so a first tap with nothing focused never counts as an
        // overlap.
        return first != null && second != null ? first.getHitBounds().intersect( second.getHitBounds() ) : false;
    }

    private boolean processMove( MotionEvent event, PointF downPoint, ChartTraderLine line, List<ChartTraderLine> linesCopy ) {
        boolean done = false;

        float x = event.getX();
        float y = event.getY();
        // dy is the total offset from the down point, not the step since the last move, so the
        // line is positioned from where the gesture began.
        float dy = y - downPoint.y;
        if( isDebug() ) {
            LogUtils.logRecord( "  processMove() dy=" + dy + "; currentFocusedLine=" + line );
        }

        // Once the finger leaves the focused line, that line is no longer touched; the drag below
        // keeps going anyway.
        if( focusedLine != null ) {
            ChartTraderLine hitLine = findLineAt( linesCopy, x, y );
            if( hitLine != focusedLine ) {
                focusedLine.setTouched( false );
                focusedLine = null;
            }
        }

        // Drags only with a drag target from the down and a focused line; the focused line is the
        // one moved.
        if( draggedLine != null && line != null ) {
            line.onDrag( dy, scale, yScaler, priceRuleChain );
            notifyListeners();
            done = true;
        }

        return done;
    }

    private boolean processUp( MotionEvent event, PointF downPoint, ChartTraderLine line, List<ChartTraderLine> linesCopy ) {
        boolean done = false;
        if( downPoint != null ) {
            float x = event.getX();
            float y = event.getY();
            float dy = y - downPoint.y;

            if( isDebug() ) {
                LogUtils.logRecord( "   processUp(); dy=" + dy + "; currentFocusedLine=" + line );
            }

            ChartTraderLine hitLine = findLineAt( linesCopy, x, y );

            // Read before the loop below clears every touched flag; afterwards it would always be
            // false.
            boolean needDeactivateLine = hitLine != null && hitLine.isTouched();

            for( ChartTraderLine el : linesCopy ) {
                el.setTouched( false );
            }

            // An ongoing drag ends with the final offset and re-enables the line, so a line made
            // disabled by a guessed price becomes active once the user drags it.
            if( draggedLine != null ) {
                if( line != null ) {
                    line.finishDrag( dy, scale, yScaler, priceRuleChain );
                    line.setDisabled( false );
                    endLineInteraction( event, line );
                    done = true;
                }
                draggedLine = null;
            }else if( needDeactivateLine ) {
                endLineInteraction( event, hitLine );
                done = true;
            }
        }
        return done;
    }

    private void endLineInteraction(MotionEvent event, ChartTraderLine line) {
        // Only order lines lose focus on release; price and alert lines keep it.
        if( line.getType() == ChartLineType.order ) {
            line.setFocused( false );
        }
        line.setTouched( false );
        notifyLineChanged( event, line );
    }

    /**
     * Drops a line drag still in progress (e.g. left from before a pause): the line goes back to
     * its price and listeners are told as on any cancel.
     */
    public void cancelAnimations() {
        if( draggedLine != null ) {
            cancelLineDrag( draggedLine );
        }
    }

    /**
     * The screen showing this model comes back: as on the full-screen chart's resume, a line drag
     * left from before the pause is dropped.
     */
    public void resume() {
        cancelAnimations();
    }

    /**
     * Puts the line back through cancelDrag, then tells listeners with no line and no event, and
     * always clears the drag target.
     */
    private void cancelLineDrag( ChartTraderLine selectedLine ) {
        if( selectedLine != null ) {
            selectedLine.cancelDrag( scale, yScaler, priceRuleChain );
            selectedLine.setTouched( false );
            notifyLineChanged( null, null );
        }
        draggedLine = null;
    }

    private void notifyLineChanged( MotionEvent event, ChartTraderLine line ) {
        // Set around dispatch so onOeChange called back by a listener cannot rebuild lines while
        // this change is being handled.
        suppressOeUpdates = true;
        dispatchToListeners( line, event );
        suppressOeUpdates = false;
    }

    private ChartTraderLine findLineAt( List<ChartTraderLine> list, float x, float y ) {
        // Scans from the end, so the line added last wins when several contain the point;
        // onOeChange adds the primary price line last for this reason.
        for( int i = list.size() - 1; i >= 0; i-- ) {
            ChartTraderLine line = list.get( i );
            if( line.containsPoint( x, y ) ) {
                return line;
            }
        }
        return null;
    }

    /**
     * Works on a copy of all lines, ignoring any filter.
     */
    ChartTraderLine getFocusedLine() {
        return findFocusedLine( getLines() );
    }

    private ChartTraderLine findFocusedLine( List<ChartTraderLine> lines ) {
        ChartTraderLine line;
        for( int i = 0, n = lines.size(); i < n; i++ ) {
            line = lines.get( i );
            if( line.isFocused() ) {
                return line;
            }
        }
        return null;
    }

    /**
     * Each call creates a new listener; alert updates then reach onAlertsUpdate through
     * AlertListener.
     */
    public void subscribeForAlerts( Account account ) {
        alertListener = new AlertListener();
        alertProvider.subscribe( account, alertListener );
    }

    public void unsubscribeForAlerts() {
        // Only unsubscribes after subscribeForAlerts has run at least once.
        if( alertListener != null ) {
            LogUtils.logRecord( "unsubscribeForAlerts..." );
            alertProvider.unsubscribe();
        }
    }

    public void addListener( LineListener lineListener ) {
        listeners.add( lineListener );
    }

    public void removeListener( LineListener lineListener ) {
        listeners.remove( lineListener );
    }

    private void notifyListeners() {
        // General refresh: listeners get null for both line and event.
        dispatchToListeners( (ChartTraderLine) null, (MotionEvent) null );
    }

    private void dispatchToListeners(ChartTraderLine line, MotionEvent event) {
        for( LineListener listener : listeners ) {
            listener.onLineChanged( line, event );
        }
    }

    void setYScaler(Scaler lastYScaler) {
        this.yScaler = lastYScaler;
        // In price select mode the lines wait for a scaler to guess prices from, so the first
        // scaler on an empty list rebuilds them from the last order entry state.
        if( ( mode == ChartView.ChartMode.priceSelect )
             && lines.isEmpty() ) {
            resyncOrders();
        }
    }


    /**
     * Re-applies the last order entry state to the lines
     */
    public void resyncOrders() {
        if( isDebug() ) {
            LogUtils.logRecord( " sync with OE after getting chart response: m_dataHolder=" + dataHolder );
        }

        // sync OE
        if( dataHolder != null ) {
            // Replays the stored holder with no edited order and no order rules, so editedOrderId
            // and the rule chain keep their current values.
            onOeChange( dataHolder, null, null );
        }
    }

    /**
     * Rebuilds the price lines from order entry state: updates the rule chain, handles the edited
     * order, removes all price lines, then adds one per price type of the order type; dataHolder
     * must not be null.
     */
    public void onOeChange(OrderEntryDataHolder dataHolder, Long editedOrderId, OrderRulesResponse orderRules ) {
        // Stored before any early return, so resyncOrders can replay it later.
        this.dataHolder = dataHolder;
        PriceRule priceRule = dataHolder.getPriceFormat();
        if( priceRule != null ) {
            priceRuleChain = new ChartPriceFormatter( priceRule, priceRuleChain );
        }
        if( orderRules != null ) {
            priceRuleChain = new ChartPriceFormatter( orderRules, priceRuleChain );            
        }

        // Without a price format nothing is rebuilt, though order rules above may already have
        // been chained.
        if( priceRule == null ) {
            if (isDebug()) {
                LogUtils.logVerbose("ChartTraderModel.onOeChange() IGNORED - since priceRule==null");
            }
            return;
        }

        boolean isDebug = isDebug();

        if( suppressOeUpdates ) {
            return;
        }

        // Only the first edited id is taken; while one is set, a different id passed later is
        // ignored.
        if( this.editedOrderId == null && editedOrderId != null ) {
            // the newly edited order - remove it's line
            synchronized (lines) {
                for( ListIterator<ChartTraderLine> it = lines.listIterator(); it.hasNext(); ) {
                    ChartTraderLine line = it.next();
                    if( LogUtils.equalsNullSafe( line.getOrderId(), editedOrderId ) ) {
                        it.remove();
                    }
                }
            }
            this.editedOrderId = editedOrderId;
        }

        // The focused price type is remembered before removal so the rebuilt line of that type can
        // get focus back.
        ChartTraderLine focusedLine = getFocusedLine();
        ChartPriceType focusedLinePriceType = null;
        if( focusedLine != null ) {
            focusedLinePriceType = focusedLine.getPriceType();
        }

        removePriceLines();

        // The price objects must be Double or null; the switch below casts them.
        Object limitPriceObj = dataHolder.getLimitPriceObject();
        Object stopPriceObj = dataHolder.getStopPriceObject();
        Object trigPriceObj = dataHolder.getTriggerPriceObject();
        Object pricCapObj = dataHolder.getPriceCapObject();
        char sideChar = dataHolder.getSideChar();
        OrderSide side = OrderSide.fromChar( sideChar );

        OrderType orderTypeToken = dataHolder.getOrderType();
        if (isDebug()) {
            LogUtils.logRecord("ChartTraderModel.onOeChange() limitPriceObj=" + limitPriceObj +
                    "; stopPriceObj=" + stopPriceObj +
                    "; triggerPriceObj=" + trigPriceObj +
                    "; priceCapObj=" + pricCapObj +
                    "; sideChar=" + sideChar +
                    "; side=" + side +
                    "; orderTypeToken=" + orderTypeToken +
                    "; focusedLinePriceType=" + focusedLinePriceType +
                    "; focusedLine=" + focusedLine);
        }

        boolean orderTypeChanged = (lastOrderType != orderTypeToken);
        lastOrderType = orderTypeToken;

        List<ChartPriceType> linePriceTypes = getLinePriceTypes( orderTypeToken );
        if( isDebug ) {
            LogUtils.logRecord( " linePriceTypes=" + linePriceTypes );
        }

        if( linePriceTypes != null ) {
            // automatically focus primary line after re-type of Order Type (unless it is already focused 
            if( orderTypeChanged || focusedLinePriceType == null ) {
                focusedLinePriceType = linePriceTypes.get( 0 );
                if( isDebug ) {
                    LogUtils.logRecord( " autofocus primary line: " + focusedLinePriceType );
                }
            }

            // Iterates last to first so the primary line (index 0) is added last and wins hit
            // tests in findLineAt; for STOP_LIMIT the limit line is added, then the stop line.
            for( int i = linePriceTypes.size() - 1; i >= 0; i-- ) {
                boolean isMain = (i == 0);
                ChartPriceType linePriceType = linePriceTypes.get( i );

                Double linePrice = null;

                switch( linePriceType ) {
                case limit:
                    linePrice = (Double) limitPriceObj;
                    break;
                case priceCap:
                    linePrice = (Double) pricCapObj;
                    break;
                case stop:
                    linePrice = (Double) stopPriceObj;
                    break;
                case trigger:
                    linePrice = (Double) trigPriceObj;
                    break;
                }

                if( isDebug ) {
                    LogUtils.logRecord( "  linePriceType=" + linePriceType + "; linePrice=" + linePrice );
                }                  

                boolean isDisabledTrn = false;
                // isValidPrice is true for a missing price, so this branch fills the gap from the
                // chart and marks the line disabled until dragged.
                if( isValidPrice( linePrice ) ) {
                    // no price from order entry - take it from the chart
                    Double guessedPrice = guessPriceFromChart( i == 0, side );
                    if( guessedPrice != null ) {
                        linePrice = guessedPrice;
                        isDisabledTrn = true;
                    }
                }

                // True when a price is present, from order entry or guessed; with no price, no
                // line of this type is added.
                if( !isValidPrice( linePrice )) {
                    // A line being dragged was just removed with the other price lines; the same
                    // object is added back so the order entry update does not move it under the
                    // finger.
                    if( draggedLine != null && draggedLine.getPriceType() == linePriceType ) {
                        // do not affect dragged lines by messages from OE
                        synchronized (lines) {
                            lines.add( draggedLine );
                        }
                        if( isDebug ) {
                            LogUtils.logRecord( "       re-add dragged line " + draggedLine );
                        }
                    }else {
                        ChartTraderLine line = addPriceLine( side, linePriceType, linePrice, isMain, isDisabledTrn );

                        // keep focus on the line of the focused price type
                        boolean primaryPriceLineFocused = focusedLinePriceType == linePriceType;

                        if( primaryPriceLineFocused ) {
                            line.setFocused( true );
                        }

                        if( isDebug ) {
                            LogUtils.logRecord( "       add line " + line );
                        }
                    }
                }
            }

            notifyListeners();
        }else {
            // Order types without an entry in orderTypes produce no price lines.
            LogUtils.logFailure( "unsupported ChartTraderLineOrderType: orderTypeToken=" + orderTypeToken );
        }
    }

    // true when the price is missing, zero or none
    private boolean isValidPrice(Double linePrice) {
        return LogUtils.isNullOrZero( linePrice ) || PriceRule.isNone( linePrice );
    }

    /**
     * Returns a price for a line with none: the last price, or failing that the mid of the visible
     * range, and for a secondary line the midpoint between that and the range edge on the order's
     * side; returns null when nothing is found.
     */
    private Double guessPriceFromChart( boolean isDominantPrice, OrderSide side ) {
        boolean isDebug = isDebug();

        if( isDebug ) {
            LogUtils.logRecord( "       guess the price from chart isDominantPrice=" + isDominantPrice +
                "; side=" + side + "; m_lastYScaler=" + yScaler );
        }

        Double price = null;

        // Requires setContract to have been called, since the contract is dereferenced here.
        String priceText = contract.getLastPriceText(); 

        if( isDebug ) {
            LogUtils.logRecord( "        lastPriceStr=" + priceText );
        }

        final boolean isClosed = LogUtils.isEmptyText( priceText );

        // With no last price text, the contract's getSharesOutstanding text is used instead.
        if( isClosed ) {
            priceText = contract.getSharesOutstanding();

            if( isDebug ) {
                LogUtils.logRecord("        closePriceStr=" + priceText);
            }
        }

        final boolean isCStock = LogUtils.isNotEmpty( priceText ) && priceText.startsWith("C");

        // A leading "C" is cut before parsing, so "C101.5" is parsed as 101.5.
        if( isCStock ) {
            priceText = priceText.substring(1);

            if( isDebug ) {
                LogUtils.logRecord( "         cut C prefix; lastPriceStr=" + priceText );
            }
        }

        if( LogUtils.isNotEmpty( priceText ) ) {
            price = priceRuleChain.parsePrice( priceText );

            if( isDebug ) {  
                LogUtils.logRecord( "          parsed price=" + price );
            }
        }

        // Taken when no price was parsed: the visible range mid is used, e.g. source min 9800, max
        // 10200, scale 100 gives (9800+10200)/100/2 = 100.0, then normalized by the rule chain.
        if( isValidPrice( price ) && yScaler != null ) {
            double min = yScaler.getSrcMin();
            double max = yScaler.getSrcMax();

            if( isDebug ) {
                LogUtils.logRecord("        min=" + min + "; max=" + max);
            }

            price = ( min + max ) / scale / 2;

            if( isDebug ) {
                LogUtils.logRecord( "         chart mid price=" + price );
            }

            price = priceRuleChain.normalizePrice( price );

            if( isDebug ) {
                LogUtils.logRecord( "          after  apply price rule step: price=" + price );
            }
        }

        // Only a secondary line with a present price moves toward an edge: with price 100, min
        // 9800, max 10200 and scale 100, a buy gives (100+98)/2 = 99 and a sell (100+102)/2 = 101,
        // before normalizing.
        if( !isDominantPrice && !isValidPrice(price) && yScaler != null ) {
            double min = yScaler.getSrcMin();
            double max = yScaler.getSrcMax();
            if( isDebug ) {
                LogUtils.logRecord( "        min=" + min + "; max=" + max );
            }
            // Safe to unwrap because this branch runs only when a price is present.
            double dominantPrice = price.doubleValue();
            if( side.isBuy() ) {
                // for buy price is lower
                price = ( dominantPrice + (min / scale) ) / 2;
            }else {
                price = ( dominantPrice + (max / scale) ) / 2;
            }

            if( isDebug ) {
                LogUtils.logRecord( "           nonDominantPrice=" + price );
            }
            price = priceRuleChain.normalizePrice( price );
        }

        return price;
    }

    /**
     * Focuses the last price line of the given type and unfocuses all others; if none matches,
     * focus is unchanged but listeners are still notified.
     */
    public void focusLineOfType( ChartPriceType type ) {
        synchronized (lines) {
            ChartTraderLine l = null;
            for( ChartTraderLine line : lines ) {
                if( line.getType() == ChartLineType.price && line.getPriceType() == type ) {
                    l = line;
                }
            }
            if( l != null ) {
                for( ChartTraderLine line : lines ) {
                    line.setFocused( line == l );
                }
                focusedLine = l;
            }
        }
        notifyListeners();
    }

    public static boolean isDebug() {
        // Logging is on whenever global simulation is on, or when debugLog is set.
        return SimulationFlag.isGlobalSimulationOn() || debugLog;
    }


    /**
     * Bridges alert status from the alert provider into this model: each update rebuilds the alert
     * lines, then refreshes listeners.
     */
    private class AlertListener implements StatusListener {

        @Override
        public void onStatus(ObjectVector orderIds, boolean isInitial) {
            if( isDebug() ) {
                LogUtils.logRecord( "AlertListener.ordersChanged() isSnapshot=" + isInitial + "; orderIds=" + orderIds );
            }
            // The line rebuild happens before listeners run, so they see the updated alert lines.
            onAlertsUpdate( orderIds, isInitial );
            notifyListeners();
        }

        @Override
        public void onError(String message) {
            // Errors are only logged; alert lines stay as they were.
            LogUtils.logFailure( "AlertListener.requestFailed() message=" + message );
        }

    }

    /**
     * Returns the price tags used by the chart lines of the given order type.
     */
    public static ArrayList<FixTags.FixTag> getOrderTypeMessages( OrderType type ) {
        // Maps each line price type of the order type to its price tag; trigger shares the stop
        // price tag and price cap shares the limit price tag, so LIT gives stop then limit, and an
        // unsupported type gives an empty list.
        List<ChartPriceType> types = getLinePriceTypes( type );

        ArrayList<FixTags.FixTag> orderTypeMessages = new ArrayList<FixTags.FixTag>(); 
        if( types != null ) {
            for( ChartPriceType chartPriceType : types ) {
                switch( chartPriceType ) {
                case limit:
                    orderTypeMessages.add( FixTags.limitPriceDecimal );    
                    break;
                case stop:
                    orderTypeMessages.add( FixTags.stopPriceDecimal );
                    break;
                case trigger:
                    orderTypeMessages.add( FixTags.stopPriceDecimal );
                    break;
                case priceCap:
                    orderTypeMessages.add( FixTags.limitPriceDecimal );
                    break;
                }
            }
        }

        return orderTypeMessages;
    }


    /**
     * Resets order lines only; price and alert lines are untouched and listeners are not notified.
     */
    public void resetOrderLines() {
        synchronized (lines) {
            for( ChartTraderLine line : lines ) {
                if( line.getType() == ChartLineType.order ) {
                    line.reset();
                }
            }
        }
    }


    /**
     * Normalizes through the head of the rule chain, i.e. the newest rule.
     */
    public double applyPriceRule(double y) {
        return priceRuleChain.normalizePrice( y );
    }


    /**
     * Formats through the newest rule in the chain, the same one the lines use.
     */
    public String formatPrice( double priceValue ) {
        return priceRuleChain.formatPrice( priceValue );
    }


    /**
     * Charts of combos, bonds and indexes get no trading lines; any other contract is supported.
     */
    public static boolean isContractSupported( MarketRecord contract ) {
        boolean isCombo = contract.getContract().isCombo();
        SecType secType = SecType.fromCode( contract.getSecTypeCode() );
        final boolean isBond =  SecType.BOND == secType;
        boolean isIndex = SecType.INDEX == secType;
        
        if( isDebug() ) {
            LogUtils.logRecord( "supportContract() isCombo=" + isCombo + "; isBond=" + isBond + 
                    "; isIndex=" + isIndex );  
        }
        
        return !(isCombo || isBond || isIndex);
    }


}
