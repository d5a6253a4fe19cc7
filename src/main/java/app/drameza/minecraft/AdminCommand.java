/*
 * Serves the operator's /drameza command and its tab completion. Every branch first checks the
 * drameza.admin permission, then dispatches on the first argument, ignoring its case. Each
 * subcommand reads the shop's ledger and prints localized lines through Messages. The one network
 * call is status on a pay_ id: its answer arrives on another thread and is moved back onto a
 * server scheduler before it is applied with shop.onSnapshot and printed. Tab completion follows
 * the same argument grammar, so the two must be changed together.
 */
package app.drameza.minecraft;

import app.drameza.minecraft.api.DramezaApi;
import app.drameza.minecraft.config.Settings;
import app.drameza.minecraft.core.Ledger;
import app.drameza.minecraft.core.PaymentSnapshot;
import app.drameza.minecraft.core.Purchase;
import app.drameza.minecraft.core.State;
import app.drameza.minecraft.i18n.Messages;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

/**
 * {@code /drameza reload | status | pending | resolve} — the operator's menu. Everything it shows
 * comes from the local ledger, except {@code status} on a single payment, which asks Drameza once.
 */
final class AdminCommand implements TabExecutor {

    /**
     * Lines per section: a backlog can grow without bound; the operator needs the shape, not the
     * full ledger.
     */
    private static final int LIST_LIMIT = 10;

    /**
     * Kept for reload(), the logger and the schedulers; the shop is fetched again on each call
     * rather than stored.
     */
    private final DramezaPlugin plugin;

