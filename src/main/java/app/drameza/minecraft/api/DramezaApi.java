/*
 * Wraps two HTTP calls to the payment API, creating a payment and reading one back by id, as
 * futures that complete with the parsed JSON object or fail with ApiException. createPayment and
 * getPayment build their requests through base, which adds the bearer key, the JSON Accept header,
 * the User-Agent and a 20-second request timeout, and then hand them to send. send turns a
 * transport failure into a status-0 exception. Any non-2xx or non-object response becomes an
 * exception carrying the status, the code and message from the body's error object, and a clamped
 * Retry-After. Callers unwrap failures with ApiException.of and can branch on transientFailure.
 */
package app.drameza.minecraft.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.regex.Pattern;

/**
 * The Drameza REST calls the plugin uses: creating payment requests and reading them back.
 *
 * <p>Every request carries {@code Authorization: Bearer &lt;key&gt;} and the configured
 * User-Agent. The client runs on the {@link Executor} it is given.
 */
public final class DramezaApi {

    /** An API call failed, with enough structure to decide what to do next. */
    public static final class ApiException extends RuntimeException {

        private static final long serialVersionUID = 1L;

        /**
         * Fixed at construction; status 0 marks a call that got no HTTP response, as produced by
         * send and by of.
         */
        private final int status;
        private final String code;
        private final long retryAfterSeconds;

        public ApiException(int status, String code, String message, long retryAfterSeconds, Throwable cause) {
            super(message, cause);
            this.status = status;
            this.code = code;
            this.retryAfterSeconds = retryAfterSeconds;
        }

        /** The HTTP status, or 0 when the request never reached the API. */
        public int status() {
            return status;
        }

        /** The API error code, or null when there is none. */
        public String code() {
            return code;
        }

        /** The Retry-After value of the error response, in seconds; 0 when absent. */
        public long retryAfterSeconds() {
            return retryAfterSeconds;
        }

        /** The ApiException inside a failed-future throwable, wrapping whatever it is not. */
        public static ApiException of(Throwable t) {
            // Futures built with thenApply or handle wrap a thrown exception in
            // CompletionException, possibly more than once; peeling every layer that has a cause
            // reaches the real one, so CompletionException(CompletionException(ApiException 429))
            // returns that 429 exception unchanged.
            Throwable c = t;
            while (c instanceof CompletionException && c.getCause() != null) {
                c = c.getCause();
            }
            if (c instanceof ApiException a) {
                return a;
            }
            // Anything else, such as a bare IOException, becomes status 0 with no code, which
            // transientFailure counts as retryable.
            return new ApiException(0, null, String.valueOf(c), 0, c);
        }

        /** Whether retrying the same call later could plausibly succeed. */
        public boolean transientFailure() {
            // Status 0 covers network errors and timeouts, 429 is rate limiting and 500 or above
            // is a server fault; the 400 from getPayment's id check or a 404 is not transient.
            return status == 0 || status == 429 || status >= 500;
        }
    }

    /** Payment ids accepted by {@link #getPayment(String)}. */
    private static final Pattern PAYMENT_ID = Pattern.compile("^pay_[A-Za-z0-9_-]{1,64}$");

    private final HttpClient http;
    private final String baseUrl;
    private final String apiKey;
    private final String userAgent;

    /**
     * Builds a client for one API key / base-URL pairing.
     *
     * @param baseUrl   no trailing slash required
     * @param apiKey    sent as the bearer token on every request
     * @param userAgent sent as the User-Agent header
     * @param executor  the executor of the HTTP client
     */
    public DramezaApi(String baseUrl, String apiKey, String userAgent, Executor executor) {
        // Every trailing slash is stripped so that base can append paths that begin with "/"; a
        // base ending in "//" loses both.
        this.baseUrl = baseUrl.replaceAll("/+$", "");
        this.apiKey = apiKey;
        this.userAgent = userAgent;
        // One client serves every request; a connection attempt gives up after 10 seconds,
        // separate from the 20-second whole-request timeout set in base.
        this.http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                // Redirects are never followed.
                .followRedirects(HttpClient.Redirect.NEVER)
                .executor(executor)
                .build();
    }

    /**
     * Creates a payment request. The body is sent verbatim, with the given Idempotency-Key.
     */
    public CompletableFuture<JsonObject> createPayment(JsonObject body, String idempotencyKey) {
        // The body is serialized with toString and sent as UTF-8 with no checks on its fields; the
        // idempotency key is passed through unchanged as a header.
        HttpRequest req = base("/v1/payments")
                .header("Content-Type", "application/json")
                .header("Idempotency-Key", idempotencyKey)
                .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
                .build();
        return send(req);
    }

