#!/usr/bin/env bash
# Starts the gateway stand-in in the background (see README.md): bash stubs/gateway/start.sh [stop|restart]
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p target
PID=target/gateway.pid
PORT=$(sed -n 's/^port *= *//p' gateway.properties | tr -d '[:space:]')
running() { [ -f $PID ] && kill -0 "$(cat $PID)" 2>/dev/null; }
stop() {
    if running; then kill "$(cat $PID)"; while running; do sleep 0.2; done; echo "gateway stopped"; fi
    rm -f $PID
}
case "${1:-start}" in
    stop) stop; exit 0 ;;
    restart) stop ;;
esac
if running; then echo "gateway already running (pid $(cat $PID))"; exit 0; fi
if [ ! -f target/gateway.jar ] || [ -n "$(find pom.xml src -newer target/gateway.jar | head -1)" ]; then
    mvn -q -B -f pom.xml package -DskipTests > target/build.log || { cat target/build.log >&2; exit 1; }
fi
if [ data.sql -nt target/gateway.db ]; then rm -f target/gateway.db; fi
if [ ! -f target/truststore.p12 ] || [ ! -f target/keystore.p12 ]; then
    rm -f target/keystore.p12 target/truststore.p12
    keytool -genkeypair -alias gateway -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost -ext SAN=dns:localhost,ip:127.0.0.1 \
        -keystore target/keystore.p12 -storetype PKCS12 -storepass changeit -keypass changeit 2>/dev/null
    keytool -exportcert -rfc -alias gateway -keystore target/keystore.p12 -storepass changeit -file target/gateway.crt 2>/dev/null
    keytool -importcert -noprompt -alias gateway -file target/gateway.crt -keystore target/truststore.p12 -storetype PKCS12 -storepass changeit 2>/dev/null
fi
nohup java -cp "target/gateway.jar:target/lib/*" it.vallelor.gateway.Gateway >> target/gateway.log 2>&1 &
echo $! > $PID
for _ in $(seq 1 150); do
    if (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null; then echo "gateway running on https://localhost:$PORT/ (pid $(cat $PID), log stubs/gateway/target/gateway.log)"; exit 0; fi
    running || break
    sleep 0.2
done
echo "gateway did not start; see stubs/gateway/target/gateway.log" >&2
tail -n 20 target/gateway.log >&2
stop
exit 1