    AdminCommand(DramezaPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        Shop shop = plugin.shop();
        // Captured before any reload, so the reload branch must not use it afterwards.
        Messages m = shop.messages();

        // Checked before parsing; returning true stops Bukkit from also printing the command's
        // usage text.
        if (!sender.hasPermission("drameza.admin")) {
            m.send(sender, "admin-no-permission");
            return true;
        }

        // No arguments become the empty string, which falls through to the usage message.
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "reload" -> {
                plugin.reload();
                Settings s = shop.settings();
                // Fetched again because reload installs a new Messages in the shop, and m still
                // points at the one from before the reload.
                Messages fresh = shop.messages();
                fresh.send(sender, "admin-reloaded",
                        Placeholder.unparsed("count", String.valueOf(s.packages().size())), modeTag(sender, shop));
                for (String problem : s.problems()) {
                    fresh.line(sender, "admin-problem", Placeholder.unparsed("status", problem));
                }
            }
            case "status" -> {
                // A target selects one payment or player; any arguments after it are ignored.
                if (args.length >= 2) {
                    status(sender, shop, args[1]);
                } else {
                    overview(sender, shop);
                }
            }
            case "pending" -> pending(sender, shop);
            case "resolve" -> {
                // Both an id and an action are required, and the action must be done or redeliver
                // in any case; the id itself is left for the ledger to judge.
                if (args.length < 3 || !(args[2].equalsIgnoreCase("done")
                        || args[2].equalsIgnoreCase("redeliver"))) {
                    m.send(sender, "admin-usage");
                    return true;
                }
                resolve(sender, shop, args[1], args[2].equalsIgnoreCase("redeliver"));
            }
            default -> m.send(sender, "admin-usage");
        }
        // Always true, even for bad input, because every branch prints its own usage or error
        // line.
        return true;
    }

    /**
     * An unconfigured store reports off even when test mode is set. The label is looked up in the
     * sender's language and inserted unparsed, so it is shown as literal text.
     */
    private static TagResolver modeTag(CommandSender to, Shop shop) {
        Settings s = shop.settings();
        String key = !s.configured() ? "admin-mode-off"
                : s.testMode() ? "admin-mode-test" : "admin-mode-live";
        return Placeholder.unparsed("state", shop.messages().raw(shop.messages().languageOf(to), key));
    }

    private void overview(CommandSender sender, Shop shop) {
        Messages m = shop.messages();
        Ledger ledger = shop.ledger();
        if (ledger == null) {
            m.send(sender, "error-unavailable");
            return;
        }
        Poller poller = shop.poller();
        // A dash when there is no poller (store unconfigured or ledger closed); otherwise the
        // poller's last error, or the localized OK text once an answer has succeeded.
        String api = poller == null ? "-"
                : poller.lastError() == null ? m.raw(m.languageOf(sender), "admin-api-ok") : poller.lastError();
        m.send(sender, "admin-status", modeTag(sender, shop),
                Placeholder.unparsed("count", String.valueOf(ledger.watched(Settings.LATE_WINDOW).size())),
                Placeholder.unparsed("status", api));
        // Problems listed at boot or reload time get re-listed here.
        for (String problem : shop.settings().problems()) {
            m.line(sender, "admin-problem", Placeholder.unparsed("status", problem));
        }
    }

    /**
     * Shows purchases for a payment id or a player. The id path may also ask Drameza once; the
     * player path stays local.
     */
    private void status(CommandSender sender, Shop shop, String target) {
        Messages m = shop.messages();
        Ledger ledger = shop.ledger();
        if (ledger == null) {
            m.send(sender, "error-unavailable");
            return;
        }

        // A payment id goes to Drameza (the truth); anything else is looked up locally by player.
        if (target.startsWith("pay_")) {
            // The payment must already be in the local ledger; an unknown id is reported without
            // any network call.
            Purchase p = ledger.get(target).orElse(null);
            if (p == null) {
                m.send(sender, "admin-not-found", Placeholder.unparsed("id", target));
                return;
            }
            // The local line is printed first, so the operator sees something even if the remote
            // check fails or is slow.
            line(sender, shop, p);
            DramezaApi api = shop.api();
            if (api == null) {
                // API off: only the local line can be shown.
                return;
            }
            m.line(sender, "admin-checking", Placeholder.unparsed("payment", target));
            // whenComplete runs on the HTTP thread, so onSender moves the result back to a
            // scheduler before messages or the ledger are touched.
            api.getPayment(target).whenComplete((json, err) -> onSender(sender, s -> {
                if (err != null) {
                    m.line(s, "admin-check-failed", Placeholder.unparsed("payment", target),
                            Placeholder.unparsed("status", DramezaApi.ApiException.of(err).getMessage()));
                    return;
                }
                // The fresh answer goes through the same path as polled ones, then the updated
                // purchase is shown.
                shop.onSnapshot(PaymentSnapshot.fromJson(json));
                // Read again after onSnapshot so that the printed line reflects any state change
                // the answer caused.
                ledger.get(target).ifPresent(updated -> line(s, shop, updated));
            }));
            return;
        }

        // Matches the stored name or UUID case-insensitively; equalsIgnoreCase returns false on
        // null, so purchases without a name are skipped rather than failing.
        List<Purchase> list = ledger.find(p -> target.equalsIgnoreCase(p.playerName())
                || target.equalsIgnoreCase(p.playerUuid()));
        if (list.isEmpty()) {
            m.send(sender, "admin-not-found", Placeholder.unparsed("id", target));
            return;
        }
        // Only the first LIST_LIMIT matches are printed, in the order find returns them.
        list.stream().limit(LIST_LIMIT).forEach(p -> line(sender, shop, p));
    }

    private void pending(CommandSender sender, Shop shop) {
        Messages m = shop.messages();
        Ledger ledger = shop.ledger();
        if (ledger == null) {
            m.send(sender, "error-unavailable");
            return;
        }
        // Three independent scans. A purchase can appear in two sections, for example a PAID
        // purchase whose problem is set while its state is still watched.
        List<Purchase> paid = ledger.find(p -> p.state() == State.PAID);
        List<Purchase> interrupted = ledger.find(p -> p.state() == State.INTERRUPTED);
        List<Purchase> problems = ledger.find(p -> p.problem() != null && p.state().watched());
        if (!paid.isEmpty()) {
            m.line(sender, "admin-pending-header");
            paid.stream().limit(LIST_LIMIT).forEach(p -> line(sender, shop, p));
        }
        if (!interrupted.isEmpty()) {
            // Never shortened: every interrupted delivery needs a decision, so each one is on screen.
            m.line(sender, "admin-interrupted-header");
            interrupted.forEach(p -> line(sender, shop, p));
        }
        if (!problems.isEmpty()) {
            m.line(sender, "admin-problems-header");
            problems.stream().limit(LIST_LIMIT).forEach(p -> line(sender, shop, p));
        }
        // The watched count is always printed, even when it is zero.
        int watched = ledger.watched(Settings.LATE_WINDOW).size();
        m.line(sender, "admin-watched-header", Placeholder.unparsed("count", String.valueOf(watched)));
        // admin-none appears only when all three lists are empty and nothing is watched.
        if (paid.isEmpty() && interrupted.isEmpty() && problems.isEmpty() && watched == 0) {
            m.line(sender, "admin-none");
        }
    }

    /**
     * Settles an interrupted delivery through the ledger, and with redeliver it also queues a new
     * delivery attempt.
     */
    private void resolve(CommandSender sender, Shop shop, String paymentId, boolean redeliver) {
        Messages m = shop.messages();
        Ledger ledger = shop.ledger();
        if (ledger == null) {
            m.send(sender, "error-unavailable");
            return;
        }
        boolean done;
        try {
            // The ledger decides whether the payment qualifies; a journal write failure is
            // reported as unavailable.
            done = ledger.resolve(paymentId, redeliver);
        } catch (IOException e) {
            m.send(sender, "error-unavailable");
            return;
        }
        if (!done) {
            // The ledger refused: the payment is not an interrupted delivery.
            m.send(sender, "admin-not-interrupted", Placeholder.unparsed("payment", paymentId));
            return;
        }
        // Logged so the server log remembers who resolved the delivery and how.
        plugin.getLogger().info(sender.getName() + " resolved the interrupted delivery " + paymentId
                + " as " + (redeliver ? "redeliver" : "done"));
        // The state is read again after resolving so the reply shows the stored outcome; a ?
        // appears if the purchase can no longer be found.
        m.send(sender, "admin-resolved", Placeholder.unparsed("payment", paymentId),
                Placeholder.unparsed("state", ledger.get(paymentId).map(p -> label(p.state())).orElse("?")));
        // Queued only after the ledger has accepted the resolution, never for a refused or failed
        // one.
        if (redeliver) {
            shop.scheduleDelivery(paymentId);
        }
    }

    /**
     * Formats one purchase. The player name falls back to the UUID, and the state gets suffixes:
     * PAID with a problem and 2 failed commands shows as "paid ! (2 failed)". A null apiStatus
     * prints as the word null.
     */
    private static void line(CommandSender to, Shop shop, Purchase p) {
        shop.messages().line(to, "admin-purchase",
                shop.packageTags(to, p.packageId(), p.packageName(), p.amount(), p.currency(), null),
                Placeholder.unparsed("payment", p.paymentId()),
                Placeholder.unparsed("player", p.playerName() == null ? p.playerUuid() : p.playerName()),
                Placeholder.unparsed("state", label(p.state())
                        + (p.problem() != null ? " !" : "")
                        + (p.commandFailures() > 0 ? " (" + p.commandFailures() + " failed)" : "")),
                Placeholder.unparsed("status", String.valueOf(p.apiStatus())));
    }

    /**
     * For example, State.INTERRUPTED becomes interrupted.
     */
    private static String label(State s) {
        return s.name().toLowerCase(Locale.ROOT);
    }

    /**
     * Runs the action on the scheduler that owns the sender. Players go through their entity
     * scheduler with a null retired callback, so nothing runs if that player has been removed.
     * Every other sender goes through the global region scheduler.
     */
    private void onSender(CommandSender sender, Consumer<CommandSender> action) {
        if (sender instanceof Player p) {
            p.getScheduler().run(plugin, t -> action.accept(p), null);
        } else {
            Bukkit.getGlobalRegionScheduler().execute(plugin, () -> action.accept(sender));
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!sender.hasPermission("drameza.admin")) {
            return List.of();
        }
        if (args.length == 1) {
            // The partial first argument is lowercased, so capitalised input still matches.
            return Stream.of("reload", "status", "pending", "resolve")
                    .filter(s -> s.startsWith(args[0].toLowerCase(Locale.ROOT))).toList();
        }
        Ledger ledger = plugin.shop().ledger();
        if (ledger == null) {
            return List.of();
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("resolve")) {
            // Offers only interrupted payment ids, because those are the only ones resolve
            // accepts. The prefix match is case-sensitive, like the ids.
            return ledger.find(p -> p.state() == State.INTERRUPTED).stream()
                    .map(Purchase::paymentId).filter(id -> id.startsWith(args[1])).toList();
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("status")) {
            // Offers online player names only, although status also accepts payment ids and
            // offline names.
            return Bukkit.getOnlinePlayers().stream().map(Player::getName)
                    .filter(n -> n.toLowerCase(Locale.ROOT).startsWith(args[1].toLowerCase(Locale.ROOT))).toList();
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("resolve")) {
            return Stream.of("done", "redeliver")
                    .filter(s -> s.startsWith(args[2].toLowerCase(Locale.ROOT))).toList();
        }
        return List.of();
    }
}
