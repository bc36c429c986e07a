/*
 * Contract for keys that have a name and a version number.
 */
package app.core.model;

public interface TypedKey
{
	String getName();

	int getVersion();
}
