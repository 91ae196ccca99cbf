package dev.norbelix.util;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses durations such as "30m" or "7d" and formats the time left until an expiry.
 */
public final class DurationParser {
    private static final Pattern FORMAT = Pattern.compile("(\\d+)([smhdw])", Pattern.CASE_INSENSITIVE);
    private static final long[] UNIT_SECONDS = {86_400L, 3_600L, 60L, 1L};
    private static final String[] UNIT_NAMES = {"d", "h", "m", "s"};

    private DurationParser() {
    }

    public static Duration parse(String input) {
        Matcher matcher = FORMAT.matcher(input == null ? "" : input);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Invalid duration: " + input);
        }
        // Too many digits for a long throws NumberFormatException, itself an IllegalArgumentException.
        long amount = Long.parseLong(matcher.group(1));
        if (amount <= 0) {
            throw new IllegalArgumentException("Duration must be positive: " + input);
        }
        long unitMillis = switch (Character.toLowerCase(matcher.group(2).charAt(0))) {
            case 's' -> 1_000L;
            case 'm' -> 60_000L;
            case 'h' -> 3_600_000L;
            case 'd' -> 86_400_000L;
            default -> 604_800_000L;
        };
        try {
            // Built from milliseconds so callers can always take toMillis() of the result.
            return Duration.ofMillis(Math.multiplyExact(amount, unitMillis));
        } catch (ArithmeticException exception) {
            throw new IllegalArgumentException("Duration too long: " + input, exception);
        }
    }

    public static String formatRemaining(long expiresAt, long now) {
        if (expiresAt <= now) {
            return "expired";
        }
        // Rounded up, so a few milliseconds left still show as "1s".
        long seconds = (expiresAt - now + 999L) / 1000L;
        StringBuilder text = new StringBuilder();
        int shown = 0;
        for (int unit = 0; unit < UNIT_SECONDS.length && shown < 2; unit++) {
            long value = seconds / UNIT_SECONDS[unit];
            seconds %= UNIT_SECONDS[unit];
            if (value > 0) {
                if (shown++ > 0) {
                    text.append(' ');
                }
                text.append(value).append(UNIT_NAMES[unit]);
            }
        }
        return text.toString();
    }
}
