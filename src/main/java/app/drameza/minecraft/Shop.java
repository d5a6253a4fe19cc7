/*
 * Turns player commands into crypto payments and delivers what was paid for. menu() lists visible
 * packages and the player's still-open payments. buy() runs its checks, then open() posts a
 * payment request, stores the answer in the ledger, tells the poller and sends the checkout link.
 * onSnapshot() applies any payment news to the ledger, schedules delivery when a payment becomes
 * paid and flushes owed messages. deliver() runs on the global region scheduler, claims the
 * payment, runs its console commands and records the outcome. configure() must run before the
 * command methods, which read settings and messages without null checks; the volatile services and
 * the two per-player guard collections are shared across threads.
 */
package app.drameza.minecraft;

import app.drameza.minecraft.api.DramezaApi;
import app.drameza.minecraft.config.PackageDef;
import app.drameza.minecraft.config.Settings;
import app.drameza.minecraft.core.Durations;
import app.drameza.minecraft.core.Ledger;
import app.drameza.minecraft.core.Money;
import app.drameza.minecraft.core.Notice;
import app.drameza.minecraft.core.PaymentSnapshot;
import app.drameza.minecraft.core.Purchase;
import app.drameza.minecraft.core.State;
import app.drameza.minecraft.i18n.Messages;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.StyleBuilderApplicable;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * The payment logic: the catalog, opening payments, the purchase history,
 * reacting to Drameza's answers and delivering paid packages. Player messages
 * are sent on the player's own scheduler, deliveries on the global region
 * scheduler.
 */
final class Shop {

    /**
     * history() lists only the first this-many entries of ledger.forPlayer(), while its header
     * still counts them all.
     */
    private static final int HISTORY_LIMIT = 10;
    /**
     * Times are shown in UTC, so every player sees the same clock whatever the server's zone.
     */
    private static final DateTimeFormatter HISTORY_DATE = DateTimeFormatter
            .ofPattern("yyyy-MM-dd HH:mm 'UTC'").withZone(ZoneOffset.UTC);
    /** Minecraft usernames contain only this; anything outside it must not reach a command line. */
    private static final Pattern SAFE_NAME = Pattern.compile("^[A-Za-z0-9_.*-]{1,32}$");
    /** An open payment is reused only while at least this much of its time is left. */
    private static final Duration REUSE_MIN_LEFT = Duration.ofMinutes(2);

    private final Plugin plugin;
    private final Ledger ledger;
    /**
     * The full id goes into metadata and the idempotency key, its first eight characters into the
     * merchant order id; onSnapshot() compares the metadata value against it.
     */
    private final String serverId;
    private final Logger log;
    /**
     * Every "now" in this class, in epoch milliseconds, comes from this clock.
     */
    private final Clock clock;
    // Replaced by configure() (volatile): callbacks running on other threads
    // read the current services.
    private volatile Settings settings;
    private volatile Messages messages;
    private volatile DramezaApi api;
    /**
     * May be null; open() copies it into a local and checks it before use.
     */
    private volatile Poller poller;
    // Per-player anti-spam and double-submit guards (kept in memory only).
    private final Map<String, Long> lastOpened = new ConcurrentHashMap<>();
    /**
     * Holds "uuid:packageId" slots while an opening is in flight; buy() adds the slot and open()'s
     * callback removes it on every ending, including after a retry.
     */
    private final Set<String> opening = ConcurrentHashMap.newKeySet();

    Shop(Plugin plugin, Ledger ledger, String serverId, Clock clock) {
        this.plugin = plugin;
        this.ledger = ledger;
        this.serverId = serverId;
        this.log = plugin.getLogger();
        this.clock = clock;
    }

    /**
     * The four fields are written one after another; methods copy the ones they need into locals
     * once, so a single call keeps working with one set.
     */
    void configure(Settings settings, Messages messages, DramezaApi api, Poller poller) {
        this.settings = settings;
        this.messages = messages;
        this.api = api;
        this.poller = poller;
    }

