#!/bin/sh
# Starts the app under Robolectric against the stand-in feed server: serves stubs/ on 127.0.0.1,
# runs the launcher (src/test/java/az/xeberler/reader/StartApp.kt) and stops the server again.
set -e
cd "$(dirname "$0")"
mkdir -p target
python3 -m http.server 8765 --bind 127.0.0.1 --directory stubs > target/stub-server.log 2>&1 &
server=$!
trap 'kill $server' EXIT
sleep 1
mvn -B -q test-compile surefire:test -Dtest=StartApp -Dxeberler.feed.url=http://127.0.0.1:8765/rss.xml
