#!/usr/bin/env bash
# MariaDB on 127.0.0.1:3306 (user root, no password), data under $HOSTS_DIR/mariadb.
# Each */src/main/resources/db/<database>.sql is loaded into <database> (created when missing).
DIR="$HOSTS_DIR/mariadb"
SOCK="$DIR/mysqld.sock"
mysql_() { mariadb --protocol=socket -S "$SOCK" -uroot "$@"; }
case "$1" in
start)
	if ! mysql_ -e 'select 1' >/dev/null 2>&1; then
		if [ ! -d "$DIR/data/mysql" ]; then
			mkdir -p "$DIR/data"
			mariadb-install-db --user=root --datadir="$DIR/data" --auth-root-authentication-method=normal >"$DIR/install.log" 2>&1
		fi
		nohup mariadbd --user=root --datadir="$DIR/data" --socket="$SOCK" --port=3306 --bind-address=127.0.0.1 \
			--pid-file="$DIR/mariadb.pid" --log-error="$DIR/error.log" --lower-case-table-names=1 \
			--character-set-server=utf8mb4 --collation-server=utf8mb4_general_ci --max-connections=500 >/dev/null 2>&1 &
		for i in $(seq 1 60); do mysql_ -e 'select 1' >/dev/null 2>&1 && break; sleep 1; done
	fi
	mysql_ -e "GRANT ALL ON *.* TO 'root'@'127.0.0.1' IDENTIFIED BY ''; GRANT ALL ON *.* TO 'root'@'localhost'; FLUSH PRIVILEGES;" 2>/dev/null || true
	for f in $(ls */src/main/resources/db/*.sql */src/test/resources/db/*.sql 2>/dev/null); do
		db=$(basename "$f" .sql)
		mysql_ -e "CREATE DATABASE IF NOT EXISTS \`$db\` DEFAULT CHARACTER SET utf8mb4"
		mysql_ "$db" <"$f"
	done
	echo "mariadb up"
	;;
stop)
	[ -f "$DIR/mariadb.pid" ] && kill "$(cat "$DIR/mariadb.pid")" 2>/dev/null || true
	;;
esac
