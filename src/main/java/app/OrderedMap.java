/*
 * Map that remembers the order in which keys were first put, backed by a Vector of keys and a
 * Hashtable of values.
 */
package app;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class OrderedMap {
  private final Vector keys = new Vector();
  private final Hashtable values = new Hashtable();

  /**
   * Putting an existing key again replaces its value but keeps its first position; returns the
   * previous value, or null.
   */
  public synchronized Object put(Object key, Object value) {
    if (this.keys.indexOf(key) == -1) {
      this.keys.addElement(key);
    }

    return this.values.put(key, value);
  }

  public synchronized Enumeration keyEnumeration() {
    return this.keys.elements();
  }

  public Object get(Object key) {
    return this.values.get(key);
  }
}
