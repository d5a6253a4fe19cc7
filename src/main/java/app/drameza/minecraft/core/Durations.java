/*
 * Converts between short human duration text and java.time.Duration. parse accepts bare seconds or
 * a run of number-unit parts, and format turns a duration back into at most two units; the two
 * keep no state.
 */
package app.drameza.minecraft.core;

import java.time.Duration;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Parses and formats short durations. No libraries. */
public final class Durations {
    /**
     * One part is one to six digits, optional spaces, then a single unit letter; w counts as seven
     * days.
     */
    private static final Pattern PART = Pattern.compile("(\\d{1,6})\\s*([smhdw])");

    private Durations() {}

    /**
     * Parse a duration like {@code "30m"} or {@code "1h30m"}; plain digits are seconds and blank
     * is zero. Null when invalid.
     */
    public static Duration parse(String text) {
        if (text == null || text.isBlank()) {
            return Duration.ZERO;
        }
        String s = text.trim().toLowerCase(Locale.ROOT);
        // Digits alone mean seconds, so "90" is 90 seconds; more than nine digits gives null.
        if (s.chars().allMatch(Character::isDigit)) {
            return s.length() > 9 ? null : Duration.ofSeconds(Long.parseLong(s));
        }
        Matcher m = PART.matcher(s);
        Duration total = Duration.ZERO;
        int end = 0;
        while (m.find()) {
            // Any text between parts makes the whole input invalid: "1h x30m" is null, while "1h
            // 30m" is 5400 seconds.
            if (!s.substring(end, m.start()).isBlank()) {
                return null;
            }
            long n = Long.parseLong(m.group(1));
            total = total.plus(switch (m.group(2)) {
                case "s" -> Duration.ofSeconds(n);
                case "m" -> Duration.ofMinutes(n);
                case "h" -> Duration.ofHours(n);
                case "d" -> Duration.ofDays(n);
                default -> Duration.ofDays(7 * n);
            });
            end = m.end();
        }
        // Null when no part matched (end is still 0) or when text is left after the last part.
        return end == 0 || !s.substring(end).isBlank() ? null : total;
    }

    /** Format for a human ({@code "25m"}, {@code "1h 30m"}, {@code "2d"}). Whole seconds, rounded up. */
    public static String format(Duration d) {
        // Rounds up to whole seconds, so 1500 ms shows as "2s"; a negative duration shows "0s".
        long s = Math.max(0, (d.toMillis() + 999) / 1000);
        long days = s / 86400, hours = s % 86400 / 3600, minutes = s % 3600 / 60, seconds = s % 60;
        // Only the largest unit and the next one are shown: 90061 seconds is "1d 1h", with the
        // minute and second dropped.
        if (days > 0) {
            return days + "d" + (hours > 0 ? " " + hours + "h" : "");
        }
        if (hours > 0) {
            return hours + "h" + (minutes > 0 ? " " + minutes + "m" : "");
        }
        if (minutes > 0) {
            return minutes + "m" + (seconds > 0 ? " " + seconds + "s" : "");
        }
        return seconds + "s";
    }
}
