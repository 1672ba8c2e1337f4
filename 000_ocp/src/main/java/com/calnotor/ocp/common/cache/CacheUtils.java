package com.calnotor.ocp.common.cache;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.calnotor.ocp.common.util.EnviromentUtil;

import net.rubyeye.xmemcached.GetsResponse;
import net.rubyeye.xmemcached.MemcachedClient;
import net.rubyeye.xmemcached.XMemcachedClientBuilder;
import net.rubyeye.xmemcached.utils.AddrUtil;

/**
 * The shared cache: memcached (servers from setting calnotor.memcached.servers, default
 * 127.0.0.1:11211) through xmemcached, or a named in-process region (getInMemUtils). Cache
 * failures are logged and read as a miss: getData gives null, putData gives null instead of the key.
 */
public class CacheUtils {
	protected static final Logger logger = LoggerFactory.getLogger(CacheUtils.class);

	/** memcached reads expiry times above 30 days as a unix time, so longer ones are converted. */
	static final int MAX_RELATIVE_EXP = 60 * 60 * 24 * 30;

	private static volatile MemcachedClient client;
	private static final CacheUtils cacheUtils = new CacheUtils();
	private static final Map<String, CacheUtils> inMemUtils = new ConcurrentHashMap<String, CacheUtils>();
	/** Keys this process wrote to memcached, so deleteBatch can find them by prefix. */
	private static final Set<String> writtenKeys = ConcurrentHashMap.newKeySet();

	protected CacheUtils() {
	}

	public static CacheUtils getCacheUtils() {
		return cacheUtils;
	}

	/** An in-process cache region (e.g. "OBJ"); values are kept as they are, not copied. */
	public static CacheUtils getInMemUtils(String region) {
		// One region per name, created once even when the first calls come at the same time.
		return inMemUtils.computeIfAbsent(region, r -> new InMemCache());
	}

	protected static MemcachedClient getClient() throws Exception {
		// Double-checked locking: the volatile field makes the built client visible to every
		// thread, and only one client is built per process.
		if (client == null) {
			synchronized (CacheUtils.class) {
				if (client == null) {
					String servers = EnviromentUtil.getProperty("calnotor.memcached.servers", "127.0.0.1:11211");
					// The setting may separate servers with commas, but AddrUtil splits on spaces,
					// e.g. "a:11211,b:11211" becomes "a:11211 b:11211".
					client = new XMemcachedClientBuilder(AddrUtil.getAddresses(servers.replace(',', ' '))).build();
				}
			}
		}
		return client;
	}

	static int expiry(int seconds) {
		// Up to 30 days (2,592,000 s) seconds pass as they are, and negatives become 0, meaning no
		// expiry. Longer times become now in unix seconds plus seconds, e.g. 40 days gives now +
		// 3,456,000.
		return seconds > MAX_RELATIVE_EXP ? (int) (System.currentTimeMillis() / 1000) + seconds : Math.max(seconds, 0);
	}

	public Object getData(String key) {
		try {
			return getClient().get(key);
		} catch (Exception e) {
			logger.error("cache get {} failed: {}", key, e.getMessage());
			return null;
		}
	}

	/** Stores value for seconds (0 = no expiry) and returns the key, or null when it failed. */
	public String putData(String key, Object value, int seconds) {
		try {
			if (getClient().set(key, expiry(seconds), value)) {
				writtenKeys.add(key);
				return key;
			}
		} catch (Exception e) {
			logger.error("cache put {} failed: {}", key, e.getMessage());
		}
		return null;
	}

	/**
	 * Stores value only when key is absent (atomic); true when this call stored it. Unlike the other
	 * calls it throws IllegalStateException when the cache cannot be reached.
	 */
	public boolean addData(String key, Object value, int seconds) {
		boolean added;
		try {
			added = getClient().add(key, expiry(seconds), value);
		} catch (Exception e) {
			throw new IllegalStateException("cache add " + key + " failed: " + e.getMessage(), e);
		}
		if (added) {
			writtenKeys.add(key);
		}
		return added;
	}

	public boolean deleteData(String key) {
		try {
			// The key is dropped from writtenKeys before the delete, so it is forgotten even when
			// the delete fails.
			writtenKeys.remove(key);
			return getClient().delete(key);
		} catch (Exception e) {
			logger.error("cache delete {} failed: {}", key, e.getMessage());
			return false;
		}
	}

