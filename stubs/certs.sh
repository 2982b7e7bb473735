#!/usr/bin/env bash
# STAND-IN certificates for this machine, made anew on each call with keytool (none is committed):
#   <cert dir>/sefaz-server.p12  the SEFAZ stand-in's server key (password changeit)
#   <conf dir>/NFeCacertsAll     JKS truststore (password changeit) with the stand-in's certificate
#   <cert dir>/cliente.pfx       client A1 certificate, password 123456
#   <cert dir>/expirado.pfx      an expired client A1 certificate, password 123456
# Where SoftHSM2 is installed, also the A3 token (PIN 1234) holding cliente.pfx's key and certificate:
#   <cert dir>/softhsm2.conf     to export as SOFTHSM2_CONF before the program starts
#   <conf dir>/pkcs11.cfg        the SunPKCS11 configuration the program reads
# Usage: stubs/certs.sh <cert dir> <conf dir>
set -e
CERTS=$(mkdir -p "$1" && cd "$1" && pwd)
CONF=$(mkdir -p "$2" && cd "$2" && pwd)
rm -rf "$CERTS"/sefaz-server.p12 "$CERTS"/cliente.pfx "$CERTS"/expirado.pfx "$CERTS"/tokens "$CONF"/NFeCacertsAll
kt() { keytool -noprompt "$@" >/dev/null 2>&1 || { keytool -noprompt "$@"; exit 1; }; }

kt -genkeypair -alias sefaz -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=localhost, O=SEFAZ STAND-IN" \
   -storetype PKCS12 -keystore "$CERTS/sefaz-server.p12" -storepass changeit
kt -exportcert -alias sefaz -keystore "$CERTS/sefaz-server.p12" -storepass changeit -file "$CERTS/sefaz.cer"
kt -importcert -alias sefaz -file "$CERTS/sefaz.cer" -storetype JKS -keystore "$CONF/NFeCacertsAll" -storepass changeit

kt -genkeypair -alias cliente -keyalg RSA -keysize 2048 -validity 365 -dname "CN=EMPRESA TESTE LTDA:12345678000195" \
   -storetype PKCS12 -keystore "$CERTS/cliente.pfx" -storepass 123456
kt -genkeypair -alias cliente -keyalg RSA -keysize 2048 -startdate -2y -validity 365 -dname "CN=EMPRESA TESTE LTDA:12345678000195" \
   -storetype PKCS12 -keystore "$CERTS/expirado.pfx" -storepass 123456

if command -v softhsm2-util >/dev/null && command -v pkcs11-tool >/dev/null; then
   LIB=/usr/lib/softhsm/libsofthsm2.so
   mkdir -p "$CERTS/tokens"
   printf 'directories.tokendir = %s\nobjectstore.backend = file\n' "$CERTS/tokens" > "$CERTS/softhsm2.conf"
   export SOFTHSM2_CONF="$CERTS/softhsm2.conf"
   softhsm2-util --init-token --free --label xmlloader --pin 1234 --so-pin 123456 >/dev/null
   openssl pkcs12 -in "$CERTS/cliente.pfx" -passin pass:123456 -nocerts -nodes | openssl pkey -out "$CERTS/cliente-key.pem"
   kt -exportcert -alias cliente -keystore "$CERTS/cliente.pfx" -storepass 123456 -file "$CERTS/cliente.der"
   softhsm2-util --import "$CERTS/cliente-key.pem" --token xmlloader --label cliente --id 01 --pin 1234 >/dev/null
   pkcs11-tool --module "$LIB" --token-label xmlloader --login --pin 1234 \
      --write-object "$CERTS/cliente.der" --type cert --id 01 --label cliente >/dev/null
   rm -f "$CERTS/cliente-key.pem"
   printf 'name = SoftHSM\nlibrary = %s\nslotListIndex = 0\n' "$LIB" > "$CONF/pkcs11.cfg"
fi
echo "certificates in $CERTS, truststore in $CONF"
