#!/usr/bin/env bash
# Makes a fresh DIP_HOME (data folder of the FM server and fmcli) with the plainest working config:
# PostgreSQL database fm on this machine (role fm/fm), cloud AWS, one tenant (MONOTENANT).
# Usage: scripts/make-dip-home.sh DIR
set -euo pipefail
DIR="${1:?usage: $0 DIR}"
if [ -e "$DIR/config" ]; then echo "$DIR/config already exists" >&2; exit 1; fi
mkdir -p "$DIR/config" "$DIR/run"
mkdir -p "$DIR/bin" && cp "$(dirname "$0")/fmadmin" "$DIR/bin/fmadmin"

cat > "$DIR/config/dip.properties" <<'PROPS'
# FM server properties (keys: see the README)
# Licence server: the stand-in on this machine (stubs/license-server.sh), which refuses every request
dku.license.serverURL=http://localhost:8095
PROPS

cat > "$DIR/config/settings.json" <<'JSON'
{
  "tenancy": "MONOTENANT",
  "autoRefreshInstanceImages": false
}
JSON

cat > "$DIR/config/user-data.json" <<'JSON'
{
  "databaseSettings": {
    "dbDialect": "org.hibernate.dialect.PostgreSQLDialect",
    "dbDriver": "org.postgresql.Driver",
    "dbURL": "jdbc:postgresql://localhost:5432/fm?user=fm&password=fm"
  },
  "cloud": "AWS",
  "awsSettings": {
    "regionId": "eu-west-1"
  }
}
JSON
cat > "$DIR/install.ini" <<INI
[general]
installid = $(od -An -N8 -tx1 /dev/urandom | tr -d ' \n')
INI
echo "DIP_HOME made in $DIR"
