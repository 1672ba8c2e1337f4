#!/usr/bin/env bash
# The stand-in for the outside services (stubs/outside-services) on 127.0.0.1:18090.
PORT=18090
DIR=stubs/outside-services
PID="$HOSTS_DIR/outside-services.pid"
case "$1" in
start)
	curl -s -m 2 -o /dev/null "http://127.0.0.1:$PORT/rest" && { echo "outside-services up"; exit 0; }
	if [ ! -f "$DIR/target/outside-services-1.0.0.jar" ] || [ ! -f "$DIR/target/cp.txt" ]; then
		mvn -q -B -f "$DIR/pom.xml" package dependency:build-classpath -DskipTests -Dmdep.outputFile="$PWD/$DIR/target/cp.txt" || exit 1
	fi
	setsid nohup java -cp "$DIR/target/outside-services-1.0.0.jar:$(cat "$DIR/target/cp.txt")" \
		com.calnotor.stubs.outside.OutsideServices $PORT >"$HOSTS_DIR/outside-services.log" 2>&1 </dev/null &
	echo $! >"$PID"
	for i in $(seq 1 50); do
		curl -s -m 2 -o /dev/null "http://127.0.0.1:$PORT/rest" && { echo "outside-services up"; exit 0; }
		sleep 0.2
	done
	echo "outside-services did not start, see $HOSTS_DIR/outside-services.log" >&2; exit 1
	;;
stop)
	[ -f "$PID" ] && kill "$(cat "$PID")" 2>/dev/null; rm -f "$PID"
	;;
esac
