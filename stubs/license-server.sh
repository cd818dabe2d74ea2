#!/bin/sh
# Starts the licence-server stand-in (always refuses) on this machine; port $1 (default 8095).
# Point the server at it with dku.license.serverURL=http://localhost:<port> in $DIP_HOME/config/dip.properties.
exec java "$(dirname "$0")/src/main/java/com/daltetra/stubs/licenseserver/LicenseServerStub.java" "${1:-8095}"
