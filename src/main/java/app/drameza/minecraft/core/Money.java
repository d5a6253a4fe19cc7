/*
 * Validates, compares and does arithmetic on money held as decimal strings, with minor-unit counts
 * as integer strings of up to 78 digits. Every method returns null, false or 0 on malformed input
 * instead of throwing.
 */
package app.drameza.minecraft.core;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.regex.Pattern;

/**
 * Exact decimal money, in {@code BigDecimal} and {@code BigInteger}, because minor units
 * overflow every fixed-width integer.
 */
public final class Money {
    /**
     * An amount is up to 12 whole digits and up to 18 decimals, with no sign or exponent.
     */
    private static final Pattern AMOUNT = Pattern.compile("^\\d{1,12}(\\.\\d{1,18})?$");
    private static final Pattern UNITS = Pattern.compile("^\\d{1,78}$");

    private Money() {}

    /**
     * The config amount in display form (at least two decimals), or null when it is not a
     * plain positive number.
     */
    public static String normalize(String price) {
        if (price == null) {
            return null;
        }
        String s = price.trim();
        if (!AMOUNT.matcher(s).matches()) {
            return null;
        }
        // "5" becomes "5.00"; "100" strips to 1E+2 and is set back to scale 2 as "100.00"; "1.250"
        // becomes "1.25"; "0.00" passes the pattern but is rejected below.
        BigDecimal d = new BigDecimal(s).stripTrailingZeros();
        if (d.signum() <= 0) {
            return null;
        }
        // Raising the scale never rounds, so UNNECESSARY cannot throw here.
        return (d.scale() < 2 ? d.setScale(2, RoundingMode.UNNECESSARY) : d).toPlainString();
    }

    /** Numeric equality: "50" == "50.000000000000000000". */
    public static boolean same(String a, String b) {
        if (a == null || b == null
                || !AMOUNT.matcher(a.trim()).matches() || !AMOUNT.matcher(b.trim()).matches()) {
            // Two nulls or two malformed strings are never the same.
            return false;
        }
        return new BigDecimal(a.trim()).compareTo(new BigDecimal(b.trim())) == 0;
    }

    /**
     * What is still missing from {@code amount} given the paid minor units, in the same
     * currency, rounded up to 2 dp. Null when the units are missing or malformed, or nothing
     * is due.
     */
    public static String missing(String amount, String expectedUnits, String paidUnits) {
        BigInteger expected = units(expectedUnits);
        BigInteger paid = units(paidUnits);
        if (amount == null || !AMOUNT.matcher(amount.trim()).matches()
                || expected == null || paid == null || expected.signum() <= 0) {
            return null;
        }
        // An amount of 10.00 with 1000 units expected and 250 paid leaves 10 × 750 / 1000 = 7.50;
        // an exact payment or an overpayment gives null.
        BigInteger left = expected.subtract(paid);
        if (left.signum() <= 0) {
            return null;
        }
        // Rounding up keeps the figure at or above what is owed: an amount of 1 with 3 units
        // expected and 2 paid gives 1/3, shown as 0.34.
        return new BigDecimal(amount.trim())
                .multiply(new BigDecimal(left))
                .divide(new BigDecimal(expected), 2, RoundingMode.CEILING)
                .toPlainString();
    }

    /** Whole-percent progress of a partial payment, capped at 100, 0 when unknown. */
    public static int percentPaid(String expectedUnits, String paidUnits) {
        BigInteger expected = units(expectedUnits);
        BigInteger paid = units(paidUnits);
        if (expected == null || paid == null || expected.signum() <= 0) {
            return 0;
        }
        // Rounds down: 1 of 3 units is 33; 150 of 100 is capped at 100.
        return paid.multiply(BigInteger.valueOf(100)).divide(expected)
                .min(BigInteger.valueOf(100)).intValue();
    }

    /** True when any units were paid. */
    public static boolean anyPaid(String paidUnits) {
        BigInteger paid = units(paidUnits);
        return paid != null && paid.signum() > 0;
    }

    private static BigInteger units(String s) {
        return s == null || !UNITS.matcher(s).matches() ? null : new BigInteger(s);
    }
}
