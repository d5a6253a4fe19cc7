/*
 * Checks Signature.verify against signatures made here with the same scheme: HMAC-SHA256 over the
 * timestamp, a dot and the body, as lowercase hex. sign is public so the end-to-end webhook tests
 * sign their bodies the same way.
 */
package app.drameza.minecraft.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

public class SignatureTest {
    static final byte[] BODY = "{\"type\":\"payment.confirmed\"}".getBytes(StandardCharsets.UTF_8);

    /** The signature a webhook sender puts on {@code body}, as the README describes it. */
    public static String sign(String secret, long ts, byte[] body) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        mac.update((ts + ".").getBytes(StandardCharsets.UTF_8));
        return HexFormat.of().formatHex(mac.doFinal(body));
    }

    static String sign(String secret, long ts) throws Exception {
        return sign(secret, ts, BODY);
    }

    @Test
    void acceptsOnlyAFreshSignatureUnderTheSecret() throws Exception {
        long now = 1_800_000_000L;
        // Exactly 300 seconds old is still accepted; 301 either way is refused on the next lines.
        assertTrue(Signature.verify(BODY, sign("whsec_a", now - 300), String.valueOf(now - 300), "whsec_a", now));
        assertFalse(Signature.verify(BODY, sign("whsec_b", now), String.valueOf(now), "whsec_a", now), "wrong secret");
        assertFalse(Signature.verify(BODY, sign("whsec_a", now - 301), String.valueOf(now - 301), "whsec_a", now), "stale");
        assertFalse(Signature.verify(BODY, sign("whsec_a", now + 301), String.valueOf(now + 301), "whsec_a", now), "future");
        // The signature is for now but the header says now + 1, so the timestamp is part of what
        // is signed.
        assertFalse(Signature.verify(BODY, sign("whsec_a", now), String.valueOf(now + 1), "whsec_a", now), "other timestamp");
        assertFalse(Signature.verify("{}".getBytes(StandardCharsets.UTF_8), sign("whsec_a", now), String.valueOf(now), "whsec_a", now));
    }

    @Test
    void refusesMissingAndMalformedHeaders() throws Exception {
        long now = 1_800_000_000L;
        String good = sign("whsec_a", now);
        assertFalse(Signature.verify(BODY, null, String.valueOf(now), "whsec_a", now));
        assertFalse(Signature.verify(BODY, good, null, "whsec_a", now));
        assertFalse(Signature.verify(BODY, " ", String.valueOf(now), "whsec_a", now));
        // Uppercase hex is refused, as the format check accepts only lowercase digits.
        assertFalse(Signature.verify(BODY, good.toUpperCase(), String.valueOf(now), "whsec_a", now));
        // A timestamp that is not digits is refused before any HMAC is computed.
        assertFalse(Signature.verify(BODY, good, "soon", "whsec_a", now));
    }
}
