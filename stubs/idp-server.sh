#!/bin/sh
# Starts the SAML / OpenID Connect identity-provider stand-in on localhost port $1 (default 8096); it signs in user $2
# (default admin@example.com) without asking. Needs the build (mvn -f fm/pom.xml package). SSO settings to use:
#   SAML: IdP metadata from http://localhost:<port>/saml/metadata
#   OpenID: issuer http://localhost:<port>, endpoints from http://localhost:<port>/.well-known/openid-configuration
set -e
ROOT=$(cd "$(dirname "$0")/.." && pwd)
KS=${TMPDIR:-/tmp}/fm-idp-stub.p12
[ -f "$KS" ] || keytool -genkeypair -alias idp -keyalg RSA -keysize 2048 -validity 3650 -dname CN=idp-stub \
  -storetype pkcs12 -keystore "$KS" -storepass changeit -keypass changeit >/dev/null
exec java -cp "$ROOT/fm/target/classes:$ROOT/fm/target/lib/*" com.daltetra.stubs.idp.IdentityProviderStub \
  "${1:-8096}" "${2:-admin@example.com}" "$KS" changeit
