/*
 * Callback that takes an expand or collapse request as a boolean.
 */
package atws.activity.base;

public interface ExpandableListener
{
    void setExpanded( boolean expand );
}
