/*
 * Holds every purchase in memory, keyed by payment id, with the Journal as its durable copy. Each
 * change builds a modified copy of the stored purchase and passes it to write, which appends it to
 * the journal before replacing the map entry, so memory never runs ahead of the file. Payment
 * snapshots go through apply, which moves purchases between open, ended and paid and sets one-shot
 * notices. A caller then takes a paid purchase with claim, runs its commands, and reports back
 * with delivered. Readers get copies, and every public method synchronizes on the ledger.
 */
package app.drameza.minecraft.core;

import java.io.IOException;
import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The durable ledger. Every mutation appends a whole purchase record to {@link Journal}
 * and {@code fsync}s it before anything acts on the new state. That is the write-ahead step
 * the purchase log needs: a purchase is in the journal before any command runs for it,
 * and delivery is a transition of its own, committed before the first command.
 *
 * <p>Recovery is the journal load. A purchase found {@code delivering} means the process
 * stopped inside the deliver step, the timeline is ambiguous (some commands ran, some not),
 * so it is sealed as {@code interrupted}: a later command could duplicate what already
 * landed. The operator clears it with {@code /drameza resolve}.
 */
public final class Ledger implements AutoCloseable {
    /** What reconciling Drameza's view of one payment with the record produced. */
    public record Applied(boolean known, boolean becamePaid, Notice notice, String problem) {
        /** A payment this ledger does not know. */
        static final Applied UNKNOWN = new Applied(false, false, null, null);
        /**
         * A known payment with nothing to report to the caller: no new payment and no new notice.
         */
        static final Applied NOTHING = new Applied(true, false, null, null);
    }

    /** A purchase won the right to be delivered. */
    public record Claim(Purchase purchase) {}

    /**
     * Statuses outside these three sets, other than underpaid and held, are still stored as
     * apiStatus but change no state.
     */
    private static final Set<String> PAID_STATUSES = Set.of("confirmed", "overpaid");
    private static final Set<String> ENDED_STATUSES = Set.of(
            "expired", "failed", "cancelled", "refunded", "disputed");
    private static final Set<String> PROCESSING_STATUSES = Set.of(
            "processing", "detected", "confirming");

    private final Journal journal;
    private final Clock clock;
    private final Logger log;
    private final Map<String, Purchase> byId = new LinkedHashMap<>();

    public Ledger(Journal journal, Clock clock, Logger log) throws IOException {
        this.journal = journal;
        this.clock = clock;
        this.log = log;
        // Loading replays the journal, which open has already collapsed to the latest record per
        // id.
        byId.putAll(journal.open());
        if (journal.droppedTornLine()) {
            log.warning("Purchases journal: dropped an incomplete last line "
                    + "(a crash while writing it; it was never acted on)");
        }
        // Recovery: anything in `delivering` is ambiguous, park it.
        for (Purchase p : new ArrayList<>(byId.values())) {
            if (p.state == State.DELIVERING) {
                Purchase next = p.copy();
                next.state = State.INTERRUPTED;
                write(next);
                log.severe("Purchase " + p.paymentId + " (" + p.playerName + ", " + p.packageId
                        + ") was being delivered when the server stopped. Check whether "
                        + p.playerName + " got it, then run /drameza resolve " + p.paymentId
                        + " done (it arrived) or redeliver (it did not).");
            }
        }
    }

    public synchronized Optional<Purchase> get(String paymentId) {
        Purchase p = byId.get(paymentId);
        // Returns a copy, so changes the caller makes do not reach the stored record.
        return p == null ? Optional.empty() : Optional.of(p.copy());
    }

    public synchronized List<Purchase> find(Predicate<Purchase> filter) {
        List<Purchase> out = new ArrayList<>();
        for (Purchase p : byId.values()) {
            if (filter.test(p)) {
                out.add(p.copy());
            }
        }
        // Sorted newest first by createdAt, so callers that take the first element get the most
        // recent purchase.
        out.sort(Comparator.comparingLong(Purchase::createdAt).reversed());
        return out;
    }

    public synchronized List<Purchase> forPlayer(String playerUuid) {
        return find(p -> p.playerUuid.equals(playerUuid));
    }