	/** Deletes the keys under prefix that this process wrote; returns how many were deleted. */
	public Object deleteBatch(String prefix) {
		int n = 0;
		// The concurrent key set allows the removals that deleteData makes while this loop runs.
		for (String key : writtenKeys) {
			if (key.startsWith(prefix) && deleteData(key)) {
				n++;
			}
		}
		return n;
	}

	/** A new unique key under prefix. */
	public String buildCachedKey(String prefix) {
		return prefix + UUID.randomUUID().toString().replace("-", "");
	}

	/** Stores value under a new key built from prefix; returns the key, or null when it failed. */
	public String putDataPrefix(String prefix, Object value, int seconds) {
		return putData(buildCachedKey(prefix), value, seconds);
	}

	/** getData that adds "cache get:&lt;ms&gt;" to elapsed (when not null). */
	public Object getDataByElapsed(String key, List<Object> elapsed) {
		long start = System.currentTimeMillis();
		Object value = getData(key);
		if (elapsed != null) {
			elapsed.add("cache get:" + (System.currentTimeMillis() - start));
		}
		return value;
	}

	/** putData that adds "cache put:&lt;ms&gt;" to elapsed (when not null). */
	public void putDataByElapsed(String key, Object value, int seconds, List<Object> elapsed) {
		long start = System.currentTimeMillis();
		putData(key, value, seconds);
		if (elapsed != null) {
			elapsed.add("cache put:" + (System.currentTimeMillis() - start));
		}
	}

	/** The value with its CAS token (memcached gets), or null when the key is absent or unreachable. */
	public GetsResponse<Object> getCasData(String key) {
		try {
			return getClient().gets(key);
		} catch (Exception e) {
			logger.error("cache gets {} failed: {}", key, e.getMessage());
			return null;
		}
	}

	/** Stores value only if the entry still has the CAS token cas; false when another write came first. */
	public boolean putbyCas(String key, Object value, int seconds, long cas) {
		try {
			return getClient().cas(key, expiry(seconds), value, cas);
		} catch (Exception e) {
			logger.error("cache cas {} failed: {}", key, e.getMessage());
			return false;
		}
	}

	/** An in-process region: entries with their expiry time in milliseconds (0 = none). */
	static class InMemCache extends CacheUtils {
		private final Map<String, Object[]> data = new ConcurrentHashMap<String, Object[]>();

		@Override
		public Object getData(String key) {
			Object[] entry = data.get(key);
			if (entry == null) {
				return null;
			}
			// entry[1] is always the Long set by entry(). An expired entry is removed only if it
			// is still the same array, so a newer put under the key is kept.
			long exp = (Long) entry[1];
			if (exp > 0 && exp < System.currentTimeMillis()) {
				data.remove(key, entry);
				return null;
			}
			return entry[0];
		}

		private Object[] entry(Object value, int seconds) {
			// The 1000L keeps the product in long, because int seconds * 1000 overflows above
			// 2,147,483 s. E.g. 60 gives now + 60,000 ms, and 0 or less gives 0, which never
			// expires.
			return new Object[] { value, seconds > 0 ? System.currentTimeMillis() + seconds * 1000L : 0L };
		}

		@Override
		public String putData(String key, Object value, int seconds) {
			// A null value is not stored, because getData's null already means a miss.
			if (value == null) {
				return null;
			}
			data.put(key, entry(value, seconds));
			return key;
		}

		@Override
		public boolean addData(String key, Object value, int seconds) {
			// Reading first drops an expired entry, so putIfAbsent can take its place.
			getData(key);
			return value != null && data.putIfAbsent(key, entry(value, seconds)) == null;
		}

		@Override
		public boolean deleteData(String key) {
			return data.remove(key) != null;
		}

		@Override
		public Object deleteBatch(String prefix) {
			int n = 0;
			for (String key : data.keySet()) {
				if (key.startsWith(prefix) && deleteData(key)) {
					n++;
				}
			}
			return n;
		}

		@Override
		public GetsResponse<Object> getCasData(String key) {
			// There are no CAS tokens in process, so CAS calls on a region always throw.
			throw new UnsupportedOperationException("CAS needs the memcached cache");
		}

		@Override
		public boolean putbyCas(String key, Object value, int seconds, long cas) {
			throw new UnsupportedOperationException("CAS needs the memcached cache");
		}
	}
}
