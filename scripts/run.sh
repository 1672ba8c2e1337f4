#!/usr/bin/env bash
# Starts one program on this machine: scripts/run.sh eventbus|ompwork|membership|ompevent|activity|model
# (builds it first when its jar is missing; the hosts come from scripts/hosts.sh start).
set -e
cd "$(dirname "$0")/.."
case "$1" in
eventbus) m=001_com ;; ompwork) m=002_calnotor ;; membership) m=003_membership ;;
ompevent) m=011_ompevent ;; activity) m=007_omp ;; model) m=012_model ;;
*) echo "usage: $0 eventbus|ompwork|membership|ompevent|activity|model" >&2; exit 2 ;;
esac
jar=$(ls $m/target/$m-*-exec.jar 2>/dev/null | head -1)
[ -n "$jar" ] || { mvn -B -q -ntp install -DskipTests -pl $m -am; jar=$(ls $m/target/$m-*-exec.jar | head -1); }
shift
exec java --add-opens java.base/java.lang=ALL-UNNAMED -jar "$jar" "$@"
