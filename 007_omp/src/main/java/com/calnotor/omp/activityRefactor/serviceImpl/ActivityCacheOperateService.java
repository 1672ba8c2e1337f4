/*
 * Implements the activity cache service over one lazily created JedisPool: each method borrows a
 * connection through redis(), runs one Redis command and returns its reply. saveCacheByKey and
 * getObject use UTF-8 byte keys for serialized objects, while counters, locks, lists and sorted
 * sets use the String-key commands.
 */
package com.calnotor.omp.activityRefactor.serviceImpl;

import com.calnotor.ocp.common.SerializeUtil.SerializeUtil;
import com.calnotor.ocp.common.util.EnviromentUtil;
import com.calnotor.omp.activityRefactor.service.IActivityCacheOperateService;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.springframework.stereotype.Service;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

/**
 * IActivityCacheOperateService on the Redis of settings calnotor.redis.host and calnotor.redis.port
 * (the one JedisManager uses, so lists pushed there are seen here). Objects are kept Java-serialized.
 */
@Service
public class ActivityCacheOperateService implements IActivityCacheOperateService {

	/**
	 * volatile so the double-checked creation in redis() publishes a fully built pool to other
	 * threads.
	 */
	private volatile JedisPool pool;

	private <T> T redis(Function<Jedis, T> op) {
		// Host and port are read on first use only, so later changes to the settings are not seen.
		// The second null check inside the lock stops two threads from each creating a pool.
		if (pool == null) {
			synchronized (this) {
				if (pool == null) {
					pool = new JedisPool(new JedisPoolConfig(), EnviromentUtil.getProperty("calnotor.redis.host", "127.0.0.1"),
							Integer.parseInt(EnviromentUtil.getProperty("calnotor.redis.port", "6379")));
				}
			}
		}
		// try-with-resources closes the Jedis, which returns it to the pool even when the command
		// throws.
		try (Jedis jedis = pool.getResource()) {
			return op.apply(jedis);
		}
	}

	private static byte[] bytes(String key) {
		return key.getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public void saveCacheByKey(String key, int seconds, Object value) {
		byte[] data = SerializeUtil.serialize(value);
		// seconds of 0 or less stores without expiry; 60 sets a 60-second time to live through
		// SETEX.
		redis(j -> seconds > 0 ? j.setex(bytes(key), seconds, data) : j.set(bytes(key), data));
	}

	@Override
	public Object getObject(String key) {
		byte[] data = redis(j -> j.get(bytes(key)));
		// A missing key gives null without deserializing.
		return data == null ? null : SerializeUtil.unserialize(data);
	}

	@Override
	public long delCacheByKey(String key) {
		return redis(j -> j.del(key));
	}

	@Override
	public long expire(String key, int seconds) {
		return redis(j -> j.expire(key, seconds));
	}

	@Override
	public long incrByStr(String key) {
		return redis(j -> j.incr(key));
	}

	@Override
	public Set<String> keys(String pattern) {
		return redis(j -> j.keys(pattern));
	}

	@Override
	public boolean lock(String key, int seconds) {
		// SET with NX and EX replies OK only when the key is absent, so true means this caller
		// took the lock for the given seconds; an existing key gives a null reply and false.
		return "OK".equals(redis(j -> j.set(key, "1", "NX", "EX", seconds)));
	}

	@Override
	public long lpush(String key, String... values) {
		return redis(j -> j.lpush(key, values));
	}

	@Override
	public long llen(String key) {
		return redis(j -> j.llen(key));
	}

	@Override
	public List<String> lrange(String key, int start, int end) {
		// Redis range ends are inclusive and may be negative from the tail: 0 to -1 returns the
		// whole list.
		return redis(j -> j.lrange(key, start, end));
	}

	@Override
	public long lrem(String key, int count, String value) {
		// Redis removes up to count matches from the head when count is positive, from the tail
		// when negative, and all matches when 0.
		return redis(j -> j.lrem(key, count, value));
	}

	@Override
	public String rpop(String key) {
		return redis(j -> j.rpop(key));
	}

	@Override
	public long zadd(String key, long score, String member) {
		return redis(j -> j.zadd(key, score, member));
	}

	@Override
	public long zcard(String key) {
		return redis(j -> j.zcard(key));
	}

	@Override
	public Set<String> zrange(String key, int start, long end) {
		return redis(j -> j.zrange(key, start, end));
	}

	@Override
	public long zrem(String key, String member) {
		return redis(j -> j.zrem(key, member));
	}
}