    Settings settings() {
        return settings;
    }

    Messages messages() {
        return messages;
    }

    Ledger ledger() {
        return ledger;
    }

    Poller poller() {
        return poller;
    }

    DramezaApi api() {
        return api;
    }

    // ---- The catalog ------------------------------------------------------

    void menu(Player player) {
        // Copied once so the whole listing uses one configuration even if configure() runs
        // meanwhile.
        Settings s = settings;
        Messages m = messages;
        m.line(player, "menu-header", Placeholder.unparsed("server", s.serverName()));
        if (s.testMode()) {
            m.line(player, "test-mode");
        }

        // A payment already open makes re-picking the same package unnecessary:
        // list those first, with their links, so the player can pay instead.
        if (ledger != null) {
            // Only unexpired open payments that have a checkout link are listed.
            long now = clock.millis();
            for (Purchase p : ledger.find(q -> q.playerUuid().equals(player.getUniqueId().toString())
                    && q.state() == State.OPEN && q.expiresAt() > now && q.checkoutUrl() != null)) {
                // Passing the checkout URL makes packageTags() add the clickable link tag.
                m.line(player, "menu-open-payment",
                        packageTags(player, p.packageId(), p.packageName(), p.amount(), p.currency(), p.checkoutUrl()));
            }
        }

        // Counts the packages this player may see; zero picks the empty message and ends the
        // listing.
        int shown = 0;
        for (PackageDef def : s.packages().values()) {
            // A package without a permission is shown to everyone; one with a permission is hidden
            // unless the player holds it.
            if (def.permission() != null && !player.hasPermission(def.permission())) {
                continue;
            }
            TagResolver tags = packageTags(player, def.id(), def.name(), def.price(), def.currency(), null);
            // The "buy" tag makes its wrapped text run /buy <id> on click and shows the rendered
            // hover text.
            TagResolver buy = Placeholder.styling("buy",
                    new StyleBuilderApplicable[]{ClickEvent.runCommand("/buy " + def.id()),
                    HoverEvent.showText(m.render(player, "menu-item-hover", tags))});
            m.line(player, "menu-item", tags, buy);
            if (def.description() != null && !def.description().isBlank()) {
                // The description is parsed, so it may carry formatting tags; blank descriptions
                // print nothing.
                m.line(player, "menu-item-description", Placeholder.parsed("description", def.description()));
            }
            shown++;
        }
        // Example: no visible package gives "menu-empty" and returns, so the notice and contact
        // lines are skipped.
        m.line(player, shown == 0 ? "menu-empty" : "menu-footer");
        if (shown == 0) {
            return;
        }
        m.line(player, "menu-notice", Placeholder.unparsed("server", s.serverName()));
        if (!s.contact().isEmpty()) {
            m.line(player, "menu-contact", Placeholder.unparsed("contact", s.contact()));
        }
    }

    // ---- Opening a payment ------------------------------------------------

