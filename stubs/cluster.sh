#!/usr/bin/env bash
# Stand-in host: a local Kafka cluster for the tools, examples and tests. It runs a real
# ZooKeeper 3.4.9 and one stock Apache Kafka 0.10.2.2 broker from the Maven jars listed in
# target/classpath.txt (never target/classes), bound to 127.0.0.1, with a PLAINTEXT and an SSL
# listener. Build first (mvn -B verify, or mvn -B compile).
#
#   stubs/cluster.sh start          fresh ZooKeeper and broker (their data in CLUSTER_DIR is wiped)
#   stubs/cluster.sh stop           ends the broker, then ZooKeeper, by their pids
#   stubs/cluster.sh start-broker   starts the broker again over its data (a restart command)
#   stubs/cluster.sh stop-broker    ends the broker only
#
# Settings (environment): CLUSTER_DIR (/tmp/kafka-cluster), ZK_PORT (2181), PLAINTEXT_PORT (9092),
# SSL_PORT (9093), BROKER_ID (0). In CLUSTER_DIR it writes server.properties (the broker's
# config) and client-ssl.properties (SSL settings for the tools' clients); keystore and truststore
# are made with keytool at start.
set -euo pipefail
ROOT=$(cd "$(dirname "$0")/.." && pwd)
DIR=${CLUSTER_DIR:-/tmp/kafka-cluster}
ZK_PORT=${ZK_PORT:-2181}
PLAINTEXT_PORT=${PLAINTEXT_PORT:-9092}
SSL_PORT=${SSL_PORT:-9093}
BROKER_ID=${BROKER_ID:-0}
PASS=cluster-pass
CP=$(cat "$ROOT/target/classpath.txt")
LOG4J="-Dlog4j.configuration=file:$ROOT/src/main/resources/log4j.properties"

wait_for() { # seconds, command...
  local n=$(( $1 * 5 )); shift
  until "$@"; do n=$((n - 1)); [ "$n" -gt 0 ] || return 1; sleep 0.2; done
}

port_open() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

end_pid() { # pid file
  [ -f "$1" ] || return 0
  local pid; pid=$(cat "$1"); rm -f "$1"
  kill "$pid" 2>/dev/null || return 0
  wait_for 30 eval "! kill -0 $pid 2>/dev/null" || kill -9 "$pid" 2>/dev/null || true
}

start_zookeeper() {
  rm -rf "$DIR/zookeeper"; mkdir -p "$DIR/zookeeper"
  printf 'dataDir=%s\nclientPort=%s\nclientPortAddress=127.0.0.1\nmaxClientCnxns=0\n' \
    "$DIR/zookeeper" "$ZK_PORT" > "$DIR/zookeeper.properties"
  nohup java -Xmx256m $LOG4J -cp "$CP" org.apache.zookeeper.server.quorum.QuorumPeerMain \
    "$DIR/zookeeper.properties" > "$DIR/zookeeper.log" 2>&1 < /dev/null &
  echo $! > "$DIR/zookeeper.pid"
  wait_for 30 port_open "$ZK_PORT" || { echo "ZooKeeper did not start, see $DIR/zookeeper.log" >&2; exit 1; }
}

make_stores() {
  rm -f "$DIR"/*.jks "$DIR/broker.cer"
  keytool -genkeypair -alias broker -keyalg RSA -keysize 2048 -validity 365 -dname CN=localhost \
    -ext SAN=dns:localhost,ip:127.0.0.1 -storetype JKS -keystore "$DIR/server.keystore.jks" \
    -storepass "$PASS" -keypass "$PASS" 2> /dev/null
  keytool -exportcert -alias broker -keystore "$DIR/server.keystore.jks" -storepass "$PASS" \
    -file "$DIR/broker.cer" 2> /dev/null
  keytool -importcert -noprompt -alias broker -file "$DIR/broker.cer" -storetype JKS \
    -keystore "$DIR/truststore.jks" -storepass "$PASS" 2> /dev/null
  cat > "$DIR/client-ssl.properties" <<PROPS
security.protocol=SSL
ssl.truststore.location=$DIR/truststore.jks
ssl.truststore.password=$PASS
PROPS
  cat > "$DIR/server.properties" <<PROPS
broker.id=$BROKER_ID
listeners=PLAINTEXT://127.0.0.1:$PLAINTEXT_PORT,SSL://127.0.0.1:$SSL_PORT
log.dirs=$DIR/kafka-logs
zookeeper.connect=127.0.0.1:$ZK_PORT
offsets.topic.replication.factor=1
offsets.topic.num.partitions=4
delete.topic.enable=true
auto.create.topics.enable=false
log.retention.check.interval.ms=1000
ssl.keystore.location=$DIR/server.keystore.jks
ssl.keystore.password=$PASS
ssl.key.password=$PASS
ssl.truststore.location=$DIR/truststore.jks
ssl.truststore.password=$PASS
PROPS
}

broker_up_or_gone() {
  grep -q 'started (kafka.server.KafkaServer)' "$DIR/kafka.log" || ! kill -0 "$(cat "$DIR/kafka.pid")" 2> /dev/null
}

start_broker() {
  # a broker killed a moment ago is still registered until its ZooKeeper session ends: try again
  for attempt in 1 2 3 4 5 6 7 8 9 10; do
    nohup java -Xmx512m $LOG4J --add-exports java.base/sun.nio.ch=ALL-UNNAMED -cp "$CP" \
      kafka.Kafka "$DIR/server.properties" > "$DIR/kafka.log" 2>&1 < /dev/null &
    echo $! > "$DIR/kafka.pid"
    wait_for 60 broker_up_or_gone && grep -q 'started (kafka.server.KafkaServer)' "$DIR/kafka.log" && return 0
    sleep 2
  done
  echo "Kafka broker did not start, see $DIR/kafka.log" >&2; exit 1
}

case "${1:-}" in
  start)
    mkdir -p "$DIR"
    end_pid "$DIR/kafka.pid"; end_pid "$DIR/zookeeper.pid"
    rm -rf "$DIR/kafka-logs"
    make_stores
    start_zookeeper
    start_broker
    echo "cluster up: zookeeper 127.0.0.1:$ZK_PORT, broker $BROKER_ID PLAINTEXT 127.0.0.1:$PLAINTEXT_PORT SSL 127.0.0.1:$SSL_PORT, folder $DIR" ;;
  stop) end_pid "$DIR/kafka.pid"; end_pid "$DIR/zookeeper.pid" ;;
  start-broker) start_broker ;;
  stop-broker) end_pid "$DIR/kafka.pid" ;;
  *) echo "usage: $0 start|stop|start-broker|stop-broker" >&2; exit 2 ;;
esac
