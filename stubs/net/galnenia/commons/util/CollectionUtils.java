// Stand-in for the maker's library (net.galnenia.commons), written from this project's calls.
package net.galnenia.commons.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

public final class CollectionUtils {
	private CollectionUtils() {
	}

	/** Whether some item is accepted by the filter; a null filter accepts every item. */
	public static <T> boolean any(Collection<T> items, Filter<? super T> filter) throws Exception {
		if (items != null) {
			for (T item : items) {
				if (filter == null || filter.accept(item)) {
					return true;
				}
			}
		}
		return false;
	}

	/** The items of all the arrays in one array of their element type; null arrays are skipped. */
	@SuppressWarnings("unchecked")
	public static <T> T[] union(T[][] arrays) {
		int n = 0;
		for (T[] array : arrays) {
			n += array == null ? 0 : array.length;
		}
		T[] result = (T[])Array.newInstance(arrays.getClass().getComponentType().getComponentType(), n);
		n = 0;
		for (T[] array : arrays) {
			if (array != null) {
				System.arraycopy(array, 0, result, n, array.length);
				n += array.length;
			}
		}
		return result;
	}

	/**
	 * A base for maps that answer isEmpty, containsKey, get and put themselves (computed
	 * variables); it lists no entries of its own.
	 */
	public abstract static class SimpleMap implements Map<String, Object> {
		@Override
		public int size() {
			return 0;
		}

		@Override
		public boolean containsValue(Object value) {
			return false;
		}

		@Override
		public Object remove(Object key) {
			return null;
		}

		@Override
		public void putAll(Map<? extends String, ? extends Object> map) {
			for (Map.Entry<? extends String, ? extends Object> entry : map.entrySet()) {
				put(entry.getKey(), entry.getValue());
			}
		}

		@Override
		public void clear() {
		}

		@Override
		public Set<String> keySet() {
			return Collections.emptySet();
		}

		@Override
		public Collection<Object> values() {
			return Collections.emptyList();
		}

		@Override
		public Set<Map.Entry<String, Object>> entrySet() {
			return Collections.emptySet();
		}
	}
}
