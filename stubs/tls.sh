#!/usr/bin/env bash
# Stand-in TLS for the stand-in servers: a self-signed certificate for every name in stubs/hosts.
# The one PKCS12 file is the servers' key store and the trust store of the JVMs that call them
# (surefire's argLine). Usage: tls.sh OUT.p12 (does nothing when OUT.p12 exists).
set -euo pipefail
out=$1
[ -f "$out" ] && exit 0
dir=$(cd "$(dirname "$0")" && pwd)
san=$(awk '!/^#/ && NF > 1 { printf "%sdns:%s", sep, $2; sep = "," }' "$dir/hosts")
mkdir -p "$(dirname "$out")"
keytool -genkeypair -alias stubs -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stubs \
  -ext "SAN=$san,ip:127.0.0.1" -storetype PKCS12 -keystore "$out" -storepass changeit -keypass changeit
