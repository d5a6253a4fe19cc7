/*
 * Stand-in for the payment API, not the real billing service: a small HTTP server on 127.0.0.1
 * that serves only the two calls the plugin makes, POST /v1/payments and GET /v1/payments/{id}.
 * It never reports a payment paid. A line on standard input, "<pay_id> processing|failed|expired"
 * or "<pay_id> underpaid [paid_units]", moves a payment to one of the unpaid states, so that an
 * owner can watch the plugin's notices.
 *
 * Usage: java -cp drameza-stubs.jar standin.PaymentApi <port> [accepted api keys…]
 * With no key listed, every key shaped like cpr_test_… or cpr_live_… is accepted.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public final class PaymentApi {
    private static final Pattern KEY = Pattern.compile("^Bearer (cpr_(test|live)_[A-Za-z0-9_-]+)$");
    private static final Pattern AMOUNT = Pattern.compile("^\\d{1,12}(\\.\\d{1,18})?$");
    /** Minor units per currency unit in the stand-in's answers. */
    private static final BigDecimal UNITS = BigDecimal.TEN.pow(6);

    private final HttpServer http;
    private final List<String> keys;
    /** Each payment as stored, with the key that made it under "_key" (never sent). */
    private final Map<String, JsonObject> payments = new ConcurrentHashMap<>();
    /** Idempotency-Key to [request body, payment id]. */
    private final Map<String, String[]> idempotent = new ConcurrentHashMap<>();

    public PaymentApi(int port, List<String> keys) throws IOException {
        this.keys = keys;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 16);
        http.createContext("/v1/payments", this::serve);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        PaymentApi api = new PaymentApi(Integer.parseInt(args[0]), List.of(args).subList(1, args.length));
        System.out.println("[payments] stand-in listening on http://127.0.0.1:" + api.port());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (!line.isBlank()) {
                System.out.println("[payments] " + api.move(line.trim().split("\\s+")));
            }
        }
    }

    /** Moves a payment to an unpaid state: {@code <id> <status> [paid_units]}. */
    public synchronized String move(String[] w) {
        JsonObject p = w.length >= 2 ? payments.get(w[0]) : null;
        if (p == null) {
            return "usage: <pay_id> processing|underpaid [paid_units]|failed|expired (a known id)";
        }
        String status = w[1];
        if (status.equals("underpaid")) {
            BigInteger expected = p.get("expected_amount_units").getAsBigInteger();
            BigInteger paid = w.length > 2 ? new BigInteger(w[2]) : expected.divide(BigInteger.TWO);
            if (paid.signum() <= 0 || paid.compareTo(expected) >= 0) {
                return "underpaid takes paid units above 0 and below " + expected;
            }
            p.addProperty("paid_units", paid.toString());
        } else if (status.equals("expired")) {
            p.addProperty("expires_at", Instant.now().toString());
        } else if (!status.equals("processing") && !status.equals("failed")) {
            return "the stand-in never reports a payment paid; states: processing, underpaid, failed, expired";
        }
        p.addProperty("status", status);
        return w[0] + " is " + status;
    }

    private synchronized void serve(HttpExchange ex) throws IOException {
        try (ex) {
            var auth = KEY.matcher(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")));
            if (!auth.matches() || !(keys.isEmpty() || keys.contains(auth.group(1)))) {
                reply(ex, 401, error("invalid_api_key", "the API key is missing or not valid"));
                return;
            }
            String key = auth.group(1);
            String path = ex.getRequestURI().getPath();
            if (path.equals("/v1/payments") && ex.getRequestMethod().equals("POST")) {
                create(ex, key);
            } else if (path.startsWith("/v1/payments/") && ex.getRequestMethod().equals("GET")) {
                JsonObject p = payments.get(path.substring("/v1/payments/".length()));
                if (p == null || !p.get("_key").getAsString().equals(key)) {
                    reply(ex, 404, error("not_found", "no such payment"));
                    return;
                }
                String status = p.get("status").getAsString();
                if (!status.equals("failed") && Instant.parse(p.get("expires_at").getAsString()).isBefore(Instant.now())) {
                    p.addProperty("status", "expired");
                }
                reply(ex, 200, visible(p));
            } else {
                reply(ex, 404, error("not_found", "no such endpoint"));
            }
        }
    }

    private void create(HttpExchange ex, String key) throws IOException {
        String raw = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject body;
        try {
            body = JsonParser.parseString(raw).getAsJsonObject();
        } catch (JsonParseException | IllegalStateException e) {
            reply(ex, 400, error("invalid_request", "the body is not a JSON object"));
            return;
        }
        String idem = ex.getRequestHeaders().getFirst("Idempotency-Key");
        String[] seen = idem == null ? null : idempotent.get(key + " " + idem);
        if (seen != null) {
            if (JsonParser.parseString(seen[0]).equals(body)) {
                reply(ex, 201, visible(payments.get(seen[1])));
            } else {
                reply(ex, 409, error("idempotency_key_reused", "this Idempotency-Key came with another body"));
            }
            return;
        }
        String amount = text(body, "amount");
        String currency = text(body, "currency");
        if (amount == null || !AMOUNT.matcher(amount).matches() || currency == null || !currency.matches("^[A-Z]{3}$")) {
            reply(ex, 400, error("invalid_request", "amount and currency are required"));
            return;
        }
        int minutes = body.has("expires_in_minutes") ? body.get("expires_in_minutes").getAsInt() : 30;
        String id = "pay_" + UUID.randomUUID().toString().replace("-", "").substring(0, 20);
        Instant now = Instant.now();
        JsonObject p = new JsonObject();
        p.addProperty("id", id);
        p.addProperty("status", "pending");
        p.addProperty("mode", key.startsWith("cpr_test_") ? "test" : "live");
        p.addProperty("amount", amount);
        p.addProperty("currency", currency);
        p.addProperty("description", text(body, "description"));
        p.addProperty("merchant_order_id", text(body, "merchant_order_id"));
        p.addProperty("checkout_url", "http://127.0.0.1:" + port() + "/checkout/" + id);
        p.addProperty("expected_amount_units", new BigDecimal(amount).multiply(UNITS).toBigInteger().toString());
        p.addProperty("paid_units", "0");
        p.addProperty("created_at", now.toString());
        p.addProperty("expires_at", now.plusSeconds(60L * minutes).toString());
        p.add("metadata", body.has("metadata") ? body.get("metadata") : new JsonObject());
        p.addProperty("_key", key);
        payments.put(id, p);
        if (idem != null) {
            idempotent.put(key + " " + idem, new String[]{raw, id});
        }
        System.out.println("[payments] created " + id + " for " + amount + " " + currency);
        reply(ex, 201, visible(p));
    }

    private static String text(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    private static JsonObject visible(JsonObject p) {
        JsonObject copy = p.deepCopy();
        copy.remove("_key");
        return copy;
    }

    private static JsonObject error(String code, String message) {
        JsonObject e = new JsonObject();
        e.addProperty("code", code);
        e.addProperty("message", message);
        JsonObject o = new JsonObject();
        o.add("error", e);
        return o;
    }

    private static void reply(HttpExchange ex, int status, JsonObject json) throws IOException {
        byte[] out = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}