    /**
     * An open purchase a repeat of {@code /drameza buy} may reuse: same player, package, amount,
     * currency and mode, still open, not held, with a checkout link, and with more than
     * {@code minLeft} still on the clock so the buyer is not handed a link they cannot finish.
     * The newest one wins.
     */
    public synchronized Optional<Purchase> reusable(String playerUuid, String packageId,
            String amount, String currency, String mode, Duration minLeft) {
        long now = clock.millis();
        // With minLeft of 5 minutes, a link that expires in 4 minutes is not reused. findFirst
        // picks the newest match because find sorts by createdAt, newest first.
        return find(p -> p.playerUuid.equals(playerUuid) && p.packageId.equals(packageId)
                && p.state == State.OPEN && !"held".equals(p.apiStatus)
                && Money.same(p.amount, amount) && p.currency.equalsIgnoreCase(currency)
                && p.mode.equals(mode)
                && p.expiresAt - now > minLeft.toMillis() && p.checkoutUrl != null)
                .stream().findFirst();
    }

    /** The next attempt number for this player and package. */
    public synchronized int nextAttempt(String playerUuid, String packageId) {
        int max = 0;
        for (Purchase p : byId.values()) {
            if (p.playerUuid.equals(playerUuid) && p.packageId.equals(packageId)) {
                // Attempts 1 and 3 on record give 4; no earlier purchase gives 1.
                max = Math.max(max, p.attempt);
            }
        }
        return max + 1;
    }

    /** When {@code playerUuid} last had a payment confirmed for the package. Zero when never. */
    public synchronized long lastPaid(String playerUuid, String packageId) {
        long last = 0;
        for (Purchase p : byId.values()) {
            if (p.playerUuid.equals(playerUuid) && p.packageId.equals(packageId) && p.paidAt > 0) {
                last = Math.max(last, p.paidAt);
            }
        }
        return last;
    }

    /** Purchases in a watched state whose expiry plus {@code lateWindow} has not passed. */
    public synchronized List<Purchase> watched(Duration lateWindow) {
        long now = clock.millis();
        // With a 10-minute lateWindow, a watched purchase that expired 5 minutes ago is still
        // returned; at 11 minutes it drops out.
        return find(p -> p.state.watched() && now <= p.expiresAt + lateWindow.toMillis());
    }

    /** Everything owed to {@code playerUuid} that has not been delivered yet. */
    public synchronized List<Purchase> awaitingDelivery(String playerUuid) {
        return find(p -> p.playerUuid.equals(playerUuid) && p.state == State.PAID);
    }

    /** Every purchase awaiting delivery. */
    public synchronized List<Purchase> paid() {
        return find(p -> p.state == State.PAID);
    }

    public synchronized int size() { return byId.size(); }

    /** Record a new purchase. Returns the stored purchase (idempotent by payment id). */
    public synchronized Purchase add(Purchase opened) throws IOException {
        // A payment id that is already known returns the stored record unchanged, even when opened
        // differs, so repeating the call appends nothing.
        Purchase existing = byId.get(opened.paymentId);
        if (existing != null) {
            return existing.copy();
        }
        Purchase p = opened.copy();
        write(p);
        return p.copy();
    }

