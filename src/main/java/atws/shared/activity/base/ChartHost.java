/*
 * Declares what a chart container offers: chart visibility switching, a title and refresh2.
 */
package atws.shared.activity.base;

public interface ChartHost {

    void setVisible(boolean aChart);

    String getTitle();

    void refresh2();
}
