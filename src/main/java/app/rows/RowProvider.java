/*
 * Source of the RowList that a RowModel reads and modifies; subclasses decide how the list is
 * built.
 */
package app.rows;

public abstract class RowProvider {

    public abstract RowList getRows();
}
