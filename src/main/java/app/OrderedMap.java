package app;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Remembers the order in which keys were first added; values are replaced without moving their
 * key.
 */
public class OrderedMap {
  private final Vector keys = new Vector();
  private final Hashtable values = new Hashtable();

  public synchronized Object put(Object obj, Object obj1) {
    // The linear search makes put take O(n) time; a key that is already present keeps its first
    // position.
    if (this.keys.indexOf(obj) == -1) {
      this.keys.addElement(obj);
    }

    return this.values.put(obj, obj1);
  }

  public synchronized Enumeration keyEnumeration() {
    return this.keys.elements();
  }

  /**
   * Not synchronized, but the Hashtable it reads from is itself synchronized.
   */
  public Object get(Object obj) {
    return this.values.get(obj);
  }
}
