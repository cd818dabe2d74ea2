#!/usr/bin/env bash
# Stand-in for the SMTP server of alert notifications: GreenMail standalone from Maven Central, on this machine only.
# SMTP on 127.0.0.1:${SMTP_PORT:-3025}; read what arrived over POP3 on ${POP3_PORT:-3110}, user and password the
# recipient address: curl -s -u ops@example.com:ops@example.com pop3://127.0.0.1:3110/1 (GET /api/user on
# ${MAIL_API_PORT:-8025} lists the mailboxes).
# Point an SMTP messaging channel at it with {"host":"127.0.0.1","port":3025}.
set -euo pipefail
V=1.6.15
JAR=~/.m2/repository/com/icegreen/greenmail-standalone/$V/greenmail-standalone-$V.jar
[ -f "$JAR" ] || mvn -B -q dependency:get -Dartifact=com.icegreen:greenmail-standalone:$V
exec java -Dgreenmail.hostname=127.0.0.1 -Dgreenmail.smtp.port="${SMTP_PORT:-3025}" -Dgreenmail.pop3.port="${POP3_PORT:-3110}" \
  -Dgreenmail.api.hostname=127.0.0.1 -Dgreenmail.api.port="${MAIL_API_PORT:-8025}" -Dgreenmail.auth.disabled -jar "$JAR"
