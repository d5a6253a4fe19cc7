/*
 * Moves watched purchases toward a final state by asking Drameza about each one on a timer. One
 * daemon thread runs tick every second; each tick takes the ledger's watched purchases and starts
 * at most four getPayment calls for those whose next check time has passed. Answers are handled on
 * whichever thread completes the request: a success is passed to the snapshot callback and the
 * next check is scheduled, while errors set a global pause or a per-payment backoff. The timer and
 * those callbacks share the concurrent maps and the volatile fields. start is meant to be called
 * once, and stop is final because the executor cannot be restarted.
 */
package app.drameza.minecraft;

import app.drameza.minecraft.api.DramezaApi;
import app.drameza.minecraft.config.Settings;
import app.drameza.minecraft.core.Ledger;
import app.drameza.minecraft.core.PaymentSnapshot;
import app.drameza.minecraft.core.PollSchedule;
import app.drameza.minecraft.core.Purchase;

import java.time.Clock;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps the purchases the ledger watches moving toward their conclusion by asking Drameza about
 * each one.
 *
 * Runs on its own timer thread and never calls Bukkit itself: HTTP from the server thread would
 * freeze the tick for the length of the client timeout.
 */
final class Poller {

    /**
     * How many checks may be in flight at the same time. A check that has not answered yet stays
     * in {@code inFlight}, so a slow answer does not stop the others from being asked.
     */
    private static final int MAX_IN_FLIGHT = 4;

    private final Ledger ledger;
    private final DramezaApi api;
    private final PollSchedule schedule;
    private final Consumer<PaymentSnapshot> onSnapshot;
    private final Logger log;
    private final Clock clock;

    private final ScheduledExecutorService timer;
    /**
     * Epoch millis of each payment's next allowed check; a missing entry counts as 0, so the
     * payment is due at once.
     */
    private final Map<String, Long> nextAt = new ConcurrentHashMap<>();
    /**
     * Consecutive transient failures per payment, used as the backoff level and cleared on
     * success.
     */
    private final Map<String, Integer> failures = new ConcurrentHashMap<>();
    /**
     * Consecutive 404 answers. tick never prunes this map, so a payment that reaches 3 stays
     * skipped for the life of this poller.
     */
    private final Map<String, Integer> notFound = new ConcurrentHashMap<>();
    private final Set<String> inFlight = ConcurrentHashMap.newKeySet();
    /**
     * Epoch millis until which every check is suspended; 0 means no pause.
     */
    private volatile long pausedUntil;
    private volatile String lastError = null;

