#!/usr/bin/env bash
# Starts the app: the server stand-in on 127.0.0.1:8787, then MainActivity under Robolectric
# pointed at it. Prints the texts of the screen it shows and saves it as target/screen.png.
set -euo pipefail
cd "$(dirname "$0")/.."
bash scripts/setup.sh
PORT=${PORT:-8787}
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test
java -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" com.brivofen.stub.ApiServerStub "$PORT" "$@" \
  > target/stub.log 2>&1 &
STUB=$!
trap 'kill $STUB 2>/dev/null' EXIT
for _ in $(seq 50); do grep -q "API stand-in on" target/stub.log 2>/dev/null && break; sleep 0.2; done
mvn -B -q surefire:test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false \
  -Dbrivofen.apiBaseUrl="http://127.0.0.1:$PORT/" -DtrimStackTrace=false