    void buy(Player player, String requested) {
        Settings s = settings;
        Messages m = messages;
        // A null ledger means storage is unavailable, so nothing can be opened or recorded.
        if (ledger == null) {
            m.send(player, "error-unavailable");
            return;
        }
        if (!s.configured()) {
            m.send(player, "error-not-configured");
            return;
        }
        // Ids are looked up lowercased, so "/buy VIP" finds "vip"; an unknown id is echoed back
        // unparsed.
        PackageDef def = s.packages().get(requested.toLowerCase(Locale.ROOT));
        if (def == null) {
            m.send(player, "error-unknown-package", Placeholder.unparsed("id", requested));
            return;
        }
        if (def.permission() != null && !player.hasPermission(def.permission())) {
            m.send(player, "error-no-permission",
                    packageTags(player, def.id(), def.name(), def.price(), def.currency(), null));
            return;
        }

        String uuid = player.getUniqueId().toString();
        long now = clock.millis();

        // A package with a cooldown can be bought again only once it has passed
        // since the last payment for it.
        if (!def.cooldown().isZero()) {
            // Example: a one-hour cooldown paid twenty minutes ago leaves 40 minutes and blocks
            // the purchase; a lastPaid of 0 fails the next check, so a first purchase is never
            // blocked.
            long left = ledger.lastPaid(uuid, def.id()) + def.cooldown().toMillis() - now;
            if (ledger.lastPaid(uuid, def.id()) > 0 && left > 0) {
                m.send(player, "error-cooldown",
                        packageTags(player, def.id(), def.name(), def.price(), def.currency(), null),
                        Placeholder.unparsed("time", Durations.format(Duration.ofMillis(left))));
                return;
            }
        }

        // An open payment for the same package that is still alive is handed
        // over instead of being duplicated.
        Optional<Purchase> open = ledger.reusable(uuid, def.id(), def.price(), def.currency(), s.mode(), REUSE_MIN_LEFT);
        // A match on player, package, price, currency and mode with at least two minutes left is
        // handed over before the anti-spam checks, so asking again for the same package is not
        // refused with a wait.
        if (open.isPresent()) {
            sendCheckout(player, open.get());
            return;
        }

        // Anti-spam: opening payments has a per-player cooldown and a cap.
        Long last = lastOpened.get(uuid);
        // Example: with a ten-second buy cooldown, a second opening four seconds after the first
        // gets "error-wait".
        if (last != null && now - last < s.buyCooldown().toMillis()) {
            m.send(player, "error-wait");
            return;
        }
        // Counts unexpired open payments of every package; with a cap of 3 and three open, the
        // request is refused.
        int openCount = ledger.find(q -> q.playerUuid().equals(uuid)
                && q.state() == State.OPEN && q.expiresAt() > now).size();
        if (openCount >= s.maxOpenPerPlayer()) {
            m.send(player, "error-too-many-open", Placeholder.unparsed("count", String.valueOf(openCount)));
            return;
        }

        // Double-submit guard: one opening at a time per player and package.
        String slot = uuid + ":" + def.id();
        // add() returns false when the slot is taken, so a second request for the same package
        // waits until the first answer arrives.
        if (!opening.add(slot)) {
            m.send(player, "error-wait");
            return;
        }
        // Stored only once every check has passed, so refused attempts do not restart the wait.
        lastOpened.put(uuid, now);
        m.send(player, "opening", packageTags(player, def.id(), def.name(), def.price(), def.currency(), null));

        // The ledger supplies the attempt number; mayRetry true allows one retry on a reused key.
        open(player.getUniqueId(), player.getName(), def, s, ledger.nextAttempt(uuid, def.id()), true, slot);
    }

