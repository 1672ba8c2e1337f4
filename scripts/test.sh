#!/usr/bin/env bash
# Starts the hosts the tests need (scripts/hosts.sh), then builds every module and runs all tests.
set -e
cd "$(dirname "$0")/.."
bash scripts/hosts.sh start
mvn -B -ntp install "$@"
