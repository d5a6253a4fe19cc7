/*
 * Drives Ledger over a Journal in a temp file: add records OPEN purchases, apply feeds payment
 * snapshots and returns an Applied with its notice, paid flag, problem and whether the id was
 * known, and claim and delivered move a paid purchase through delivery. Notices are kept for each
 * buyer until takeNotices hands them over once. Reopening the same file checks what survives a
 * close mid-delivery.
 */
package app.drameza.minecraft.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.Clock;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LedgerTest {
    @TempDir
    Path dir;

    Ledger ledger() throws Exception {
        // Each call opens the same file, so a second ledger in one test reads what the first
        // wrote.
        return new Ledger(new Journal(dir.resolve("p.jsonl")), Clock.systemUTC(), Logger.getAnonymousLogger());
    }

    static Purchase open(String id, boolean requireOnline) {
        // Expires ten minutes from now; requireOnline decides whether claim waits for the buyer.
        return Purchase.opened(id, "u1", "Steve", "vip", "VIP", "4.99", "USD", "test", "http://x/" + id, 1,
                List.of("say hi"), requireOnline, 1, System.currentTimeMillis() + 600_000);
    }

    static PaymentSnapshot snap(String id, String status, String amount, String paid) {
        // Required and paid amounts share one unit, so 250 of 1000 paid is a quarter.
        return new PaymentSnapshot(id, status, "test", amount, "USD", null, "1000", paid, false, 0, 0, Map.of());
    }

    @Test
    void noticesFollowTheStatusesOnce() throws Exception {
        Ledger l = ledger();
        l.add(open("pay_a", true));
        l.add(open("pay_b", true));
        l.add(open("pay_c", true));
        assertEquals(Notice.PROCESSING, l.apply(snap("pay_a", "detected", "4.99", "0")).notice());
        assertNull(l.apply(snap("pay_a", "confirming", "4.99", "0")).notice());
        assertEquals(Notice.UNDERPAID, l.apply(snap("pay_a", "underpaid", "4.99", "250")).notice());
        // The same paid amount again brings no new notice, while a higher amount on the next line
        // does.
        assertNull(l.apply(snap("pay_a", "underpaid", "4.99", "250")).notice());
        assertEquals(Notice.UNDERPAID, l.apply(snap("pay_a", "underpaid", "4.99", "400")).notice());
        // Expiry after part was paid gives a partial-end notice rather than a plain expiry.
        assertEquals(Notice.ENDED_PARTIAL, l.apply(snap("pay_a", "expired", "4.99", "400")).notice());
        assertEquals(Notice.FAILED, l.apply(snap("pay_b", "failed", "4.99", "0")).notice());
        assertEquals(Notice.EXPIRED, l.apply(snap("pay_c", "cancelled", "4.99", "0")).notice());
        assertEquals(Notice.HELD, l.apply(snap("pay_c", "held", "4.99", "0")).notice());
        // An id never added is reported as unknown and changes nothing.
        assertFalse(l.apply(snap("pay_x", "confirmed", "4.99", "0")).known());
        List<Purchase> owed = l.takeNotices("u1");
        // Three purchases each hold a notice for u1; the take empties them, so the second take
        // returns nothing.
        assertEquals(3, owed.size());
        assertEquals(List.of(), l.takeNotices("u1"));
    }

    @Test
    void paymentBecomesPaidDeliveredOrAProblem() throws Exception {
        Ledger l = ledger();
        l.add(open("pay_a", true));
        l.add(open("pay_b", false));
        l.apply(snap("pay_a", "expired", "4.99", "0"));
        // A confirmation after expiry still makes the purchase paid and marks it late; 4.990
        // counts as the same price as 4.99.
        Ledger.Applied late = l.apply(snap("pay_a", "confirmed", "4.990", "1000"));
        assertTrue(late.becamePaid());
        assertTrue(l.get("pay_a").orElseThrow().paidLate());
        assertFalse(l.apply(snap("pay_a", "confirmed", "4.99", "1000")).becamePaid(), "paid once");
        // Refused while the buyer is offline because this purchase requires them online.
        assertTrue(l.claim("pay_a", false).isEmpty(), "waits for the buyer");
        assertEquals(State.DELIVERING, l.claim("pay_a", true).orElseThrow().purchase().state());
        assertTrue(l.claim("pay_a", true).isEmpty(), "claimed once");
        l.delivered("pay_a", 0, true);
        assertNull(l.get("pay_a").orElseThrow().notice());
        // A purchase already delivered cannot be marked delivered twice.
        assertThrows(IllegalStateException.class, () -> l.delivered("pay_a", 0, true));
        assertTrue(l.lastPaid("u1", "vip") > 0);

        // A snapshot whose amount differs from the price is reported as a problem and does not
        // make the purchase paid.
        Ledger.Applied wrong = l.apply(snap("pay_b", "overpaid", "5.00", "1000"));
        assertFalse(wrong.becamePaid());
        assertTrue(wrong.problem().contains("not delivered"));
        assertTrue(l.apply(snap("pay_b", "confirmed", "4.99", "1000")).becamePaid());
        l.claim("pay_b", false).orElseThrow();
        // Delivered with the buyer offline leaves a DELIVERED notice for their next join.
        l.delivered("pay_b", 1, false);
        assertEquals(Notice.DELIVERED, l.get("pay_b").orElseThrow().notice());
    }

    @Test
    void reopeningRecoversInterruptedDeliveriesForResolve() throws Exception {
        Ledger l = ledger();
        l.add(open("pay_a", false));
        l.apply(snap("pay_a", "confirmed", "4.99", "1000"));
        l.claim("pay_a", false).orElseThrow();
        // Closed while DELIVERING, as a crash mid-delivery would leave it.
        l.close();
        Ledger again = ledger();
        assertEquals(State.INTERRUPTED, again.get("pay_a").orElseThrow().state());
        // Resolving with true puts it back to PAID; once resolved it is no longer interrupted, so
        // the next resolve returns false.
        assertTrue(again.resolve("pay_a", true));
        assertEquals(State.PAID, again.get("pay_a").orElseThrow().state());
        assertFalse(again.resolve("pay_a", false));
        again.close();
    }
}
