/*
 * Lists the stages a purchase passes through, and marks OPEN and ENDED as the two not yet seen
 * paid.
 */
package app.drameza.minecraft.core;

/** Where a purchase is in its life. */
public enum State {
    /** Invoice opened, the API has not yet reported it paid. */
    OPEN,
    /** The invoice lapsed before it was paid. */
    ENDED,
    /** Paid as the API counts it; not yet delivered. */
    PAID,
    /** A delivery is being worked. */
    DELIVERING,
    /** Delivered. */
    DELIVERED,
    /** Delivery stopped; {@link Purchase#problem()} holds the reason. */
    INTERRUPTED;

    /** Whether the purchase is still open or ended, i.e. not seen paid. */
    public boolean watched() {
        // Every state from PAID onward, INTERRUPTED included, is not watched.
        return this == OPEN || this == ENDED;
    }
}
