#!/bin/sh
# Starts the program: the stand-in Dart side (stubs/dart/DartSide.java) reads calls from standard
# input. "./start.sh policy-server FILE TOKEN [PORT]" starts the stand-in policy server instead.
set -e
cd "$(dirname "$0")"
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt </dev/null >&2
main=dart.DartSide
if [ "$1" = policy-server ]; then main=policy.PolicyServer; shift; fi
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED \
    -cp "target/classes:target/test-classes:target/monitor/classes.jar:$(cat target/classpath.txt)" "$main" "$@"
