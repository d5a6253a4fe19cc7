/*
 * Computes the wait before the next payment poll from a base and a ceiling fixed at construction.
 * nextDelay takes the largest of the base, the past-expiry stretch and the failure backoff, then
 * caps it.
 */
package app.drameza.minecraft.core;

import java.time.Duration;

/**
 * How long to wait between polls: {@code base}, stretched to a tenth of the time since expiry
 * once expired, and doubled per consecutive failure (up to 2^10), capped at {@code max}.
 */
public record PollSchedule(Duration base, Duration max) {
    /** Rejects a non-positive base; {@code max} is raised to at least {@code base}. */
    public PollSchedule {
        if (base.isNegative() || base.isZero()) {
            throw new IllegalArgumentException("base must be positive");
        }
        if (max.compareTo(base) < 0) {
            max = base;
        }
    }

    /** The delay before the next poll, in milliseconds. */
    public long nextDelay(long now, long expiresAt, int consecutiveFailures) {
        long delay = base.toMillis();
        // Past expiry, wait at least a tenth of the time since it.
        if (now > expiresAt) {
            // Twenty minutes past expiry gives 120 seconds.
            delay = Math.max(delay, (now - expiresAt) / 10);
        }
        if (consecutiveFailures > 0) {
            // base * 2^min(n, 10)
            delay = Math.max(delay, base.toMillis() << Math.min(consecutiveFailures, 10));
        }
        return Math.min(delay, max.toMillis());
    }
}
