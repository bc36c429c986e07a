/*
 * Single-method interface reporting whether the implementer's state is valid.
 */
package atws.shared.dialog;

interface ValidityCheck
{
    boolean isValid();
}