    /** Reconcile Drameza's current view of one payment with the record. */
    public synchronized Applied apply(PaymentSnapshot snapshot) throws IOException {
        Purchase current = byId.get(snapshot.id());
        if (current == null) {
            return Applied.UNKNOWN;
        }
        // A snapshot with no mode is accepted; one whose mode differs from the purchase is ignored
        // entirely.
        if (snapshot.mode() != null && !snapshot.mode().equals(current.mode)) {
            log.warning("Ignored a " + snapshot.mode() + " snapshot of " + snapshot.id()
                    + ", a " + current.mode + " payment");
            return Applied.NOTHING;
        }
        Purchase p = current.copy();
        String status = snapshot.status();
        Notice notice = null;
        boolean becamePaid = false;

        if (snapshot.expiresAt() > 0) p.expiresAt = snapshot.expiresAt();
        if (snapshot.expectedUnits() != null) p.expectedUnits = snapshot.expectedUnits();
        // The checkout link is taken only while none is stored, so a later snapshot cannot replace
        // it.
        if (snapshot.checkoutUrl() != null && p.checkoutUrl == null) p.checkoutUrl = snapshot.checkoutUrl();
        // The paid units before this snapshot, compared below to tell whether an underpaid buyer
        // sent more.
        String previousPaid = p.paidUnits;
        if (snapshot.paidUnits() != null) p.paidUnits = snapshot.paidUnits();
        p.apiStatus = status;

        if (PAID_STATUSES.contains(status)) {
            // confirmed and overpaid are the paid outcomes.
            if (p.state == State.OPEN || p.state == State.ENDED) {
                if (!Money.same(snapshot.amount(), p.amount)
                        || snapshot.currency() == null || !snapshot.currency().equalsIgnoreCase(p.currency)) {
                    // A payment for another amount or currency than the purchase is never
                    // delivered; it is recorded as a problem for the operator.
                    p.problem = "Drameza reports " + snapshot.amount() + " " + snapshot.currency()
                            + " paid, but the purchase was for " + p.amount + " " + p.currency
                            + ": not delivered";
                    // The problem is written only when its text changed, so repeated polls
                    // reporting the same mismatch append nothing.
                    if (!Objects.equals(p.problem, current.problem)) {
                        write(p);
                        log.severe("Purchase " + p.paymentId + ": " + p.problem);
                    }
                    return new Applied(true, false, null, p.problem);
                }
                p.state = State.PAID;
                // lastPaid reads this time.
                p.paidAt = clock.millis();
                // Paid late when Drameza says so, or when the purchase had already ended.
                p.paidLate = snapshot.paidLate() || current.state == State.ENDED;
                p.notice = null; // any earlier notice is superseded
                becamePaid = true;
            }
        } else if (ENDED_STATUSES.contains(status)) {
            if (p.state == State.OPEN) {
                p.state = State.ENDED;
                // Any paid units give ENDED_PARTIAL. Otherwise "failed" gives FAILED, and every
                // other ended status, such as cancelled or refunded, gives EXPIRED.
                notice = Money.anyPaid(p.paidUnits) ? Notice.ENDED_PARTIAL
                        : "failed".equals(status) ? Notice.FAILED : Notice.EXPIRED;
            }
        } else if ("underpaid".equals(status)) {
            // Not terminal: the buyer can still send the rest. An ended purchase reopens, and
            // the buyer is told whenever the paid total changes.
            if (p.state == State.ENDED) {
                p.state = State.OPEN;
            }
            // Paid units rising from 250 to 400 raise UNDERPAID again; a later snapshot with the
            // same 400 raises nothing.
            if (p.state == State.OPEN && !Objects.equals(previousPaid, p.paidUnits)) {
                notice = Notice.UNDERPAID;
            }
        } else if ("held".equals(status)) {
            // Held: tell the buyer once, when it first becomes held.
            if (p.state == State.OPEN || p.state == State.ENDED) {
                // Compared with the stored status, so repeated held snapshots do not repeat the
                // notice.
                if (!"held".equals(current.apiStatus)) {
                    notice = Notice.HELD;
                }
            }
        } else if (PROCESSING_STATUSES.contains(status)) {
            // The payment is moving: tell the buyer once.
            if (p.state == State.OPEN && !p.processingNoticed) {
                // The flag is stored on the purchase, so the processing notice fires once per
                // purchase, not once per status change.
                p.processingNoticed = true;
                notice = Notice.PROCESSING;
            }
        }

        // A null notice leaves any earlier pending notice in place until takeNotices hands it
        // over.
        if (notice != null) {
            p.notice = notice;
        }
        // An unchanged snapshot, the usual case for repeated polls, appends nothing. changed
        // compares every field this path sets except paidAt and paidLate, which only change
        // together with state.
        if (changed(current, p)) {
            write(p);
        }
        // NOTHING is returned whenever neither a payment nor a notice resulted, even if the record
        // itself changed.
        return !becamePaid && notice == null ? Applied.NOTHING
                : new Applied(true, becamePaid, notice, null);
    }

