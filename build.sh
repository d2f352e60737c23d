#!/usr/bin/env bash
# Builds the stand-ins, then the module (with its tests), then the example host.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q -f stubs/pom.xml install
mvn -B install
mvn -B -q -f example/pom.xml package
