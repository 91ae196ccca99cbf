/*
 * Checks that DurationParser reads one positive whole count with one unit among s, m, h, d and w,
 * rejecting each listed malformed input, and that formatRemaining shows at most the two largest
 * units left.
 */
package dev.norbelix.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class DurationParserTest {
    @Test
    void parsesEachUnitAndRejectsEverythingElse() {
        assertEquals(Duration.ofSeconds(45), DurationParser.parse("45s"));
        assertEquals(Duration.ofMinutes(30), DurationParser.parse("30m"));
        assertEquals(Duration.ofHours(2), DurationParser.parse("2H"));
        assertEquals(Duration.ofDays(7), DurationParser.parse("7d"));
        assertEquals(Duration.ofDays(14), DurationParser.parse("2w"));
        for (String bad : new String[] {null, "", "30", "m", "0m", "-5m", "1.5h", "5y", "2h30m", "99999999999999999999d"}) {
            assertThrows(IllegalArgumentException.class, () -> DurationParser.parse(bad), String.valueOf(bad));
        }
    }

    @Test
    void formatsTheTwoLargestUnitsLeft() {
        long now = 1_000_000L;
        // 167 h 5 s is 6 d 23 h 5 s; the seconds, a third unit, are dropped.
        assertEquals("6d 23h", DurationParser.formatRemaining(now + Duration.ofHours(167).toMillis() + 5_000L, now));
        assertEquals("1h 5m", DurationParser.formatRemaining(now + Duration.ofMinutes(65).toMillis(), now));
        // Ten milliseconds left still reads as 1s; no time left at all reads expired.
        assertEquals("1s", DurationParser.formatRemaining(now + 10L, now));
        assertEquals("expired", DurationParser.formatRemaining(now, now));
    }
}