    Poller(Ledger ledger, DramezaApi api, PollSchedule schedule, Consumer<PaymentSnapshot> onSnapshot,
            Logger log, Clock clock) {
        this.ledger = ledger;
        this.api = api;
        this.schedule = schedule;
        this.onSnapshot = onSnapshot;
        this.log = log;
        this.clock = clock;
        this.timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "Drameza-poller");
            t.setDaemon(true);
            return t;
        });
    }

    // ==================================================================================
    // Lifecycle
    // ==================================================================================

    void start() {
        // The first tick comes after one second, and each later tick starts one second after the
        // previous one returns. tick only starts requests and does not wait for their answers.
        timer.scheduleWithFixedDelay(this::tickSafely, 1, 1, TimeUnit.SECONDS);
    }

    void stop() {
        timer.shutdownNow();
    }

    /** A purchase has just been opened: its first check comes after the base interval. */
    void opened(String paymentId) {
        // Without this entry the new purchase would be asked about on the very next tick.
        nextAt.put(paymentId, clock.millis() + schedule.base().toMillis());
    }

    /** Last API error, shown by {@code /drameza status}; null after a successful answer. */
    String lastError() {
        return lastError;
    }

    // ==================================================================================
    // Tick
    // ==================================================================================

    private void tickSafely() {
        try {
            tick();
        } catch (RuntimeException e) {
            // An uncaught exception would cancel the scheduled task: log it and keep running.
            log.log(Level.WARNING, "Drameza poller: unexpected error (it keeps running)", e);
        }
    }

    private void tick() {
        long now = clock.millis();
        // A paused tick returns before pruning too, so schedules and counts survive the pause.
        if (now < pausedUntil) {
            return;
        }
        List<Purchase> watched = ledger.watched(Settings.LATE_WINDOW);
        Set<String> ids = new HashSet<>();
        for (Purchase p : watched) {
            ids.add(p.paymentId());
            // The cheap checks come first and inFlight.add comes last, so an id is marked only
            // when it will really be polled. add returning false means a check for it is already
            // running. With four checks in flight, every remaining purchase is skipped this tick.
            if (inFlight.size() >= MAX_IN_FLIGHT
                    || now < nextAt.getOrDefault(p.paymentId(), 0L)
                    || notFound.getOrDefault(p.paymentId(), 0) >= 3
                    || !inFlight.add(p.paymentId())) {
                continue;
            }
            poll(p);
        }
        // Watched no more: forget its schedule and failure count.
        nextAt.keySet().retainAll(ids);
        failures.keySet().retainAll(ids);
    }

    private void poll(Purchase p) {
        String id = p.paymentId();
        // The callback runs on the HTTP client's thread, not on the timer.
        api.getPayment(id).whenComplete((json, err) -> {
            try {
                long now = clock.millis();
                if (err == null) {
                    failures.remove(id);
                    notFound.remove(id);
                    lastError = null;
                    PaymentSnapshot s = PaymentSnapshot.fromJson(json);
                    onSnapshot.accept(s);
                    // Prefer the expiry from the answer; fall back to the recorded one.
                    nextAt.put(id, now + schedule.nextDelay(now,
                            s.expiresAt() > 0 ? s.expiresAt() : p.expiresAt(), 0));
                    return;
                }
                DramezaApi.ApiException e = DramezaApi.ApiException.of(err);
                lastError = e.getMessage();
                if (e.status() == 429) {
                    // Rate limited: pause for at least 30 s, or as long as Drameza asks.
                    pausedUntil = now + Math.max(30, e.retryAfterSeconds()) * 1000L;
                    log.warning("Drameza rate limit: polling paused for "
                            + Math.max(30, e.retryAfterSeconds()) + " s");
                } else if (e.status() == 401 || e.status() == 403) {
                    // The key is refused: pause all polling for 5 minutes.
                    pausedUntil = now + 300_000;
                    log.severe("Drameza refused the API key (" + e.getMessage()
                            + "): check api-key in config.yml. Polling paused for 5 minutes.");
                } else if (e.status() == 404) {
                    // After three in a row the payment is no longer checked.
                    int n = notFound.merge(id, 1, Integer::sum);
                    if (n >= 3) {
                        log.warning("Payment " + id + " (" + p.playerName() + ", " + p.packageId()
                                + ") is not visible with this API key: no longer checked until a restart");
                    }
                    // The 404 count doubles as the backoff level.
                    nextAt.put(id, now + schedule.nextDelay(now, p.expiresAt(), n));
                } else {
                    // Transient failure: back off, and log only the first and every tenth.
                    int n = failures.merge(id, 1, Integer::sum);
                    // Logs the 1st, 10th, 20th and later multiples of ten, so a long outage cannot
                    // flood the log.
                    if (n == 1 || n % 10 == 0) {
                        log.warning("Could not check payment " + id + ": " + e.getMessage()
                                + " (retrying)");
                    }
                    nextAt.put(id, now + schedule.nextDelay(now, p.expiresAt(), n));
                }
            } catch (RuntimeException e) {
                log.log(Level.WARNING, "Could not apply Drameza's answer about " + id, e);
            } finally {
                // Whatever happened, the payment is free to be asked about again.
                inFlight.remove(id);
            }
        });
    }
}
