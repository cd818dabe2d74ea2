#!/usr/bin/env bash
# Starts the FM server with the cloud simulator, from the Maven build (mvn -B verify).
# Needs DIP_HOME (see scripts/make-dip-home.sh) and DKU_FMMAIN_PORT (the HTTP port) in the environment.
set -euo pipefail
ROOT="$(cd "$(dirname "$0")/.." && pwd)"
: "${DIP_HOME:?set DIP_HOME (scripts/make-dip-home.sh DIR makes one)}"
export DIP_HOME DKUINSTALLDIR="$ROOT" DKU_CLOUD_SIMULATOR="${DKU_CLOUD_SIMULATOR:-true}"
# Future responses carry the failure (a Throwable), which the JSON layer reads by reflection.
# Instance-metadata lookups go to this machine unless FM_INSTANCE_METADATA_URL says otherwise.
METADATA_OPTS="-Ddku.fm.instanceMetadataURL=${FM_INSTANCE_METADATA_URL:-http://localhost:9} -Daws.disableEc2Metadata=true"
exec java $METADATA_OPTS --add-opens java.base/java.lang=ALL-UNNAMED -Dfm.logname=fmmain -cp "$ROOT/fm/target/classes:$ROOT/fm/target/lib/*" com.daltetra.fm.server.FMServerMain
