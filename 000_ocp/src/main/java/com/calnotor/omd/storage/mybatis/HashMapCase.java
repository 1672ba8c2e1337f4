package com.calnotor.omd.storage.mybatis;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A HashMap whose String keys ignore case (they are kept in lower case): rows and MyBatis parameter
 * maps read the same whatever case the database or the caller gives a column name.
 */
public class HashMapCase<K, V> extends HashMap<K, V> {
	private static final long serialVersionUID = 1L;

	@SuppressWarnings("unchecked")
	private K fold(Object key) {
		return key instanceof String ? (K) ((String) key).toLowerCase(Locale.ROOT) : (K) key;
	}

	@Override
	public V put(K key, V value) {
		return super.put(fold(key), value);
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> m) {
		for (Map.Entry<? extends K, ? extends V> e : m.entrySet()) {
			put(e.getKey(), e.getValue());
		}
	}

	@Override
	public V get(Object key) {
		return super.get(fold(key));
	}

	@Override
	public V getOrDefault(Object key, V defaultValue) {
		return super.getOrDefault(fold(key), defaultValue);
	}

	@Override
	public boolean containsKey(Object key) {
		return super.containsKey(fold(key));
	}

	@Override
	public V remove(Object key) {
		return super.remove(fold(key));
	}
}
