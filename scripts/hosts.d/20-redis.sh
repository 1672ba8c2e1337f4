#!/usr/bin/env bash
# Redis on 127.0.0.1:6379 (program E) and memcached on 127.0.0.1:11211 (the platform cache).
case "$1" in
start)
	redis-cli -h 127.0.0.1 ping >/dev/null 2>&1 || redis-server --bind 127.0.0.1 --port 6379 --daemonize yes \
		--save '' --dir "$HOSTS_DIR" --logfile "$HOSTS_DIR/redis.log"
	pgrep -x memcached >/dev/null || memcached -u root -l 127.0.0.1 -p 11211 -d -P "$HOSTS_DIR/memcached.pid"
	echo "redis, memcached up"
	;;
stop)
	redis-cli -h 127.0.0.1 shutdown nosave 2>/dev/null || true
	[ -f "$HOSTS_DIR/memcached.pid" ] && kill "$(cat "$HOSTS_DIR/memcached.pid")" 2>/dev/null || true
	;;
esac
