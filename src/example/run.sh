#!/usr/bin/env bash
# Starts the backend stand-in and the app under Robolectric against it for SECONDS (default 60),
# printing the app's log. Usage: bash src/example/run.sh [SECONDS]
set -euo pipefail
cd "$(dirname "$0")/../.."
python3 stubs/backend/server.py --port 18080 --prefix /api &
server=$!
trap 'kill $server' EXIT
mvn -q test -Dtest=PlayerHostExample -Dsurefire.failIfNoSpecifiedTests=false \
  -Dclient.baseUrl=http://127.0.0.1:18080/api -Dclient.secretKey=stand-in-secret \
  -Dexample.seconds="${1:-60}"
