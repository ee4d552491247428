#!/bin/bash
# Starts the app here: builds it, then runs the start's driver (stubs/server/stubs/UnityDriver),
# which starts the stub servers, creates MainActivity under Robolectric and plays Unity's part,
# one line of standard input at a time (see README.md).
set -e
cd "$(dirname "$0")/.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/test-classpath.txt -Dmdep.includeScope=test >&2
exec java -Drobolectric.usePreinstrumentedJars=false \
  -cp "target/test-classes:target/classes:target/aar/monitor/classes.jar:$(cat target/test-classpath.txt)" \
  org.junit.runner.JUnitCore stubs.UnityDriver
