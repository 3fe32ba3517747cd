#!/usr/bin/env bash
# Test fixtures for the HTTPS test (run by Maven in generate-test-resources):
#  target/tls/server.p12      self-signed key pair, SAN = the API host names + localhost + 127.0.0.1
#  target/tls/truststore.p12  the JDK's CA certificates + that certificate   (-Djavax.net.ssl.trustStore)
#  target/tls/hosts           host names -> 127.0.0.1                        (-Djdk.net.hosts.file)
set -euo pipefail
OUT="${1:?usage: test-tls.sh <outdir>}"
HOSTS="${TEST_HOSTS:-api.service.example api.app-backend.example api.app-service.example api.app.example api.appservice.example api.matchapp.example api.moneyapp.example api.payments.example api.profile-service.example api.sample-app.example api.sample-service.example api.server.example api.thanks-app.example app.example dev.appservice.example links.app.example}"
mkdir -p "$OUT"
if [ ! -f "$OUT/server.p12" ] || [ "$0" -nt "$OUT/server.p12" ]; then
  san="dns:localhost,ip:127.0.0.1"
  for h in $HOSTS; do san="dns:$h,$san"; done
  first=${HOSTS%% *}
  rm -f "$OUT"/*.p12 "$OUT/server.cer"
  keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=$first" -ext "SAN=$san" \
    -keystore "$OUT/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null 2>&1
  keytool -exportcert -alias server -keystore "$OUT/server.p12" -storepass changeit -file "$OUT/server.cer" >/dev/null 2>&1
  JH=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")}
  if [ -f "$JH/lib/security/cacerts" ]; then
    keytool -importkeystore -noprompt -srckeystore "$JH/lib/security/cacerts" -srcstorepass changeit \
      -destkeystore "$OUT/truststore.p12" -deststoretype PKCS12 -deststorepass changeit >/dev/null 2>&1 || true
  fi
  keytool -importcert -noprompt -alias test-server -file "$OUT/server.cer" \
    -keystore "$OUT/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
fi
{ echo "127.0.0.1 localhost"; for h in $HOSTS; do echo "127.0.0.1 $h"; done; } > "$OUT/hosts"
echo "test-tls: $OUT ($HOSTS)"
