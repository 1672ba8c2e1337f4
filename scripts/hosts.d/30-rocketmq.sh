#!/usr/bin/env bash
# The real RocketMQ 4.9.7 name server (127.0.0.1:9876) and one broker (127.0.0.1:10911), fetched from
# Maven Central through scripts/rocketmq/pom.xml and run from a ROCKETMQ_HOME under $HOSTS_DIR.
set -e
RH="$HOSTS_DIR/rocketmq"
JAVA_OPTS="-Xms128m -Xmx512m -Duser.home=$RH --add-opens java.base/java.nio=ALL-UNNAMED
	--add-opens java.base/sun.nio.ch=ALL-UNNAMED --add-exports java.base/sun.nio.ch=ALL-UNNAMED
	--add-opens java.base/java.lang=ALL-UNNAMED --add-opens java.base/jdk.internal.misc=ALL-UNNAMED --add-opens java.base/jdk.internal.ref=ALL-UNNAMED --add-exports java.base/jdk.internal.ref=ALL-UNNAMED"
alive() { [ -f "$RH/$1.pid" ] && kill -0 "$(cat "$RH/$1.pid")" 2>/dev/null; }
logback() {
	cat > "$RH/conf/logback_$1.xml" <<XML
<configuration>
	<appender name="FILE" class="ch.qos.logback.core.FileAppender">
		<file>$RH/logs/$1.log</file>
		<encoder><pattern>%d{yyy-MM-dd HH:mm:ss,SSS} %p %c{0} - %m%n</pattern></encoder>
	</appender>
	<root level="INFO"><appender-ref ref="FILE"/></root>
</configuration>
XML
}
# Starts class $2 as $1 and waits (60 s at most) for its "boot success" line.
launch() {
	alive "$1" && return 0
	nohup java $JAVA_OPTS -cp "$(cat "$RH/cp.txt")" "$2" "${@:3}" > "$RH/logs/$1.out" 2>&1 &
	echo $! > "$RH/$1.pid"
	for _ in $(seq 60); do
		grep -q "boot success" "$RH/logs/$1.out" && return 0
		alive "$1" || break
		sleep 1
	done
	echo "rocketmq $1 did not start:" >&2; tail -20 "$RH/logs/$1.out" >&2; exit 1
}
case "$1" in
start)
	mkdir -p "$RH/conf" "$RH/logs" "$RH/store"
	[ -s "$RH/cp.txt" ] || mvn -q -B -f scripts/rocketmq/pom.xml dependency:build-classpath -Dmdep.outputFile="$RH/cp.txt"
	logback namesrv; logback broker; logback tools
	printf 'listenPort=9876\nkvConfigPath=%s\n' "$RH/store/kvConfig.json" > "$RH/conf/namesrv.properties"
	cat > "$RH/conf/broker.conf" <<CONF
brokerClusterName=DefaultCluster
brokerName=broker-a
brokerId=0
brokerIP1=127.0.0.1
listenPort=10911
namesrvAddr=127.0.0.1:9876
autoCreateTopicEnable=true
storePathRootDir=$RH/store
storePathCommitLog=$RH/store/commitlog
mappedFileSizeCommitLog=67108864
flushDiskType=ASYNC_FLUSH
CONF
	export ROCKETMQ_HOME="$RH"
	launch namesrv org.apache.rocketmq.namesrv.NamesrvStartup -c "$RH/conf/namesrv.properties"
	launch broker org.apache.rocketmq.broker.BrokerStartup -c "$RH/conf/broker.conf" -n 127.0.0.1:9876
	# the programs' topics exist before any consumer starts, so none waits for a route to appear
	pids=""
	for t in TASK_MESSAGE POST_POPEVENT_AUDIT POST_MEVENT_CHANGE BATCHADDCOUPON RETRYADDCOUPON SALEORDERS \
		MEMBERSHIP_BUY_AWARD MEMBERSHIP_PAY_REVERSE tp-membership-order tp-membership-expire ACTREVERSEBYORDER \
		ASSEMBLE_SEND JOINEVENT JOINEVENT_SEND; do
		java $JAVA_OPTS -cp "$(cat "$RH/cp.txt")" org.apache.rocketmq.tools.command.MQAdminStartup updateTopic \
			-n 127.0.0.1:9876 -b 127.0.0.1:10911 -t "$t" >>"$RH/logs/topics.out" 2>&1 || echo "topic $t not created" >&2 &
		pids="$pids $!"
	done
	wait $pids
	echo "rocketmq namesrv 127.0.0.1:9876, broker 127.0.0.1:10911 up"
	;;
stop)
	for p in broker namesrv; do
		if alive "$p"; then
			kill "$(cat "$RH/$p.pid")"
			for _ in $(seq 30); do alive "$p" || break; sleep 1; done
		fi
		rm -f "$RH/$p.pid"
	done
	;;
esac