    private void open(UUID playerId, String playerName, PackageDef def, Settings s,
                      int attempt, boolean mayRetry, String slot) {
        String uuid = playerId.toString();

        // The merchant order id and the idempotency key both name this
        // numbered opening attempt.
        JsonObject body = new JsonObject();
        body.addProperty("amount", def.price());
        body.addProperty("currency", def.currency());
        // Example: player Steve, package vip, attempt 3 gives "minecraft-" plus the first eight id
        // characters plus "-Steve-vip-3".
        body.addProperty("merchant_order_id",
                "minecraft-" + serverId.substring(0, 8) + "-" + playerName + "-" + def.id() + "-" + attempt);
        // The name is turned into plain text, joined with the server name by a middle dot, and cut
        // to 500 characters.
        String description = Messages.plain(def.name()) + " \u00b7 " + s.serverName();
        body.addProperty("description", description.length() > 500 ? description.substring(0, 500) : description);
        body.addProperty("expires_in_minutes", s.paymentWindowMinutes());
        // Empty lists leave the field out of the request.
        if (!s.acceptedCoins().isEmpty()) {
            body.add("accepted_assets", array(s.acceptedCoins()));
        }
        if (!s.acceptedNetworks().isEmpty()) {
            body.add("accepted_chains", array(s.acceptedNetworks()));
        }
        JsonObject meta = new JsonObject();
        meta.addProperty("plugin", "minecraft");
        meta.addProperty("plugin_version", plugin.getPluginMeta().getVersion());
        meta.addProperty("server", s.serverName());
        meta.addProperty("server_id", serverId);
        meta.addProperty("player_uuid", uuid);
        meta.addProperty("player_name", playerName);
        meta.addProperty("package_id", def.id());
        // Metadata values are strings; onSnapshot() later reads server_id from this map.
        meta.addProperty("attempt", String.valueOf(attempt));
        body.add("metadata", meta);

        // The key changes with the attempt number, so each numbered attempt sends a different key.
        String idempotencyKey = "minecraft:" + serverId + ":" + uuid + ":" + def.id() + ":" + attempt;
        // The callback runs on whichever thread completes the future, so every player message goes
        // through withPlayer().
        api.createPayment(body, idempotencyKey).whenComplete((json, err) -> {
            if (err != null) {
                DramezaApi.ApiException e = DramezaApi.ApiException.of(err);
                // The idempotency key of this attempt was already used: retry
                // once with the next attempt number instead of failing the player.
                if (mayRetry && e.status() == 409 && "idempotency_key_reused".equals(e.code())) {
                    open(playerId, playerName, def, s, attempt + 1, false, slot);
                    return;
                }
                // Any other error releases the slot here, because this path returns before the try
                // block whose finally also releases it.
                opening.remove(slot);
                log.warning("Could not open a payment for " + playerName + " (" + def.id() + "): " + e.getMessage());
                withPlayer(playerId, p -> messages.send(p, "error-api"));
                return;
            }
            try {
                PaymentSnapshot snap = PaymentSnapshot.fromJson(json);
                // A missing time (0 or less) falls back to now, or to now plus the window; a
                // 30-minute window adds 1,800,000 ms.
                long created = snap.createdAt() > 0 ? snap.createdAt() : clock.millis();
                long expires = snap.expiresAt() > 0
                        ? snap.expiresAt() : clock.millis() + s.paymentWindowMinutes() * 60_000L;
                // The mode comes from the answer, else from settings; commands and the online rule
                // are stored on the purchase at opening time, and deliver() reads them from there.
                Purchase opened = Purchase.opened(snap.id(), uuid, playerName, def.id(), def.name(),
                        def.price(), def.currency(), snap.mode() == null ? s.mode() : snap.mode(),
                        snap.checkoutUrl(), attempt, def.commands(), def.requireOnline(), created, expires);
                // The record returned by add() is used from here on, not the local one.
                Purchase kept = ledger.add(opened);
                Poller pl = poller;
                if (pl != null) {
                    // Lets the poller know about the new payment id.
                    pl.opened(kept.paymentId());
                }
                log.info("Opened payment " + kept.paymentId() + " for " + playerName + " (" + def.id()
                        + ", " + def.price() + " " + def.currency() + ", attempt " + attempt + ")");

                // The answer may already carry news about the payment: apply it
                // right away.
                onSnapshot(snap);

                // Re-read from the ledger, so if the snapshot already settled the payment,
                // sendCheckout() sees a state other than OPEN and shows nothing.
                withPlayer(playerId, p -> sendCheckout(p, ledger.get(kept.paymentId()).orElse(kept)));
            } catch (IOException | RuntimeException e) {
                // A parse or storage failure reaches here; the player gets "error-unavailable" and
                // the finally block frees the slot.
                log.log(Level.SEVERE, "Could not record the payment opened for " + playerName
                        + " (" + def.id() + ")", e);
                withPlayer(playerId, p -> messages.send(p, "error-unavailable"));
            } finally {
                opening.remove(slot);
            }
        });
    }

