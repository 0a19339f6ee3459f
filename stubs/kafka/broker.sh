#!/usr/bin/env bash
# Stand-in for the Kafka/Redpanda cluster that the load generator's usage text names:
# one real Apache Kafka broker (org.apache.kafka:kafka_2.13 from Maven Central, the
# client's version), KRaft, one node as broker and controller, on localhost:9092 only.
# It formats its own storage in stubs/kafka/target/data on first start; Ctrl-C stops it.
set -e
cd "$(dirname "$0")"
mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/classpath
CP=$(cat target/classpath)
if [ ! -f target/data/meta.properties ]; then
    java -cp "$CP" kafka.tools.StorageTool format -c server.properties -t "$(java -cp "$CP" kafka.tools.StorageTool random-uuid)"
fi
exec java -Dlog4j2.configurationFile=log4j2.properties -cp "$CP" kafka.Kafka server.properties
