/*
 * Turns one payment JSON object into an immutable record of strings, a flag and epoch-millisecond
 * times. fromJson requires id and status and reads every other field leniently, leaving it null,
 * false or 0 when it is absent or has the wrong shape.
 */
package app.drameza.minecraft.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.Map;

/** One payment as the API describes it, reduced to the fields the plugin acts on. */
public record PaymentSnapshot(
        String id,
        String status,
        String mode,
        String amount,
        String currency,
        String checkoutUrl,
        String expectedUnits,
        String paidUnits,
        boolean paidLate,
        long expiresAt,
        long createdAt,
        Map<String, String> metadata) {

    public PaymentSnapshot {
        // Null metadata becomes an empty map; anything else becomes an unmodifiable copy, so the
        // record's map cannot change afterwards.
        metadata = metadata == null ? Map.of() : Map.copyOf(metadata);
    }

    /**
     * Build a snapshot from a parsed payment object.
     *
     * @throws IllegalArgumentException when the object has no id or status
     */
    public static PaymentSnapshot fromJson(JsonObject o) {
        String id = str(o, "id");
        String status = str(o, "status");
        if (id == null || status == null) {
            throw new IllegalArgumentException("not a payment: no id or status");
        }
        Map<String, String> metadata = new HashMap<>();
        if (o.has("metadata") && o.get("metadata").isJsonObject()) {
            for (Map.Entry<String, JsonElement> e
                    : o.getAsJsonObject("metadata").entrySet()) {
                // Only primitive values are kept, as strings; nested objects, arrays and JSON
                // nulls are dropped.
                if (e.getValue().isJsonPrimitive()) {
                    metadata.put(e.getKey(), e.getValue().getAsString());
                }
            }
        }
        return new PaymentSnapshot(
                id,
                status,
                str(o, "mode"),
                str(o, "amount"),
                str(o, "currency"),
                str(o, "checkout_url"),
                str(o, "expected_amount_units"),
                str(o, "paid_units"),
                o.has("paid_late") && o.get("paid_late").isJsonPrimitive()
                        && o.get("paid_late").getAsBoolean(),
                time(o, "expires_at"),
                time(o, "created_at"),
                metadata);
    }

    private static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        // Null for a missing field, a JSON null, or an object or array; numbers and booleans come
        // back as their text.
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    private static long time(JsonObject o, String name) {
        String s = str(o, name);
        if (s == null) {
            return 0;
        }
        try {
            // Expects ISO-8601 instant text. Anything else gives 0, and Ledger.apply only takes an
            // expiry above 0.
            return Instant.parse(s).toEpochMilli();
        } catch (DateTimeParseException e) {
            return 0;
        }
    }
}
