/*
 * A concrete Row with no type arguments that keeps all of Row's defaults.
 */
package app.rows;

public class BaseRow extends Row {
}
