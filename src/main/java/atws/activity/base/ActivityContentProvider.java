/*
 * Supplies the subscription that holds an activity's content.
 */
package atws.activity.base;

import atws.shared.activity.base.BaseSubscription;

public interface ActivityContentProvider
{
    BaseSubscription getContent();
}
