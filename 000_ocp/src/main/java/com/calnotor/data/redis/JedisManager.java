package com.calnotor.data.redis;

import com.calnotor.ocp.common.util.EnviromentUtil;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

/** Redis through a Jedis pool on settings calnotor.redis.host (127.0.0.1) and calnotor.redis.port (6379). */
public class JedisManager {
	private static volatile JedisPool pool;

	/**
	 * Double-checked lazy creation. The volatile field makes sure a thread that skips the lock
	 * sees a fully built pool, and the pool is created at most once.
	 */
	static JedisPool getPool() {
		if (pool == null) {
			synchronized (JedisManager.class) {
				if (pool == null) {
					pool = new JedisPool(new JedisPoolConfig(), EnviromentUtil.getProperty("calnotor.redis.host", "127.0.0.1"),
							Integer.parseInt(EnviromentUtil.getProperty("calnotor.redis.port", "6379")));
				}
			}
		}
		return pool;
	}

	/** Pushes the values to the head of the list key; returns the list's new length. */
	public static Long lpush(String key, String... values) {
		// Closing a pooled Jedis returns it to the pool, so every call gives its connection back,
		// even when lpush fails.
		try (Jedis jedis = getPool().getResource()) {
			return jedis.lpush(key, values);
		}
	}
}
