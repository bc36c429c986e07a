/*
 * Supplies the root activity holder that serves as a data source.
 */
package atws.activity.base;

import atws.helper.RootActivityHolder;

public interface DataProvider
{
    RootActivityHolder getDataSource();
}
