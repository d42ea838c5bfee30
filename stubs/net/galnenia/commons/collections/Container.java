// Stand-in for the maker's library (net.galnenia.commons), written from this project's calls.
package net.galnenia.commons.collections;

import java.util.HashMap;
import java.util.Map;

/**
 * A cache of objects by name. An object is loaded on the first get; once expires ms have
 * passed since it was loaded or last checked, isExpired decides whether it is loaded again.
 */
public abstract class Container<T> {
	private final long expires;
	private final Map<String, Item<T>> items = new HashMap<>();

	private static class Item<T> {
		T value;
		long loadTime;
		long checkTime;
	}

	protected Container(long expires) {
		this.expires = expires;
	}

	/** The object of the name, loaded when missing or expired; null when load gives null (not kept). */
	public synchronized T get(String name) throws Exception {
		long now = System.currentTimeMillis();
		Item<T> item = items.get(name);
		if (item != null && now - item.checkTime >= expires) {
			if (isExpired(name, item.loadTime)) {
				item = null;
			} else {
				item.checkTime = now;
			}
		}
		if (item == null) {
			T value = load(name);
			if (value == null) {
				items.remove(name);
				return null;
			}
			item = new Item<>();
			item.value = value;
			item.loadTime = now;
			item.checkTime = now;
			items.put(name, item);
		}
		return item.value;
	}

	protected abstract T load(String name) throws Exception;

	/** Whether the object loaded at time must be loaded again; by default always. */
	protected boolean isExpired(String name, long time) throws Exception {
		return true;
	}
}
