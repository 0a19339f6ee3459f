package com.lanrivo.vwapdemo.kafka;

import java.util.Properties;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;

/**
 * Publishes ticks to a Kafka/Redpanda topic: one record per tick, keyed by
 * symbol, its value the CSV line symbol,timestampMicros,price,volume.
 */
public class TickerDataService {

    private final KafkaProducer<String, String> producer;
    private final String topic;

    public TickerDataService(String kafkaServers, String topic) {
        Properties props = new Properties();
        props.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, kafkaServers);
        props.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
        props.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
        this.producer = new KafkaProducer<>(props);
        this.topic = topic;
    }

    public void reportTick(String symbol, String timestampMicros, double price, long volume) {
        // send only queues the record and returns, so a failed send is not reported here. The
        // symbol key keeps each symbol's ticks on one partition in send order. The price goes
        // through Double.toString, so 210.00 is written as 210.0.
        producer.send(new ProducerRecord<>(topic, symbol, symbol + "," + timestampMicros + "," + price + "," + volume));
    }

    /**
     * Sends every tick still buffered, then lets go of the producer.
     */
    public void close() {
        producer.close();
    }
}
