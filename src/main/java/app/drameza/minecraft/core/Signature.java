/*
 * Checks the signature of a webhook delivery. The sender signs the timestamp, a dot and the raw
 * body bytes with HMAC-SHA256, keyed by the UTF-8 bytes of the endpoint's secret, and sends the
 * lowercase hex digest with the Unix-seconds timestamp in two headers. verify keeps no state.
 */
package app.drameza.minecraft.core;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** The webhook signature scheme. */
public final class Signature {
    /** How far the timestamp may stand from now, either way, in seconds. */
    private static final long TOLERANCE = 300;
    private static final Pattern HEX = Pattern.compile("^[0-9a-f]{64}$");
    private static final Pattern SECONDS = Pattern.compile("^\\d{1,12}$");

    private Signature() {}

    /**
     * True when {@code signature} is the hex HMAC-SHA256 of {@code timestamp + "." + body} under
     * {@code secret}, and the timestamp is within five minutes of {@code nowSeconds}. Absent,
     * blank or malformed headers are refused.
     */
    public static boolean verify(byte[] body, String signature, String timestamp, String secret,
                                 long nowSeconds) {
        if (signature == null || timestamp == null || secret == null || secret.isEmpty()
                || !HEX.matcher(signature).matches() || !SECONDS.matcher(timestamp).matches()) {
            return false;
        }
        if (Math.abs(nowSeconds - Long.parseLong(timestamp)) > TOLERANCE) {
            return false;
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            mac.update((timestamp + ".").getBytes(StandardCharsets.UTF_8));
            byte[] expected = mac.doFinal(body);
            // Constant time: the comparison does not stop at the first differing byte.
            return MessageDigest.isEqual(expected, HexFormat.of().parseHex(signature));
        } catch (GeneralSecurityException e) {
            return false;
        }
    }
}
