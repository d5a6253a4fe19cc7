/*
 * Checks how DramezaApi reports failures, against a local HttpServer that answers every path with
 * one fixed status, optional Retry-After and body. Each call returns a future; failure waits on it
 * and turns its cause into an ApiException through ApiException.of. All clients share one cached
 * thread pool, shut down after the class.
 */
package app.drameza.minecraft.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.drameza.minecraft.api.DramezaApi.ApiException;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DramezaApiTest {

    private static final ExecutorService POOL = Executors.newCachedThreadPool();
    /**
     * One server at a time; the error test calls stop itself before answering again, since
     * answering overwrites this field.
     */
    private HttpServer server;

    @AfterAll
    static void shutdown() {
        POOL.shutdownNow();
    }

    @AfterEach
    void stop() {
        if (server != null) server.stop(0);
    }

    private DramezaApi answering(int status, String retryAfter, String body) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            if (retryAfter != null) ex.getResponseHeaders().add("Retry-After", retryAfter);
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            // -1 tells HttpServer no body follows; 0 would mean a chunked body of any length.
            ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
            if (b.length > 0) ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        return api("http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    private static DramezaApi api(String url) {
        return new DramezaApi(url, "cpr_test_k", "test", POOL);
    }

    private static ApiException failure(CompletableFuture<JsonObject> f) {
        // get wraps the failure in ExecutionException; its cause is what of unwraps.
        ExecutionException e = assertThrows(ExecutionException.class, f::get);
        return ApiException.of(e.getCause());
    }

    @Test
    void errorResponsesCarryStatusCodeMessageAndClampedRetryAfter() throws Exception {
        ApiException e = failure(answering(402, null, "{\"error\":{\"code\":\"c\",\"message\":\"x\"}}")
                .createPayment(new JsonObject(), "k"));
        assertEquals(402, e.status());
        assertEquals("c", e.code());
        assertEquals("POST /v1/payments: 402 x", e.getMessage());
        assertFalse(e.transientFailure());
        stop();

        e = failure(answering(429, "9000", "{}").getPayment("pay_a"));
        // A Retry-After of 9000 seconds is clamped to 3600.
        assertEquals(3600, e.retryAfterSeconds());
        assertTrue(e.transientFailure());
        stop();

        e = failure(answering(503, null, "").getPayment("pay_a"));
        assertEquals("GET /v1/payments/pay_a: HTTP 503", e.getMessage());
        assertNull(e.code());
        assertTrue(e.transientFailure());
    }

    @Test
    void unreachableApiAndBadIdsFailWithoutAResponse() throws Exception {
        int port;
        // The port is reserved and closed, so nothing listens there and the call fails without a
        // response, giving status 0.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        ApiException e = failure(api("http://127.0.0.1:" + port).getPayment("pay_a"));
        assertEquals(0, e.status());
        assertTrue(e.transientFailure());

        // The id with a slash and dots is refused as 400 invalid_id, and not as transient like the
        // refused connection above.
        e = failure(api("http://127.0.0.1:" + port).getPayment("pay_../x"));
        assertEquals(400, e.status());
        assertEquals("invalid_id", e.code());
        assertFalse(e.transientFailure());

        ApiException inner = new ApiException(429, null, "m", 5, null);
        // of unwraps nested CompletionExceptions down to the same ApiException instance.
        assertSame(inner, ApiException.of(new CompletionException(new CompletionException(inner))));
    }
}
