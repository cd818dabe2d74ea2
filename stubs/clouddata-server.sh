#!/bin/sh
# Starts the image-list download host stand-in on this machine: serves the repository's resources/ on port $1 (default 8097).
# Point the server at it with dku.fm.clouddata.baseurl=http://localhost:<port> in $DIP_HOME/config/dip.properties.
ROOT="$(cd "$(dirname "$0")/.." && pwd)"
exec java "$ROOT/stubs/src/main/java/com/daltetra/stubs/clouddata/CloudDataServerStub.java" "${1:-8097}" "$ROOT/resources"
