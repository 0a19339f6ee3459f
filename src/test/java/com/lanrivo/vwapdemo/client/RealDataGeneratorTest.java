/*
 * Checks the tick stream RealDataGenerator builds from per-ticker minute files, in its default,
 * date-replay, day-count and today modes, plus the per-mode maps of generators. Each minute of
 * ticks must start at the minute's open and split the minute's volume exactly. Gaps may be filled
 * only inside trading hours. Once the data runs out, replay must go on forward in time. A missing
 * file, or a file with no data lines, must fail.
 */
package com.lanrivo.vwapdemo.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.lanrivo.vwapdemo.client.RealDataGenerator.TickEvent;

class RealDataGeneratorTest {

    // A, AAPL and GOOG; AAPL's first minute: 2025-05-13 09:30-04:00, open 210.00, volume 6774
    static final String DATA = "tickerData";
    /**
     * A fixed date keeps date-mode timestamps predictable.
     */
    static final LocalDate DATE = LocalDate.of(2026, 3, 2);
    static final Set<String> SHIPPED = Set.of("A", "AAPL", "GOOG");

    /**
     * Each next() call advances the generator, so the list holds consecutive ticks.
     */
    static List<TickEvent> ticks(RealDataGenerator generator, int count) {
        List<TickEvent> ticks = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            ticks.add(generator.next());
        }
        return ticks;
    }

    /**
     * Converts to the JVM's zone before taking the date, matching days computed with
     * LocalDate.now().
     */
    static LocalDate localDate(TickEvent tick) {
        return tick.timestamp.withZoneSameInstant(ZoneId.systemDefault()).toLocalDate();
    }

    @Test
    void eachLibraryModeGivesTicksOfItsDay() throws IOException {
        assertEquals(LocalDate.of(2025, 5, 14), localDate(new RealDataGenerator("AAPL", 1, 1, DATA).next()));
        // Date mode puts the first tick at 07:30 local on the given date, whatever day the file
        // holds.
        assertEquals(DATE.atTime(7, 30).atZone(ZoneId.systemDefault()), new RealDataGenerator("AAPL", DATA, DATE, 2).next().timestamp);
        // today mode replays the day up to now, then goes on in real time: stamped today at any hour
        assertTrue(ticks(new RealDataGenerator("AAPL", 0, 1, true, DATA), 50).stream().allMatch(t -> localDate(t).equals(LocalDate.now())));

        // Both maps hold one generator per shipped file, keyed by ticker.
        assertEquals(SHIPPED, RealDataGenerator.getStringRealDataGeneratorMap(0, 1, false, DATA).keySet());
        assertEquals(SHIPPED, RealDataGenerator.getStringRealDataGeneratorMapForDate(DATA, DATE, 1).keySet());
    }

    @Test
    void eachMinuteStartsAtItsOpenAndItsTicksAddUpToItsVolume() throws IOException {
        // The default constructor yields 3600 ticks per minute; date mode with 1 yields 8.
        assertMinute(new RealDataGenerator("AAPL", DATA), 3600);
        assertMinute(new RealDataGenerator("AAPL", DATA, DATE, 1), 8);
        RealDataGenerator today = new RealDataGenerator("AAPL", 0, 1, true, DATA);
        // Today mode replays from 07:30 local, so only after 07:32 is the first minute surely
        // fully replayed; earlier runs skip this check.
        if (LocalTime.now().isAfter(LocalTime.of(7, 32))) { // the replayed part of today
            assertMinute(today, 8);
        }
        // rounding each tick's share must not leave a minute's last tick with a negative volume
        assertTrue(ticks(new RealDataGenerator("AAPL", DATA), 20 * 3600).stream().allMatch(t -> t.volume >= 0));
    }

    static void assertMinute(RealDataGenerator generator, int ticksPerMinute) {
        // Takes one extra tick, the first of the next minute.
        List<TickEvent> ticks = ticks(generator, ticksPerMinute + 1);
        TickEvent first = ticks.get(0);
        // A double equality check, so the open must come through unrounded.
        assertEquals(210.00, first.price);
        assertEquals(6774, ticks.subList(0, ticksPerMinute).stream().mapToInt(t -> t.volume).sum());
        // The first tick sits on the minute boundary, since truncating it changes nothing.
        assertTrue(ticks.subList(0, ticksPerMinute).stream().allMatch(t -> t.timestamp.truncatedTo(ChronoUnit.MINUTES).equals(first.timestamp)));
        assertEquals(first.timestamp.plusMinutes(1), ticks.get(ticksPerMinute).timestamp);
    }

    /**
     * The rows are six hours east, so the 21:57+06:00 row is 15:57Z. The 15:58 row has no volume,
     * so it is dropped and refilled. Saturday's 09:01 and 09:02 stay unfilled, while Monday's
     * 07:30 is filled.
     */
    @Test
    @Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD) // a wrong next trading day loops for ever
    void missingMinutesAreFilledOnlyInTradingHours(@TempDir Path dir) throws IOException {
        // Friday 15:57 and 15:59 (15:58 has no volume), Saturday 09:00 and 09:03, then Monday 07:31 (UTC),
        // written in a zone east of the JVM's
        Files.writeString(dir.resolve("T_20250515"), "\n\n\n\n"
                + "2025-05-16 21:57:00+06:00,10.50,10.60,10.40,10.45,100\n"
                + "2025-05-16 21:58:00+06:00,99.00,99.00,99.00,99.00,0\n"
                + "2025-05-16 21:59:00+06:00,10.80,10.90,10.70,10.75,200\n"
                + "2025-05-17 15:00:00+06:00,10.85,10.90,10.80,10.82,50\n"
                + "2025-05-17 15:03:00+06:00,10.90,10.95,10.85,10.86,60\n"
                + "2025-05-19 13:31:00+06:00,11.00,11.10,10.90,10.95,300\n");
        RealDataGenerator generator = new RealDataGenerator("T", dir.toString());
        // The five rows with volume plus the two filled minutes make 7.
        assertEquals(7, generator.getAvailableMinutes());

        List<TickEvent> ticks = ticks(generator, 7 * 3600);
        String[] minutes = {"2025-05-16T15:57Z", "2025-05-16T15:58Z", "2025-05-16T15:59Z", "2025-05-17T09:00Z", "2025-05-17T09:03Z",
                "2025-05-19T07:30Z", "2025-05-19T07:31Z"};
        // Real minutes open at the row's fifth field. Filled minutes take the second field of the
        // row before them: 10.50 from the 15:57 row and 10.90 from Saturday 09:03.
        double[] opens = {10.45, 10.50, 10.75, 10.82, 10.86, 10.90, 10.95};
        int[] volumes = {100, 0, 200, 50, 60, 0, 300};
        for (int m = 0; m < minutes.length; m++) {
            List<TickEvent> minute = ticks.subList(m * 3600, (m + 1) * 3600);
            // Compares instants, so the zone the ticks carry does not matter.
            assertEquals(ZonedDateTime.parse(minutes[m]).toInstant(), minute.get(0).timestamp.toInstant());
            assertEquals(opens[m], minute.get(0).price);
            assertEquals(volumes[m], minute.stream().mapToInt(t -> t.volume).sum());
        }
    }

    @Test
    void afterTheLastMinuteTheDataLoopsOnForward() throws IOException {
        RealDataGenerator generator = new RealDataGenerator("AAPL", DATA, DATE, 1);
        TickEvent first = generator.next();
        TickEvent previous = first;
        TickEvent tick = first;
        // At 8 ticks per minute, the loop comes after 192 ticks; the bound of 1000 ends the test
        // even if it never loops.
        for (int i = 0; i < 1000 && generator.getTotalLoopCount() == 0; i++) {
            previous = tick;
            tick = generator.next();
        }
        assertEquals(1, generator.getTotalLoopCount());
        // 24 minutes of data (22 lines and 2 filled): the next loop starts where the span ends
        assertEquals(first.timestamp.plusMinutes(24).toInstant(), tick.timestamp.toInstant());
        // Timestamps keep rising across the loop instead of jumping back to the first minute.
        assertTrue(tick.timestamp.isAfter(previous.timestamp));
    }

    @Test
    void missingFileAndMissingDataAreErrors(@TempDir Path dir) throws IOException {
        // The message names the file the generator looked for.
        IOException missing = assertThrows(IOException.class, () -> new RealDataGenerator("NOPE", DATA));
        assertTrue(missing.getMessage().contains("NOPE_20250515"), missing.getMessage());

        // Only the four header lines, so construction succeeds but there is no minute to emit.
        Files.writeString(dir.resolve("EMPTY_20250515"), "h\nh\nh\nh\n");
        RealDataGenerator empty = new RealDataGenerator("EMPTY", dir.toString());
        assertThrows(IllegalStateException.class, empty::next);
    }
}
