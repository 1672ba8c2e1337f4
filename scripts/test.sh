#!/usr/bin/env bash
# Starts the hosts the tests need (scripts/hosts.sh), builds and installs every module, then runs all tests:
# in two passes, so that every program's exec jar exists before a test starts another program (ProgramRunner).
set -e
cd "$(dirname "$0")/.."
bash scripts/hosts.sh start
mvn -B -ntp install -DskipTests "$@"
mvn -B -ntp surefire:test "$@"
