/*
 * Lists the messages a purchase can owe its buyer. Each carries a fixed lowercase key, returned by
 * key(), that is used to look up the message text.
 */
package app.drameza.minecraft.core;

/** A one-shot message owed to a buyer, kept on the purchase until it is handed over. */
public enum Notice {
    /** The payment is being processed. */
    PROCESSING("processing"),
    /** Part of the amount was paid. */
    UNDERPAID("underpaid"),
    /** The payment expired. */
    EXPIRED("expired"),
    /** The payment failed. */
    FAILED("failed"),
    /** The payment ended after only part of the amount was paid. */
    ENDED_PARTIAL("ended-partial"),
    /** The payment is on hold. */
    HELD("held"),
    /** The purchase was delivered while the buyer was offline. */
    DELIVERED("delivered");

    private final String key;

    Notice(String key) {
        this.key = key;
    }

    /** The message key. */
    public String key() {
        return key;
    }
}
