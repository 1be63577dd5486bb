#!/usr/bin/env bash
# The start command: builds the app, starts the replacement server on 127.0.0.1:$PORT, then starts
# the app under Robolectric from its launcher and prints what the screen shows.
set -euo pipefail
cd "$(dirname "$0")/.."
PORT=${PORT:-8080}
URL="http://127.0.0.1:$PORT/1.3/"
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
java -cp "target/classes:$(cat target/classpath.txt)" stubserver.ChatServer "$PORT" &
SERVER=$!
trap 'kill $SERVER' EXIT
sleep 2
mvn -q -B surefire:test -Dtest=Start -Dthemechat.api.url="$URL" -Dthemechat.token.url="$URL"
