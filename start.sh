#!/usr/bin/env bash
# Starts the app here: the pairing-API stand-in (stubs/pairing-server) on a free port, then
# MainActivity under Robolectric, its host here, pointed at it (StartApp).
# Usage: ./start.sh [CODE [PAIRINGS]]. With a CODE it is typed into the pairing dialog and OK pressed.
set -euo pipefail
cd "$(dirname "$0")"
pairings=${2:-stubs/pairing-server/pairings.properties}
log=$(mktemp)
java stubs/pairing-server/PairingServer.java 0 "$pairings" >"$log" 2>&1 &
server=$!
trap 'kill $server 2>/dev/null; rm -f "$log"' EXIT
port=
while [ -z "$port" ]; do
    kill -0 "$server" || { cat "$log"; exit 1; }
    sleep 0.2
    port=$(sed -n 's/.*127\.0\.0\.1:\([0-9]*\).*/\1/p' "$log")
done
export SCREENMATE_API=http://127.0.0.1:$port
if [ $# -ge 1 ]; then export SCREENMATE_CODE="$1"; fi
mvn -q -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
