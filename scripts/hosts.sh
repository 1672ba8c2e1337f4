#!/usr/bin/env bash
# Starts or stops, on this machine only, the hosts the programs and tests need:
# every scripts/hosts.d/*.sh is called with start|stop (in name order; stop in reverse).
set -e
cd "$(dirname "$0")/.."
export HOSTS_DIR="${HOSTS_DIR:-/tmp/calnotor-hosts}"
mkdir -p "$HOSTS_DIR"
case "$1" in
start) for f in scripts/hosts.d/*.sh; do echo "== $f start"; bash "$f" start; done ;;
stop) for f in $(ls -r scripts/hosts.d/*.sh); do bash "$f" stop || true; done ;;
*) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