    /**
     * Try to claim a paid purchase for delivery. Flips it to {@code delivering} and
     * commits that before the caller runs a single command; that (plus {@link #delivered})
     * is the WAL step. Empty when the purchase is not paid (already done, for instance), when
     * it requires the buyer online and they are not, or when the record could not be written.
     *
     * @param playerOnline whether the buyer is connected right now
     */
    public synchronized Optional<Claim> claim(String paymentId, boolean playerOnline) {
        Purchase current = byId.get(paymentId);
        // A requireOnline purchase waits until claim is called while the buyer is connected.
        if (current == null || current.state != State.PAID
                || (current.requireOnline && !playerOnline)) {
            return Optional.empty();
        }
        Purchase p = current.copy();
        // Memory and journal show delivering only once write succeeds, because write appends
        // before it updates byId.
        p.state = State.DELIVERING;
        try {
            write(p);
        } catch (IOException e) {
            // Running the commands without a committed `delivering` record is running them
            // without the write-ahead step: a crash then redelivers, and the purchase is
            // paid out twice. Better the payout waits to be tried again.
            log.log(Level.SEVERE,
                    "Could not record the delivery of " + paymentId + "; it was not run and will be tried again", e);
            return Optional.empty();
        }
        return Optional.of(new Claim(p.copy()));
    }

    /** Mark {@code paymentId} delivered. */
    public synchronized void delivered(String paymentId, int failures, boolean playerOnline) throws IOException {
        Purchase current = byId.get(paymentId);
        // delivered must follow a successful claim for the same id; any other order throws.
        if (current == null || current.state != State.DELIVERING) {
            throw new IllegalStateException(paymentId + " is not being delivered");
        }
        Purchase p = current.copy();
        p.state = State.DELIVERED;
        p.deliveredAt = clock.millis();
        p.commandFailures = failures;
        // An offline buyer is owed a delivered notice.
        p.notice = playerOnline ? null : Notice.DELIVERED;
        write(p);
    }

    /** The buyer's pending notices: hand them over, once. Oldest first. */
    public synchronized List<Purchase> takeNotices(String playerUuid) throws IOException {
        List<Purchase> owed = find(p -> p.playerUuid.equals(playerUuid) && p.notice != null);
        // find returns newest first, so the list is re-sorted oldest first here.
        owed.sort(Comparator.comparingLong(Purchase::createdAt));
        for (Purchase o : owed) {
            // Each clearing is its own journal line. If a write throws, notices already cleared
            // stay cleared and the list is not returned.
            Purchase p = byId.get(o.paymentId).copy();
            p.notice = null;
            write(p);
        }
        // The returned copies still carry their notice, which the caller shows; the stored records
        // no longer do.
        return owed;
    }

    /**
     * Operator decision on an {@code interrupted} purchase: {@code redeliver} moves it back to
     * {@code paid}, otherwise it is marked delivered. Returns false when the purchase is
     * unknown or not interrupted.
     */
    public synchronized boolean resolve(String paymentId, boolean redeliver) throws IOException {
        Purchase current = byId.get(paymentId);
        if (current == null || current.state != State.INTERRUPTED) {
            return false;
        }
        Purchase p = current.copy();
        // Redeliver puts the purchase back to paid, so the next claim runs its commands again;
        // otherwise it is recorded as delivered now.
        if (redeliver) {
            p.state = State.PAID;
        } else {
            p.state = State.DELIVERED;
            p.deliveredAt = clock.millis();
        }
        write(p);
        return true;
    }

    private static boolean changed(Purchase a, Purchase b) {
        // Compares the fields apply can change; false lets apply skip the journal write.
        return a.state != b.state || !Objects.equals(a.apiStatus, b.apiStatus)
                || !Objects.equals(a.paidUnits, b.paidUnits)
                || !Objects.equals(a.expectedUnits, b.expectedUnits)
                || a.expiresAt != b.expiresAt || a.notice != b.notice
                || a.processingNoticed != b.processingNoticed
                || !Objects.equals(a.checkoutUrl, b.checkoutUrl)
                || !Objects.equals(a.problem, b.problem);
    }

    /** Journal it, update the in-memory copy, and compact when the journal grew too large. */
    private void write(Purchase p) throws IOException {
        // Appends first: if the append throws, byId keeps the old record and nothing acts on the
        // new one.
        journal.append(p);
        byId.put(p.paymentId, p);
        // Compaction runs on the map after the update, so the rewritten file holds the record just
        // appended.
        journal.compactIfLarge(byId.values());
    }

    @Override
    public synchronized void close() throws IOException {
        journal.close();
    }
}
