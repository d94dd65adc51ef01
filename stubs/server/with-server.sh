#!/usr/bin/env bash
# Runs a command while the stand-in server (Server.java) is up: makes its TLS certificate and the
# clients' trust store with keytool when missing, starts the server in its own JVM, waits for it,
# runs the command, stops the server and exits with the command's status.
#   bash stubs/server/with-server.sh mvn -B test
set -u
here=$(cd "$(dirname "$0")" && pwd)
tls="$here/tls"
if [ ! -f "$tls/trust.p12" ]; then
  mkdir -p "$tls"
  rm -f "$tls/server.p12" "$tls/server.cer"
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=m.gameapi.example" \
    -ext "SAN=dns:m.sdk-api.example,dns:m.gameapi.example,dns:api.example,dns:m.payapi.example,dns:m.upgrade-api.example,dns:ptlogin.gameportal.example" \
    -keystore "$tls/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null 2>&1 || exit 1
  keytool -exportcert -rfc -alias stub -keystore "$tls/server.p12" -storepass changeit -file "$tls/server.cer" >/dev/null 2>&1 || exit 1
  keytool -importcert -noprompt -alias stub -file "$tls/server.cer" -keystore "$tls/trust.p12" \
    -storetype PKCS12 -storepass changeit >/dev/null 2>&1 || exit 1
fi
mkdir -p "$here/run"
rm -f "$here/run/collect.log"
java -Dstub.home="$here" "$here/Server.java" > "$here/run/server.log" 2>&1 &
pid=$!
trap 'kill $pid 2>/dev/null; wait $pid 2>/dev/null' EXIT
for _ in $(seq 1 120); do
  grep -q "listening" "$here/run/server.log" 2>/dev/null && break
  kill -0 $pid 2>/dev/null || { echo "stand-in server failed to start:"; cat "$here/run/server.log"; exit 1; }
  sleep 0.5
done
grep -q "listening" "$here/run/server.log" || { echo "stand-in server did not start"; exit 1; }
"$@"
