#!/bin/bash
# Starts the app on the stand-in phone (Robolectric) against the stand-in server, reading typed
# commands from standard input. Usage: ./start.sh [data file] [device id]
set -e
cd "$(dirname "$0")"
mvn -q -B -o test-compile </dev/null 2>/dev/null || mvn -q -B test-compile </dev/null
[ target/cp.txt -nt pom.xml ] || mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test </dev/null >/dev/null
exec java -Drobolectric.usePreinstrumentedJars=false -Xmx3g -cp "target/test-classes:target/classes:$(cat target/cp.txt)" stub.device.Start "$@"
