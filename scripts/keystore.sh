#!/usr/bin/env bash
# Makes the TLS key of the test backend (https://localhost:8443) and a trust store holding its certificate:
# target/keystore.jks (alias localhost) and target/truststore.jks, both with password changeit.
# The backend replacement reads the key store; surefire passes the trust store as -Djavax.net.ssl.trustStore. Never committed.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p "$t"
[ -f "$t/keystore.jks" ] && [ -f "$t/truststore.jks" ] && exit 0
rm -f "$t/keystore.jks" "$t/truststore.jks" "$t/localhost.cer"
keytool -genkeypair -keystore "$t/keystore.jks" -storetype JKS -storepass changeit -keypass changeit \
  -alias localhost -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost -ext SAN=dns:localhost -noprompt
keytool -exportcert -keystore "$t/keystore.jks" -storepass changeit -alias localhost -file "$t/localhost.cer"
keytool -importcert -keystore "$t/truststore.jks" -storetype JKS -storepass changeit -alias localhost \
  -file "$t/localhost.cer" -noprompt
echo "keystore: target/keystore.jks, target/truststore.jks"
