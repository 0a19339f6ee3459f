package com.lanrivo.voltdb.voltutil.stats;

import java.util.Map;
import java.util.TreeMap;

/**
 * One shared, thread-safe statistics cache for the process: for each name,
 * how many calls took how many milliseconds.
 */
public class SafeHistogramCache {

    private static final SafeHistogramCache instance = new SafeHistogramCache();

    // name -> (latency in ms -> number of calls)
    private final Map<String, Map<Long, Long>> histograms = new TreeMap<>();

    private SafeHistogramCache() {
    }

    public static SafeHistogramCache getInstance() {
        return instance;
    }

    /**
     * Record one call under name that started at startMs and ended now.
     */
    public synchronized void reportLatency(String name, long startMs) {
        long latencyMs = System.currentTimeMillis() - startMs;
        histograms.computeIfAbsent(name, k -> new TreeMap<>()).merge(latencyMs, 1L, Long::sum);
    }

    @Override
    public synchronized String toString() {
        StringBuilder sb = new StringBuilder("SafeHistogramCache (name: ms=calls)");
        for (Map.Entry<String, Map<Long, Long>> entry : histograms.entrySet()) {
            sb.append(System.lineSeparator()).append(entry.getKey()).append(": ").append(entry.getValue());
        }
        return sb.toString();
    }
}
