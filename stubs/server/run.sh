#!/bin/sh
# Starts the replacement of the app's servers (stubs/server/ReplacementServer.java) on 127.0.0.1:80/443.
# Run from the repository root (needs root or CAP_NET_BIND_SERVICE for ports 80/443). Extra -D options pass through.
set -e
cd "$(dirname "$0")/../.."
GSON=$(find ~/.m2/repository/com/google/code/gson/gson/2.10.1 -name 'gson-2.10.1.jar' | head -1)
OUT=target/server-classes
mkdir -p "$OUT"
javac -d "$OUT" -cp "$GSON" stubs/server/*.java
exec java -cp "$OUT:$GSON" -Dserver.truststore=target/server-truststore.p12 "$@" server.ReplacementServer