    private void sendCheckout(Player player, Purchase p) {
        Messages m = messages;
        // Returns silently for every state but OPEN, including when reuse found a payment that
        // settled meanwhile.
        if (p.state() != State.OPEN) {
            return; // settled in the meantime — do not show a stale link
        }
        TagResolver tags = packageTags(player, p.packageId(), p.packageName(), p.amount(), p.currency(), p.checkoutUrl());
        m.send(player, "checkout", tags);
        // Whole minutes left, at least 1: 90 seconds gives 1, 30 seconds gives 0 and then 1, and
        // an expired payment also shows 1.
        long minutes = Math.max(1, (p.expiresAt() - clock.millis()) / 60_000L);
        m.line(player, "checkout-details", tags, Placeholder.unparsed("minutes", String.valueOf(minutes)));
        // Uses the payment's own mode, not the current setting.
        if ("test".equals(p.mode())) {
            m.line(player, "test-mode");
        }
    }

    // ---- History -----------------------------------------------------------

    void history(Player player) {
        Messages m = messages;
        if (ledger == null) {
            m.send(player, "error-unavailable");
            return;
        }
        List<Purchase> all = ledger.forPlayer(player.getUniqueId().toString());
        if (all.isEmpty()) {
            m.send(player, "history-empty");
            return;
        }
        // The count is every purchase, even when only the first ten are listed.
        m.line(player, "history-header", Placeholder.unparsed("server", settings.serverName()),
                Placeholder.unparsed("count", String.valueOf(all.size())));
        // Resolved once so each state label is looked up raw in the player's language.
        String lang = m.languageOf(player);
        for (Purchase p : all.subList(0, Math.min(HISTORY_LIMIT, all.size()))) {
            TagResolver tags = packageTags(player, p.packageId(), p.packageName(), p.amount(), p.currency(), p.checkoutUrl());
            // Entries without a checkout URL use a template without the link tag.
            m.line(player, p.checkoutUrl() == null ? "history-item-no-link" : "history-item", tags,
                    Placeholder.unparsed("date", HISTORY_DATE.format(Instant.ofEpochMilli(p.createdAt()))),
                    Placeholder.unparsed("state", m.raw(lang, historyState(p))));
        }
    }

    /**
     * Maps state and partial payment to a message key; for example OPEN with some units paid gives
     * the partial key, while PAID and DELIVERING share one label.
     */
    private static String historyState(Purchase p) {
        // The switch has no default, so adding a State constant stops it compiling until a label
        // is added.
        return switch (p.state()) {
            case OPEN -> Money.anyPaid(p.paidUnits()) ? "history-state-partial" : "history-state-open";
            case ENDED -> Money.anyPaid(p.paidUnits()) ? "history-state-ended-partial" : "history-state-ended";
            case PAID, DELIVERING -> "history-state-paid";
            case DELIVERED -> "history-state-delivered";
            case INTERRUPTED -> "history-state-interrupted";
        };
    }

    // ---- Reacting to Drameza's answers -------------------------------------

    /** Applies a payment's news to the ledger and announces what the player learned. */
    void onSnapshot(PaymentSnapshot s) {
        if (ledger == null) {
            return;
        }
        // Payments that were not opened by this server must be left untouched.
        String sid = s.metadata().get("server_id");
        // A snapshot without server_id is still applied; only a different id is skipped.
        if (sid != null && !sid.equals(serverId)) {
            return;
        }
        Ledger.Applied applied;
        try {
            // Applied reports whether the payment is known, whether it just became paid, any
            // notice owed and any operator problem.
            applied = ledger.apply(s);
        } catch (IOException e) {
            // On disk failure the answer is not recorded, so Drameza is asked again.
            log.log(Level.SEVERE, "Could not record Drameza's answer about " + s.id() + " (it is asked again)", e);
            return;
        }
        // Payments this ledger does not hold cause no delivery, message or alert.
        if (!applied.known()) {
            return;
        }
        Purchase p = ledger.get(s.id()).orElse(null);
        if (p == null) {
            return;
        }
        if (applied.becamePaid()) {
            log.info("Payment " + p.paymentId() + " is " + s.status()
                    + (p.paidLate() ? " (late)" : "") + ": delivering "
                    + p.packageId() + " to " + p.playerName());
            // deliver() re-checks the state and needs a ledger claim, so scheduling alone does not
            // run the commands.
            scheduleDelivery(p.paymentId());
        }
        if (applied.notice() != null) {
            // Sends only to an online player; otherwise joined() flushes the owed messages later.
            flushNoticesSoon(p.playerUuid());
        }
        if (applied.problem() != null) {
            // Operator-facing: permission-gated, and sent on each admin's own
            // thread.
            for (Player admin : Bukkit.getOnlinePlayers()) {
                if (admin.hasPermission("drameza.admin")) {
                    // Each admin is addressed on their own scheduler, since this can run on any
                    // thread.
                    admin.getScheduler().run(plugin,
                            t -> admin.sendMessage(Component.text("[Drameza] " + applied.problem())), null);
                }
            }
        }
    }

