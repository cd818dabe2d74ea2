#!/usr/bin/env bash
# Runs the FM admin command line (fmcli) on DIP_HOME, from the Maven build (mvn -B verify).
# Usage: DIP_HOME=DIR scripts/fmcli.sh [-h] [-v] command args
set -euo pipefail
ROOT="$(cd "$(dirname "$0")/.." && pwd)"
: "${DIP_HOME:?set DIP_HOME (scripts/make-dip-home.sh DIR makes one)}"
export DIP_HOME DKUINSTALLDIR="$ROOT" DKU_CLOUD_SIMULATOR="${DKU_CLOUD_SIMULATOR:-true}"
# Instance-metadata lookups go to this machine unless FM_INSTANCE_METADATA_URL says otherwise.
METADATA_OPTS="-Ddku.fm.instanceMetadataURL=${FM_INSTANCE_METADATA_URL:-http://localhost:9} -Daws.disableEc2Metadata=true"
exec java $METADATA_OPTS -Dfm.logname=fmcli -cp "$ROOT/fm/target/classes:$ROOT/fm/target/lib/*" com.daltetra.fm.cli.FMInternalCLI "$@"
