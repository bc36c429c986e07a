package app;

/**
 * LRU cache implemented with two arrays: values and keys. They serve as bind
 * between values and keys. Newly added and referenced values are placed in the
 * top.
 */
public class LruCache {

	/**
	 * Slot 0 holds the most recently used entry. Lookups scan all slots, so cost grows linearly
	 * with capacity.
	 */
	private int capacity;
	private Object[] keys;
	private Object[] values;

	public LruCache(int capacity) {
		this.capacity = capacity;
		keys = new Object[capacity];
		values = new Object[capacity];
	}

	/**
	 * Locate the value by the key. Level up the value if found. return null if
	 * matching key is not found
	 */
	public Object getAndPromote(Object key) {
		Object value = null;

		if (key != null) {
			for (int i = 0; i < capacity; i++) {
				if (key.equals(keys[i])) {
					value = values[i];
					// Shifts the entries above the hit down by one, keeping their order, and moves
					// the hit to slot 0.
					for (int j = i; j >= 1; j--) {
						keys[j] = keys[j - 1];
						values[j] = values[j - 1];
					}
					keys[0] = key;
					values[0] = value;
					break;
				}
			}
		}

		return value;
	}

	/**
	 * Put value into the cache and bind it with the corresponding key. If
	 * matching key is found it will be replaced with the new one. Otherwise the
	 * last value in cache will be dropped out to avoid overflow. New item is
	 * placed in the top.
	 */
	public void put(Object key, Object value) {
		// The hit is already moved to slot 0. A stored null value counts as a miss, so its key is
		// added a second time.
		if (getAndPromote(key) != null) {
			values[0] = value;
		} else {
			// When the cache is full, the entry in the last slot is dropped.
			for (int i = capacity - 1; i >= 1; i--) {
				keys[i] = keys[i - 1];
				values[i] = values[i - 1];
			}
			keys[0] = key;
			values[0] = value;
		}
	}
	
	public void clear() {
		for (int i = 0; i < capacity; i++) {
			keys[i] = null;
			values[i] = null;
		}
	}
}
