#!/usr/bin/env bash
# Sends one mail with the given files attached to loader@localhost through GreenMail's SMTP
# (127.0.0.1:3025), for a by-hand run. Usage: stubs/envia-email.sh <file> [file ...]
set -e
B=limite-$$
{
   printf 'From: fornecedor@localhost\r\nTo: loader@localhost\r\nSubject: Documentos %s\r\n' "$*"
   printf 'MIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary="%s"\r\n\r\n' $B
   printf -- '--%s\r\nContent-Type: text/plain\r\n\r\nSeguem os documentos.\r\n' $B
   for f in "$@"; do
      printf -- '--%s\r\nContent-Type: application/octet-stream; name="%s"\r\n' $B "$(basename "$f")"
      printf 'Content-Disposition: attachment; filename="%s"\r\nContent-Transfer-Encoding: base64\r\n\r\n' "$(basename "$f")"
      base64 "$f" | sed 's/$/\r/'
   done
   printf -- '--%s--\r\n' $B
} | curl -s --url smtp://127.0.0.1:3025 --mail-from fornecedor@localhost --mail-rcpt loader@localhost -T -
echo "sent: $*"
