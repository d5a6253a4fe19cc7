/*
 * Holds one package for sale as an immutable record, which Settings.pkg builds only after
 * validating its id, price, currency and commands.
 */
package app.drameza.minecraft.config;

import java.time.Duration;
import java.util.List;

/**
 * One package for sale.
 *
 * @param id            the lowercase package identifier
 * @param name          the display name
 * @param description   the description
 * @param price         for example "5.99"; valid decimal, no currency symbol
 * @param currency      the three-letter currency code, uppercased
 * @param permission    who may buy it; null when open to everyone
 * @param cooldown      how long the buyer waits between purchases of this package
 * @param requireOnline whether delivery needs the player to be online
 * @param commands      the console commands that deliver it, in order
 */
public record PackageDef(
        String id,
        String name,
        String description,
        String price,
        String currency,
        String permission,
        Duration cooldown,
        boolean requireOnline,
        List<String> commands) {

    /**
     * List.copyOf detaches the commands from the caller's list and makes them unmodifiable,
     * keeping their order; it throws NullPointerException on a null list or a null element.
     */
    public PackageDef {
        commands = List.copyOf(commands);
    }
}
