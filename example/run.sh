#!/usr/bin/env bash
# Starts the stand-in server and the example game under Robolectric; the game prints what each
# SDK callback gets, one line each ("[game] ..."), and the host says what it does ("[host] ...").
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/example.classpath
bash stubs/server/with-server.sh java -Drobolectric.usePreinstrumentedJars=false \
  -Djdk.net.hosts.file=stubs/hosts \
  -Djavax.net.ssl.trustStore=stubs/server/tls/trust.p12 -Djavax.net.ssl.trustStorePassword=changeit \
  -cp "target/test-classes:target/classes:target/monitor/classes.jar:$(cat target/example.classpath)" \
  cn.m4399.operate.example.ExampleHost
