#!/usr/bin/env bash
# The start: builds when needed, then runs the app under Robolectric against the SDK server
# stand-in, carrying out the lines read from standard input (see README).
set -e
cd "$(dirname "$0")/.."
if [ ! -f target/classpath.txt ] || [ -n "$(find src stubs pom.xml -newer target/classpath.txt -print -quit)" ]; then
  mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2
fi
exec java -Drobolectric.usePreinstrumentedJars=false \
  -cp "target/test-classes:target/classes:target/monitor/classes.jar:$(cat target/classpath.txt)" standin.AppConsole
