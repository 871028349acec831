#!/usr/bin/env bash
# Builds the app and runs its tests under Robolectric (the tests start the server stand-in).
set -euo pipefail
cd "$(dirname "$0")/.."
bash scripts/setup.sh
mvn -B test "$@"