    /** Reads one payment request. */
    public CompletableFuture<JsonObject> getPayment(String paymentId) {
        // The id is checked before it is pasted into the path, so only "pay_" followed by 1 to 64
        // letters, digits, '_' or '-' reaches the URL; anything else fails without a network call,
        // as a 400 with code invalid_id that transientFailure rejects.
        if (!PAYMENT_ID.matcher(paymentId).matches()) {
            return CompletableFuture.failedFuture(
                    new ApiException(400, "invalid_id", "not a payment id: " + paymentId, 0, null));
        }
        return send(base("/v1/payments/" + paymentId).GET().build());
    }

    private HttpRequest.Builder base(String path) {
        // URI.create throws IllegalArgumentException synchronously, before any future exists, if
        // baseUrl plus path is not a valid URI.
        return HttpRequest.newBuilder(URI.create(baseUrl + path))
                .timeout(Duration.ofSeconds(20))
                .header("Authorization", "Bearer " + apiKey)
                .header("Accept", "application/json")
                .header("User-Agent", userAgent);
    }

    private CompletableFuture<JsonObject> send(HttpRequest req) {
        // handle runs for both outcomes, and whatever it throws fails the returned future wrapped
        // in CompletionException, which ApiException.of unwraps.
        return http.sendAsync(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                .handle((res, err) -> {
                    if (err != null) {
                        // sendAsync may deliver its error wrapped in CompletionException; the
                        // inner cause supplies the message and is kept as the exception's cause.
                        Throwable cause = err instanceof CompletionException ce && ce.getCause() != null
                                ? ce.getCause()
                                : err;
                        // The message names only the method and path, for example "POST
                        // /v1/payments: " followed by describe's text, so the bearer key never
                        // appears in it.
                        throw new ApiException(0, null,
                                req.method() + " " + req.uri().getPath() + ": " + describe(cause), 0, cause);
                    }
                    // The body is parsed before the status check because both the success result
                    // and the error details need it; a body that is empty, malformed or not a JSON
                    // object gives null.
                    JsonObject json = parse(res.body());
                    // A 2xx whose body is not a JSON object still falls through to the error path
                    // and fails.
                    if (res.statusCode() >= 200 && res.statusCode() < 300 && json != null) {
                        return json;
                    }
                    String code = null;
                    String message = "HTTP " + res.statusCode();
                    // Only an "error" object with primitive "code" and "message" fields is read;
                    // anything missing keeps the default, so a bare 503 reads as "HTTP 503" with a
                    // null code.
                    if (json != null && json.has("error") && json.get("error").isJsonObject()) {
                        var e = json.getAsJsonObject("error");
                        code = e.has("code") && e.get("code").isJsonPrimitive()
                                ? e.get("code").getAsString() : null;
                        if (e.has("message") && e.get("message").isJsonPrimitive()) {
                            // Status 402 with an error message "x" gives "402 x".
                            message = res.statusCode() + " " + e.get("message").getAsString();
                        }
                    }
                    // Only the first Retry-After header counts; a value in date form does not
                    // parse and becomes 0.
                    long retryAfter = res.headers().firstValue("Retry-After")
                            .map(DramezaApi::seconds).orElse(0L);
                    throw new ApiException(res.statusCode(), code,
                            req.method() + " " + req.uri().getPath() + ": " + message, retryAfter, null);
                });
    }

    /** I/O errors may carry no message; the exception's class name stands in for it. */
    private static String describe(Throwable t) {
        // String.valueOf turns a null message from a non-I/O throwable into the text "null".
        return t instanceof IOException && t.getMessage() == null
                ? t.getClass().getSimpleName()
                : String.valueOf(t.getMessage());
    }

    private static JsonObject parse(String body) {
        try {
            // A null body is treated as empty text; a parse failure or any non-object result
            // returns null.
            JsonElement e = JsonParser.parseString(body == null ? "" : body);
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (JsonParseException | IllegalStateException e) {
            return null;
        }
    }

    /** Retry-After as delta-seconds, clamped to 0..3600; anything unparsable reads as 0. */
    private static long seconds(String v) {
        try {
            // "120" gives 120, "-5" gives 0 and "9000" gives 3600.
            return Math.max(0, Math.min(3600, Long.parseLong(v.trim())));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
