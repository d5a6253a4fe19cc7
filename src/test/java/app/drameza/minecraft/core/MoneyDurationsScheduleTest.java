/*
 * Checks three small helpers used by the store: Money's decimal parsing, comparison and shortfall
 * arithmetic, Durations' text form in both directions, and PollSchedule's back-off delay.
 */
package app.drameza.minecraft.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class MoneyDurationsScheduleTest {
    @Test
    void moneyNormalizesComparesAndComputesWhatIsMissing() {
        assertEquals("5.00", Money.normalize("5"));
        assertEquals("1.25", Money.normalize(" 1.250 "));
        // Zero, negative and exponent forms are refused with null rather than a value.
        assertNull(Money.normalize("0.00"));
        assertNull(Money.normalize("-1"));
        assertNull(Money.normalize("1e3"));
        assertTrue(Money.same("50", "50.000000000000000000"));
        assertFalse(Money.same(null, null));
        // 250 of 1000 paid leaves 750/1000 of 10.00 missing, which is 7.50.
        assertEquals("7.50", Money.missing("10.00", "1000", "250"));
        // 1 × (3 − 2) / 3 is 0.333..., shown as 0.34, rounded up to the cent.
        assertEquals("0.34", Money.missing("1", "3", "2"));
        assertNull(Money.missing("1", "3", "3"));
        // 1 of 3 is 33%, rounded down; 150 of 100 is capped at 100, and an unreadable amount gives
        // 0.
        assertEquals(33, Money.percentPaid("3", "1"));
        assertEquals(100, Money.percentPaid("100", "150"));
        assertEquals(0, Money.percentPaid("x", "1"));
        assertFalse(Money.anyPaid("0"));
    }

    @Test
    void durationsParseAndFormat() {
        assertEquals(Duration.ofSeconds(5400), Durations.parse("1h 30m"));
        assertEquals(Duration.ofSeconds(90), Durations.parse("90"));
        assertEquals(Duration.ofDays(14), Durations.parse("2w"));
        assertEquals(Duration.ZERO, Durations.parse(" "));
        assertNull(Durations.parse("1h x30m"));
        assertNull(Durations.parse("30 minutes"));
        // 90061 seconds is 1d 1h 1m 1s, and only 1d 1h is shown.
        assertEquals("1d 1h", Durations.format(Duration.ofSeconds(90061)));
        assertEquals("2s", Durations.format(Duration.ofMillis(1500)));
        assertEquals("0s", Durations.format(Duration.ofSeconds(-5)));
    }

    @Test
    void pollScheduleBacksOffStretchesAfterExpiryAndCaps() {
        PollSchedule s = new PollSchedule(Duration.ofSeconds(10), Duration.ofMinutes(15));
        // At attempt 0 the delay is the 10s interval, at attempt 2 it is 10s × 2² = 40s, and at
        // attempt 20 it stops at the 15-minute cap.
        assertEquals(10_000, s.nextDelay(0, 1_000_000, 0));
        assertEquals(40_000, s.nextDelay(0, 1_000_000, 2));
        assertEquals(900_000, s.nextDelay(0, 1_000_000, 20));
        // With the first argument past the second, as after expiry, the delay is stretched to
        // 120s.
        assertEquals(120_000, s.nextDelay(1_200_000, 0, 0));
        // A cap below the interval is raised to the interval.
        assertEquals(Duration.ofSeconds(10), new PollSchedule(Duration.ofSeconds(10), Duration.ofSeconds(1)).max());
    }
}
