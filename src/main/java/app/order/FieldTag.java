/*
 * Holds a fixed integer id and a name; getName and getDescription both return the name.
 */
package app.order;

public class FieldTag {
	private final int id;
	private final String name;

	public int getId() { return id; }
	public String getName() { return name; }
	public String getDescription() { return name; }

	public FieldTag(int i, String n) {
		id = i;
		name = n;
	}
}
