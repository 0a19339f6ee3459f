/*
 * Starts one in-process Kafka cluster for the whole class and creates a single-partition
 * ticker-data topic. Each load test builds a DemoUpdatedRandomTickers aimed at that cluster, runs
 * load(), and reads back only the records that run added. It then checks the count, the CSV shape,
 * the keys and the timestamps against local midnights. The other tests check how tickers are split
 * across nodes, and that main exits with status 1 on bad arguments, run in a child JVM. The
 * cluster is shared state, so each read starts at the end offset taken just before load().
 */
package com.lanrivo.vwapdemo.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.test.KafkaClusterTestKit;
import org.apache.kafka.common.test.TestKitNodes;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DemoUpdatedRandomTickersTest {

    static KafkaClusterTestKit kafka;
    static final TopicPartition TICKER_DATA = new TopicPartition("ticker-data", 0);

    /**
     * Set as a side effect of loadAndConsume and read afterwards by the calling test; JUnit makes
     * a new instance per test method, so one test's value does not carry into another.
     */
    int loaded;

    @BeforeAll
    static void startKafka() throws Exception {
        // Combined mode runs the broker and the controller in one node.
        kafka = new KafkaClusterTestKit.Builder(new TestKitNodes.Builder()
                .setCombined(true).setNumBrokerNodes(1).setNumControllerNodes(1).build()).build();
        // Storage must be formatted before startup, and brokers must be ready before the admin
        // client can create the topic.
        kafka.format();
        kafka.startup();
        kafka.waitForReadyBrokers();
        try (Admin admin = kafka.admin()) {
            // One partition with replication 1 fits the single broker, so TICKER_DATA is the whole
            // topic; get() blocks until the topic exists.
            admin.createTopics(List.of(new NewTopic(TICKER_DATA.topic(), 1, (short) 1))).all().get();
        }
    }

    @AfterAll
    static void stopKafka() throws Exception {
        kafka.close();
    }

    // Node 0 of 252 holds A and AAPL, whose files ship in tickerData/
    DemoUpdatedRandomTickers node0(int numDays, int totalTicks) {
        // Only the Kafka address is live here; it sends the published records to the test
        // cluster's ticker-data.
        return new DemoUpdatedRandomTickers("localhost:21212", numDays, totalTicks, 1000, 252, 0, "tickerData", kafka.bootstrapServers());
    }

    // Runs load() and reads back what it put on ticker-data; checks each record's key and CSV value, returns the timestamps
    List<Long> loadAndConsume(DemoUpdatedRandomTickers demo) {
        try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(Map.of("bootstrap.servers", kafka.bootstrapServers()),
                new StringDeserializer(), new StringDeserializer())) {
            consumer.assign(List.of(TICKER_DATA));
            // seekToEnd is lazy, and position() forces it, so the start offset is fixed before
            // load() writes; otherwise the seek could resolve after load() and skip its records.
            consumer.seekToEnd(List.of(TICKER_DATA));
            consumer.position(TICKER_DATA);
            loaded = demo.load();
            // The end offset taken after load() bounds the read to exactly this run's records,
            // which assumes load() returns only once its records are written.
            long end = consumer.endOffsets(List.of(TICKER_DATA)).get(TICKER_DATA);
            List<Long> timestamps = new ArrayList<>();
            Set<String> keys = new HashSet<>();
            // Polls until the consumer reaches that end; each empty poll waits up to a second.
            while (consumer.position(TICKER_DATA) < end) {
                for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofSeconds(1))) {
                    String[] csv = record.value().split(",");
                    assertEquals(4, csv.length, record.value());
                    assertEquals(record.key(), csv[0]);
                    assertTrue(Double.parseDouble(csv[2]) > 0);
                    // Parsed only so that a non-integer volume throws and fails the test.
                    Long.parseLong(csv[3]);
                    keys.add(record.key());
                    timestamps.add(Long.parseLong(csv[1]));
                }
            }
            assertEquals(Set.of("A", "AAPL"), keys);
            return timestamps;
        }
    }

    /**
     * Local midnight of the day in epoch microseconds: the epoch seconds times 1,000,000, in the
     * JVM's zone.
     */
    static long micros(LocalDate day) {
        return day.atStartOfDay(ZoneId.systemDefault()).toEpochSecond() * 1_000_000L;
    }

    @Test
    void historicalLoadPublishesEveryTickOfTheNodesTickers() {
        List<Long> ticks = loadAndConsume(node0(3, 200));
        assertEquals(200, loaded);
        assertEquals(200, ticks.size());
        // the first tick of each ticker is 3 days back at market open
        assertEquals(micros(LocalDate.now().minusDays(3)) + 450 * 60_000_000L, ticks.get(0));
        // Historical mode stays before today's midnight.
        assertTrue(ticks.stream().allMatch(t -> t < micros(LocalDate.now())));
    }

    @Test
    void historicalLoadStopsByItselfOnceEveryTickerReachesToday() {
        // A budget of 1,000,000 is far more than one day holds, so a smaller loaded count shows
        // load() stopped on its own.
        List<Long> ticks = loadAndConsume(node0(1, 1_000_000));
        assertTrue(loaded < 1_000_000);
        assertTrue(ticks.size() > 1000);
        assertTrue(ticks.stream().allMatch(t -> t >= micros(LocalDate.now().minusDays(1)) && t < micros(LocalDate.now())));
    }

    @Test
    void todayLoadPublishesTicksStampedToday() {
        // With zero days, load() runs in today mode.
        List<Long> ticks = loadAndConsume(node0(0, 100));
        assertEquals(100, ticks.size());
        assertTrue(ticks.stream().allMatch(t -> t >= micros(LocalDate.now()) && t < micros(LocalDate.now().plusDays(1))));
    }

    @Test
    void partitionPutsEveryTickerOnExactlyOneNodeInEvenShares(@TempDir Path dir) throws Exception {
        for (String ticker : DemoUpdatedRandomTickers.SP500_TICKERS_LONG) {
            // Four header lines, then one minute line, in the layout of the shipped files.
            Files.writeString(dir.resolve(ticker + "_20250515"), "\n\n\n\n2025-05-13 09:30:00-04:00,1.0,1.0,1.0,1.0,10\n");
        }
        int nodes = 10;
        List<String> all = new ArrayList<>();
        Set<Integer> shares = new HashSet<>();
        for (int node = 0; node < nodes; node++) {
            String[] mine = new DemoUpdatedRandomTickers("localhost:21212", 1, 1, 1, nodes, node, dir.toString(), "localhost:9092").myTickers;
            all.addAll(Arrays.asList(mine));
            shares.add(mine.length);
        }
        // Joining nodes 0 to 9 in order gives back the full list, so each ticker lands on exactly
        // one node in contiguous blocks.
        assertEquals(Arrays.asList(DemoUpdatedRandomTickers.SP500_TICKERS_LONG), all);
        // Node shares differ by at most one.
        assertEquals(Set.of(50, 51), shares);
    }

    @Test
    void commandLineErrorsExitWithOne() throws Exception {
        assertTrue(runMain().contains("Usage: hostnames numDays totalTicks"));
        // Two nodes make 2 an out-of-range id.
        assertTrue(runMain("localhost:21212", "1", "10", "1", "2", "2", "tickerData", "localhost:9092").contains("thisNodeId must be between 0 and 1"));
        // A Kafka address with no port.
        assertTrue(runMain("localhost:21212", "1", "10", "1", "2", "0", "tickerData", "localhost").contains("Invalid Kafka server format"));
    }

    // Runs main in a child JVM, asserts it exits 1 and returns what it printed
    static String runMain(String... args) throws Exception {
        // The child runs the current JVM's java binary with the same classpath.
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), DemoUpdatedRandomTickers.class.getName()));
        command.addAll(Arrays.asList(args));
        // Merging stderr into stdout captures messages from either stream.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Reading all output before waitFor keeps the child from blocking on a full pipe.
        String out = new String(process.getInputStream().readAllBytes());
        assertEquals(1, process.waitFor(), out);
        // Checks that main fails before any attempt to reach VoltDB.
        assertFalse(out.contains("Logging into VoltDB"), out);
        return out;
    }
}
