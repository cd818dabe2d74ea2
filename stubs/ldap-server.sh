#!/bin/sh
# Starts the LDAP directory stand-in on this machine: UnboundID's in-memory directory server (Maven Central)
# with the entries of stubs/ldap/directory.ldif, on localhost port $1 (default 10389).
# LDAP settings: url ldap://localhost:<port>/dc=example,dc=com, bindDN cn=admin,dc=example,dc=com, bindPassword admin-pw.
set -e
JAR=$HOME/.m2/repository/com/unboundid/unboundid-ldapsdk/7.0.6/unboundid-ldapsdk-7.0.6.jar
[ -f "$JAR" ] || mvn -B -q dependency:get -Dartifact=com.unboundid:unboundid-ldapsdk:7.0.6 -Dtransitive=false
exec java -cp "$JAR" com.unboundid.ldap.listener.InMemoryDirectoryServerTool \
  --baseDN dc=example,dc=com --port "${1:-10389}" \
  --additionalBindDN cn=admin,dc=example,dc=com --additionalBindPassword admin-pw \
  --ldifFile "$(dirname "$0")/ldap/directory.ldif"
