#!/usr/bin/env bash
# Makes the stand-in backend's TLS key (a self-signed certificate naming every host of
# stubs/standin/hosts) and a trust store holding that certificate, for the JVM that runs the app.
# usage: standin-tls.sh <basedir> <target>
set -euo pipefail
base=$1 out=$2/standin
[ -f "$out/trust.p12" ] && [ "$out/trust.p12" -nt "$base/stubs/standin/hosts" ] && exit 0
rm -rf "$out" && mkdir -p "$out"
san=$(awk '!/^#/ && NF >= 2 {printf "%sdns:%s", sep, $2; sep=","}' "$base/stubs/standin/hosts")
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=standin \
  -ext "SAN=$san" -keystore "$out/server.p12" -storetype PKCS12 -storepass standin -keypass standin >/dev/null 2>&1
keytool -exportcert -alias standin -keystore "$out/server.p12" -storepass standin -file "$out/standin.crt" >/dev/null 2>&1
keytool -importcert -noprompt -alias standin -file "$out/standin.crt" -keystore "$out/trust.p12" \
  -storetype PKCS12 -storepass standin >/dev/null 2>&1
