/*
 * Holds one purchase as a mutable record: code in this package sets its package-private fields,
 * and others read them through the public accessors. A record begins in opened() with state OPEN
 * and apiStatus "pending", while paidAt, deliveredAt and commandFailures stay at zero. copy()
 * gives an independent snapshot whose command list can change without touching the source.
 * Equality and hashing look only at the payment id, state, API status and notice, so records that
 * differ in any other field compare equal.
 */
package app.drameza.minecraft.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The persisted record of one purchase: what was offered and which commands it
 * runs, how the API saw it, and how far delivery has come.
 */
public final class Purchase {
    /**
     * Written into v for new records; copy() carries over the source's v instead, so a copy keeps
     * the schema version it was made from.
     */
    private static final int VERSION = 1;

    /** Schema version. */
    int v = VERSION;
    String paymentId;
    String playerUuid;
    String playerName;
    String packageId;
    String packageName;
    String amount;
    String currency;
    String mode;
    String checkoutUrl;
    int attempt;

    /**
     * Starts empty so a bare record never holds a null list, though copy() still guards against
     * one.
     */
    List<String> commands = new ArrayList<>();
    boolean requireOnline = true;

    State state = State.OPEN;
    /** Latest API status seen. */
    String apiStatus;
    String expectedUnits;
    String paidUnits;
    boolean paidLate;

    long createdAt;
    long expiresAt;
    long paidAt;
    long deliveredAt;
    int commandFailures;
    Notice notice;
    boolean processingNoticed;
    String problem;

    public static Purchase opened(String paymentId, String playerUuid, String playerName,
            String packageId, String packageName, String amount, String currency, String mode,
            String checkoutUrl, int attempt, List<String> commands, boolean requireOnline,
            long createdAt, long expiresAt) {
        Purchase p = new Purchase();
        p.paymentId = paymentId;
        p.playerUuid = playerUuid;
        p.playerName = playerName;
        p.packageId = packageId;
        p.packageName = packageName;
        p.amount = amount;
        p.currency = currency;
        p.mode = mode;
        p.checkoutUrl = checkoutUrl;
        p.attempt = attempt;
        // The caller's list is copied, so later changes to it do not reach the record; a null list
        // throws NullPointerException here.
        p.commands = new ArrayList<>(commands);
        p.requireOnline = requireOnline;
        p.createdAt = createdAt;
        p.expiresAt = expiresAt;
        // Only apiStatus is set beyond the arguments; state keeps its OPEN default and flags such
        // as paidLate stay false.
        p.apiStatus = "pending";
        return p;
    }

    /** A copy with its own command list. */
    Purchase copy() {
        Purchase c = new Purchase();
        c.v = v;
        c.paymentId = paymentId;
        c.playerUuid = playerUuid;
        c.playerName = playerName;
        c.packageId = packageId;
        c.packageName = packageName;
        c.amount = amount;
        c.currency = currency;
        c.mode = mode;
        c.checkoutUrl = checkoutUrl;
        c.attempt = attempt;
        // A null list becomes an empty one, so the copy always has a list of its own to mutate.
        c.commands = new ArrayList<>(commands == null ? List.of() : commands);
        c.requireOnline = requireOnline;
        c.state = state;
        c.apiStatus = apiStatus;
        c.expectedUnits = expectedUnits;
        c.paidUnits = paidUnits;
        c.paidLate = paidLate;
        c.createdAt = createdAt;
        c.expiresAt = expiresAt;
        c.paidAt = paidAt;
        c.deliveredAt = deliveredAt;
        c.commandFailures = commandFailures;
        // Assigned as is, not cloned; only the command list gets a fresh container.
        c.notice = notice;
        c.processingNoticed = processingNoticed;
        c.problem = problem;
        return c;
    }

    /** Whether all required fields are present. */
    boolean valid() {
        // Only paymentId must be non-blank; the other required fields just need to be non-null, so
        // an amount of "" passes. playerName, packageName and checkoutUrl may be null.
        return paymentId != null && !paymentId.isBlank()
                && playerUuid != null && packageId != null && amount != null
                && currency != null && mode != null && state != null;
    }

    public String paymentId() {
        return paymentId;
    }

    public String playerUuid() {
        return playerUuid;
    }

    public String playerName() {
        return playerName;
    }

    public String packageId() {
        return packageId;
    }

    public String packageName() {
        return packageName;
    }

    public String amount() {
        return amount;
    }

    public String currency() {
        return currency;
    }

    public String mode() {
        return mode;
    }

    public String checkoutUrl() {
        return checkoutUrl;
    }

    public int attempt() {
        return attempt;
    }

    public List<String> commands() {
        // Returns an unmodifiable copy, so callers cannot alter the record's commands; List.copyOf
        // throws if any stored command is null.
        return List.copyOf(commands);
    }

    public boolean requireOnline() {
        return requireOnline;
    }

    public State state() {
        return state;
    }

    public String apiStatus() {
        return apiStatus;
    }

    public String expectedUnits() {
        return expectedUnits;
    }

    public String paidUnits() {
        return paidUnits;
    }

    public boolean paidLate() {
        return paidLate;
    }

    public long createdAt() {
        return createdAt;
    }

    public long expiresAt() {
        return expiresAt;
    }

    public long paidAt() {
        return paidAt;
    }

    public long deliveredAt() {
        return deliveredAt;
    }

    public int commandFailures() {
        return commandFailures;
    }

    public Notice notice() {
        return notice;
    }

    public String problem() {
        return problem;
    }

    @Override
    public boolean equals(Object o) {
        // notice is compared with ==, by reference; two records with the same id, state, status
        // and notice but different paidUnits are equal.
        return o instanceof Purchase p && Objects.equals(paymentId, p.paymentId)
                && state == p.state && Objects.equals(apiStatus, p.apiStatus)
                && notice == p.notice;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields equals() compares, so equal records always hash alike.
        return Objects.hash(paymentId, state, apiStatus, notice);
    }

    @Override
    public String toString() {
        // Missing fields print as "null", e.g. "abc OPEN (pending) null/vip" for a record without
        // a player name.
        return paymentId + " " + state + " (" + apiStatus + ") " + playerName + "/" + packageId;
    }
}
