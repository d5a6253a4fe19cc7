/*
 * Runs an HTTP endpoint that accepts only POST requests to the exact configured path. Each request
 * has its body read up to a size limit, then its raw bytes checked by Signature.verify against the
 * signature and timestamp headers and the current time. Only then does paymentOf pull out a
 * payment snapshot for this mode and hand it to the callback. The constructor binds the socket,
 * but nothing is served until start(). Runtime failures are answered with 500.
 */
package app.drameza.minecraft.web;

import app.drameza.minecraft.core.PaymentSnapshot;
import app.drameza.minecraft.core.Signature;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An embedded HTTP listener that takes Drameza's payment events, checks their
 * signature against the signing secret, and hands on the payment they carry.
 */
public final class WebhookServer {
    /** Largest accepted request body, in bytes. */
    private static final int MAX_BODY = 256 * 1024;

    /**
     * Bound in the constructor and served on the executor's threads until stop().
     */
    private final HttpServer server;
    /**
     * Two daemon workers: up to two deliveries can run at once, so onPayment may be called
     * concurrently, and the threads do not keep the JVM alive.
     */
    private final ExecutorService executor;

    /**
     * @param onPayment receives the payment snapshot of every
     *     {@code payment.*} event carrying one, on this server's worker thread.
     */
    public WebhookServer(String bind, int port, String path, String secret, String mode,
            Consumer<PaymentSnapshot> onPayment, LongSupplier nowSeconds, Logger log)
            throws IOException {
        // 16 is the backlog of pending connections passed to the socket.
        this.server = HttpServer.create(new InetSocketAddress(bind, port), 16);
        this.executor = Executors.newFixedThreadPool(2, r -> {
            Thread t = new Thread(r, "Drameza-webhook");
            t.setDaemon(true);
            return t;
        });
        this.server.setExecutor(executor);
        // HttpServer matches contexts by path prefix, so a request to path + "/x" also reaches
        // this handler and is turned away by the exact check below.
        this.server.createContext(path, exchange -> {
            // Closing the exchange in finally, after the catch has answered, finishes every reply
            // path, early returns included.
            try {
                if (!exchange.getRequestURI().getPath().equals(path)) {
                    reply(exchange, 404, "{\"error\":\"not_found\"}");
                    return;
                }
                if (!"POST".equals(exchange.getRequestMethod())) {
                    exchange.getResponseHeaders().add("Allow", "POST");
                    reply(exchange, 405, "{\"error\":\"method_not_allowed\"}");
                    return;
                }
                // The signature is checked over these exact bytes, so the body must be read in
                // full before verification.
                byte[] body = readBody(exchange.getRequestBody());
                if (body == null) {
                    reply(exchange, 413, "{\"error\":\"too_large\"}");
                    return;
                }
                // Absent headers come through as null and are left for Signature.verify to reject.
                String sig = exchange.getRequestHeaders().getFirst("X-CryptoPay-Signature");
                String ts = exchange.getRequestHeaders().getFirst("X-CryptoPay-Timestamp");
                if (!Signature.verify(body, sig, ts, secret, nowSeconds.getAsLong())) {
                    reply(exchange, 400, "{\"error\":\"invalid_signature\"}");
                    return;
                }
                // A correctly signed event that carries no payment for this mode is still answered
                // with 200 and reaches no callback.
                PaymentSnapshot payment = paymentOf(body, mode);
                if (payment != null) {
                    onPayment.accept(payment);
                }
                reply(exchange, 200, "{\"received\":true}");
            } catch (RuntimeException e) {
                // Answer 500 so Drameza retries the delivery.
                log.log(Level.WARNING, "Drameza webhook: could not handle a delivery (Drameza retries it)", e);
                // If the failure came after headers were already sent, this second reply fails too
                // and is dropped.
                try {
                    reply(exchange, 500, "{\"error\":\"internal\"}");
                } catch (IOException ignored) {
                }
            } finally {
                exchange.close();
            }
        });
    }

    public void start() {
        server.start();
    }

    public void stop() {
        // stop(0) does not wait for exchanges in progress, and shutdownNow then interrupts the
        // worker threads.
        server.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        // Reports the bound port, which differs from the requested one when port 0 asked the
        // system to choose.
        return server.getAddress().getPort();
    }

    /**
     * The payment a signed event carries, or null when it carries none from this
     * mode. The snapshot lives under {@code data.payment_intent} of a
     * {@code payment.*} event.
     */
    static PaymentSnapshot paymentOf(byte[] body, String mode) {
        try {
            JsonElement root = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            if (!root.isJsonObject()) {
                return null;
            }
            JsonObject event = root.getAsJsonObject();
            // A missing or non-primitive type becomes "", which fails the prefix test.
            String type = event.has("type") && event.get("type").isJsonPrimitive()
                    ? event.get("type").getAsString() : "";
            if (!type.startsWith("payment.")) {
                return null;
            }
            // The event's mode is checked only when present. With mode "live", an event marked
            // "test" yields null, while an event without a mode goes on to the snapshot check.
            if (event.has("mode") && event.get("mode").isJsonPrimitive()
                    && !mode.equals(event.get("mode").getAsString())) {
                return null;
            }
            JsonObject data = event.has("data") && event.get("data").isJsonObject()
                    ? event.getAsJsonObject("data") : null;
            JsonObject pi = data != null && data.has("payment_intent")
                    && data.get("payment_intent").isJsonObject()
                            ? data.getAsJsonObject("payment_intent") : null;
            if (pi == null) {
                return null;
            }
            PaymentSnapshot s = PaymentSnapshot.fromJson(pi);
            // A snapshot without a mode is accepted; one whose mode differs from this server's is
            // dropped.
            return s.mode() == null || mode.equals(s.mode()) ? s : null;
        } catch (JsonParseException | IllegalArgumentException | IllegalStateException e) {
            // A malformed event carries no payment.
            return null;
        }
    }

    /** Reads the request body, or null when it exceeds {@link #MAX_BODY}. */
    private static byte[] readBody(InputStream in) throws IOException {
        // Asking for one byte beyond the limit shows whether the body is too large without reading
        // the rest. Exactly 262144 bytes is accepted, and 262145 is rejected.
        byte[] all = in.readNBytes(MAX_BODY + 1);
        return all.length > MAX_BODY ? null : all;
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        // Sending the exact byte length gives a fixed-length response, and the body must then be
        // exactly that long.
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }
}
