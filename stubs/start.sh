#!/usr/bin/env bash
# Starts the STAND-INS for a by-hand run on this machine, all on loopback, folders under run/:
#   certificates (stubs/certs.sh run/certs run/conf), the GreenMail mail server (IMAP 3143,
#   SMTP 3025, user loader / secret) and the SEFAZ stand-in on 127.0.0.1:443 (as root) with
#   stubs/sefaz-dados.txt. Stop them with: kill $(cat run/*.pid)
set -e
cd "$(dirname "$0")/.."
mkdir -p run/conf run/save run/erro run/log
stubs/certs.sh run/certs run/conf
GM=run/greenmail-standalone-1.6.15.jar
[ -f $GM ] || mvn -q -B dependency:copy -Dartifact=com.icegreen:greenmail-standalone:1.6.15 -DoutputDirectory=run
java -Dgreenmail.setup.test.smtp -Dgreenmail.setup.test.imap -Dgreenmail.hostname=127.0.0.1 \
     -Dgreenmail.users=loader:secret@localhost -jar $GM > run/greenmail.out 2>&1 &
echo $! > run/greenmail.pid
java stubs/SefazStub.java run/certs/sefaz-server.p12 stubs/sefaz-dados.txt > run/sefaz.out 2>&1 &
echo $! > run/sefaz.pid
for i in $(seq 60); do
   (exec 3<>/dev/tcp/127.0.0.1/3143 && exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && { echo "stand-ins up"; exit 0; }
   sleep 1
done
echo "stand-ins did not start: see run/greenmail.out and run/sefaz.out" >&2
exit 1
