#!/usr/bin/env bash
# Starts the stand-in forum server (log: server.log), then the app in Robolectric. Each line typed on standard
# input is one action (see README); the screen is printed after each.
set -euo pipefail
cd "$(dirname "$0")"
port=${PORT:-8089}
mvn -B -q package -DskipTests dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/host.classpath < /dev/null
java -cp "stubs/server/target/classes:$(cat app/target/host.classpath)" io.meldatix.dieselmobile.server.ForumServer "$port" < /dev/null > server.log 2>&1 &
server=$!
trap 'kill $server' EXIT
sleep 1
java --add-opens java.base/java.io=ALL-UNNAMED -Ddiesel.server="http://127.0.0.1:$port/" -Drobolectric.usePreinstrumentedJars=false \
  ${REMOTE_CONFIG:+-Ddiesel.remoteconfig="$REMOTE_CONFIG"} \
  -cp "app/target/test-classes:app/target/classes:$(cat app/target/host.classpath)" \
  org.junit.runner.JUnitCore io.meldatix.dieselmobile.host.AppHost 2> app.log