    // ---- Delivery ----------------------------------------------------------

    /** Runs the delivery of a payment on the global region thread. */
    void scheduleDelivery(String paymentId) {
        // Commands are dispatched from the global region thread, not from the caller's.
        Bukkit.getGlobalRegionScheduler().execute(plugin, () -> deliver(paymentId));
    }

    /** Schedules the delivery of every paid payment in the ledger. */
    void deliverPending() {
        if (ledger == null) {
            return;
        }
        // Used to pick up payments left in the paid state; deliver() skips any that are no longer
        // PAID.
        for (Purchase p : ledger.paid()) {
            scheduleDelivery(p.paymentId());
        }
    }

    /**
     * Runs the delivery commands of a paid payment once the ledger grants the
     * claim, then records the delivery and tells the player if online.
     */
    private void deliver(String paymentId) {
        Purchase p = ledger.get(paymentId).orElse(null);
        // Only PAID payments go on; DELIVERING, DELIVERED and the rest return here.
        if (p == null || p.state() != State.PAID) {
            return;
        }
        Player player = Bukkit.getPlayer(UUID.fromString(p.playerUuid()));
        boolean online = player != null && player.isOnline();
        // The online flag is passed so the ledger can hold back a delivery that needs the player
        // online.
        Optional<Ledger.Claim> claim = ledger.claim(paymentId, online);
        if (claim.isEmpty()) {
            return; // claimed by another pass, or waits for the player
        }

        // An online player's current name, otherwise the name recorded at opening.
        String name = online ? player.getName() : p.playerName();
        // Example: "Steve" matches; a name with a space or semicolon fails and {player} becomes
        // the UUID.
        if (name == null || !SAFE_NAME.matcher(name).matches()) {
            log.warning("Delivery of " + paymentId + ": the player's name has characters a command could misread; "
                    + "{player} is their UUID " + p.playerUuid());
            name = p.playerUuid();
        }
        int failures = 0;
        // Placeholders are replaced literally; each command runs as the console, and a false
        // result or an exception counts one failure without stopping the rest.
        for (String raw : claim.get().purchase().commands()) {
            String cmd = raw.replace("{player}", name)
                    .replace("{uuid}", p.playerUuid())
                    .replace("{package}", p.packageId())
                    .replace("{payment}", p.paymentId())
                    .replace("{amount}", p.amount())
                    .replace("{currency}", p.currency());
            try {
                if (!Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd)) {
                    failures++;
                    log.warning("Delivery of " + paymentId + ": the command \"" + cmd
                            + "\" was not found or failed");
                }
            } catch (RuntimeException e) {
                failures++;
                log.log(Level.WARNING, "Delivery of " + paymentId + ": the command \"" + cmd
                        + "\" threw an error", e);
            }
        }
        try {
            // Records the delivery with the failure count and whether the player was online.
            ledger.delivered(paymentId, failures, online);
        } catch (IOException e) {
            // The commands ran, but their record failed: after a restart the
            // delivery shows as interrupted, for the operator to resolve.
            log.log(Level.SEVERE, "The commands of " + paymentId + " ran but could not be recorded: "
                    + "after a restart it shows as interrupted (resolve it as done)", e);
        }
        log.info("Delivered " + p.packageId() + " to " + name + " (" + paymentId + ")"
                + (failures > 0 ? ", " + failures + " command(s) failed" : ""));
        if (online) {
            // This runs on the global thread: the player is addressed on their own.
            player.getScheduler().run(plugin, t -> messages.send(player, "delivered",
                    packageTags(player, p.packageId(), p.packageName(), p.amount(), p.currency(), null)), null);
        }
    }

    // ---- Play-session hooks --------------------------------------------------

    /** Messages owed and waiting deliveries, 40 ticks after the player joins. */
    void joined(Player player) {
        // 40 ticks later, and only if the player is still online then.
        player.getScheduler().runDelayed(plugin, t -> {
            if (!player.isOnline() || ledger == null) {
                return;
            }
            flushNotices(player); // runs on the player's own thread
            // Deliveries that were waiting for this player are scheduled now.
            for (Purchase p : ledger.awaitingDelivery(player.getUniqueId().toString())) {
                scheduleDelivery(p.paymentId());
            }
        }, null, 40L);
    }

    /** Addresses the player on their own thread — this is called from other threads. */
    private void flushNoticesSoon(String playerUuid) {
        // Does nothing for a player who is offline.
        withPlayer(UUID.fromString(playerUuid), this::flushNotices);
    }

    private void flushNotices(Player player) {
        List<Purchase> owed;
        try {
            // takeNotices() returns the purchases that owe a message; if it fails, nothing is
            // shown.
            owed = ledger.takeNotices(player.getUniqueId().toString());
        } catch (IOException e) {
            log.log(Level.WARNING, "Could not clear the messages owed to " + player.getName(), e);
            return;
        }
        for (Purchase p : owed) {
            notice(player, p, p.notice());
        }
    }

    private void notice(Player player, Purchase p, Notice n) {
        TagResolver tags = packageTags(player, p.packageId(), p.packageName(), p.amount(), p.currency(), p.checkoutUrl());
        // Underpaid notices add the paid percentage and the missing amount, "?" when Money cannot
        // compute it.
        if (n == Notice.UNDERPAID) {
            String missing = Money.missing(p.amount(), p.expectedUnits(), p.paidUnits());
            messages.send(player, n.key(), tags,
                    Placeholder.unparsed("percent", String.valueOf(Money.percentPaid(p.expectedUnits(), p.paidUnits()))),
                    Placeholder.unparsed("missing", missing == null ? "?" : missing));
            return;
        }
        messages.send(player, n.key(), tags);
    }

    /**
     * For an offline or unknown player the action is dropped.
     */
    private void withPlayer(UUID playerId, Consumer<Player> action) {
        Player p = Bukkit.getPlayer(playerId);
        if (p != null && p.isOnline()) {
            p.getScheduler().run(plugin, t -> action.accept(p), null);
        }
    }

    // ---- Placeholder tags ----------------------------------------------------

    TagResolver packageTags(CommandSender to, String id, String name, String price, String currency, String checkoutUrl) {
        // Only the name is parsed, so it may carry formatting, and a null name falls back to the
        // id; the other values are shown literally.
        TagResolver.Builder b = TagResolver.builder()
                .resolver(Placeholder.parsed("name", name == null ? id : name))
                .resolver(Placeholder.unparsed("id", id))
                .resolver(Placeholder.unparsed("price", price))
                .resolver(Placeholder.unparsed("currency", currency))
                .resolver(Placeholder.unparsed("server", settings.serverName()));
        // The link tag exists only when a checkout URL is given, with a click that opens it and a
        // hover text.
        if (checkoutUrl != null) {
            b.resolver(Placeholder.styling("link",
                    new StyleBuilderApplicable[]{ClickEvent.openUrl(checkoutUrl),
                    HoverEvent.showText(messages.render(to, "checkout-hover"))}));
        }
        return b.build();
    }

    /**
     * Copies the strings into a JSON array in list order.
     */
    private static JsonArray array(List<String> values) {
        JsonArray a = new JsonArray();
        values.forEach(a::add);
        return a;
    }
}
