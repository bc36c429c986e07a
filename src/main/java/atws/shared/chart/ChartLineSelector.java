/*
 * Routes a tap on a chart trader line to the caller's callback. A single line goes straight to
 * ChartLineCallback.onLineAction with its dragged price, order and id. An orders_group line first
 * opens a modal popup list of the lines it collapses, and the chosen line is then passed on
 * without a new price. The callback also supplies the Context used to build the popup.
 */
package atws.shared.chart;

import android.content.Context;
import android.support.v7.widget.ListPopupWindow;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import app.LogUtils;
import app.order.OrderReport;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles chart trader line selection.
 *
 * Shows modal list for orders_group or calls callback immediately for single line item.
 *
 */
public class ChartLineSelector {

    /**
     * Receiver of the selection; getContext must return a Context that can host a popup window,
     * since it builds both the adapter and the ListPopupWindow.
     */
    public interface ChartLineCallback {

        Context getContext();

        /**
         * newPrice is null when the line was picked from a group list, so no price change is
         * implied in that case.
         */
        void onLineAction(Double newPrice, OrderReport oldOrder, Long oldOrderId);
    }


    public static void handleLineSelect(final ChartLineCallback callback, ChartTraderLine chartLine, MotionEvent motionEvent, ChartView chartView) {
        final Long lineOrderId = chartLine.getOrderId();
        if (ChartTraderModel.isDebug()) {
            LogUtils.logRecord("onChartLineSelect: lineOrderId=" + lineOrderId + "; chartLine=" + chartLine);
        }
        if (chartLine.getType() == ChartLineType.orders_group) {
            final List<ChartTraderLine> chartLines = ((ChartTraderLine.ChartTraderGroupLine) chartLine).getLines();
            List<String> descriptions = new ArrayList<>();
            for (ChartTraderLine line : chartLines) {
                descriptions.add(line.getDescription());
            }

            // Items keep the order of chartLines, so the clicked position indexes straight back
            // into that list.
            final String[] items = descriptions.toArray(new String[chartLines.size()]);

            final int offsetX = (int) motionEvent.getX();
            final int offsetY = (int) motionEvent.getY();

            final Context context = callback.getContext();
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, items);

            final ListPopupWindow popup = new ListPopupWindow(context);
            popup.setAdapter(adapter);
            popup.setAnchorView(chartView);
            popup.setModal(true);
            popup.setVerticalOffset(offsetY);
            popup.setDropDownGravity(Gravity.BOTTOM);
            popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ChartTraderLine chartTraderLine = chartLines.get(position);
                    Long newLineOrderId = chartTraderLine.getOrderId();
                    if (ChartTraderModel.isDebug()) {
                        LogUtils.logRecord("onItemClick: position=" + position + "; chartTraderLine=" + chartTraderLine);
                    }
                    OrderReport oldOrder = chartTraderLine.getOrder();
                    // The group's own price and id are not used; the picked member's order and id
                    // are reported instead.
                    callback.onLineAction(null, oldOrder, newLineOrderId);
                    popup.dismiss();
                }
            });
            popup.setWidth(ListPopupWindow.WRAP_CONTENT);
            popup.setHeight(ListPopupWindow.WRAP_CONTENT);
            popup.show();

        } else {
            // Non-group lines pass getChangedPrice, which is null unless a drag has finished with
            // a new price.
            callback.onLineAction(chartLine.getChangedPrice(), chartLine.getOrder(), lineOrderId);
        }
    }

}
