#!/usr/bin/env bash
# Starts the stand-in game server (players 1001:alice 1002:bob 1003:carol, HTTP 10101, socket 10102)
# and the charge server (http://localhost:8080/charge_server/) on this machine. Ctrl-C stops both.
set -e
cd "$(dirname "$0")"
mvn -q -B install -DskipTests
java -jar stubs/target/game-server-stub.jar 1001:alice 1002:bob 1003:carol &
stub=$!
trap 'kill $stub 2>/dev/null' EXIT
mvn -q -B -f 001_gallaza/pom.xml jetty:run
