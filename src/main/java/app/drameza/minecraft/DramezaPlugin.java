/*
 * Bukkit entry point that builds and wires the store. onEnable writes the default files, creates a
 * shared two-thread HTTP pool, opens the purchase journal and the server id, and builds the Shop.
 * It then calls reload, registers the commands and the join listener, and retries pending
 * deliveries. reload can run again at any time: it stops the current poller and webhook, rereads
 * both yml files, and hands a new API client and poller to the same Shop. The HTTP pool and the
 * ledger live from enable to disable, and onDisable stops the workers and the pool before it
 * closes the ledger.
 */
package app.drameza.minecraft;

import app.drameza.minecraft.api.DramezaApi;
import app.drameza.minecraft.command.BuyCommand;
import app.drameza.minecraft.config.PackageDef;
import app.drameza.minecraft.config.Settings;
import app.drameza.minecraft.core.Journal;
import app.drameza.minecraft.core.Ledger;
import app.drameza.minecraft.core.PollSchedule;
import app.drameza.minecraft.i18n.Messages;
import app.drameza.minecraft.web.WebhookServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

/** Composition root and Bukkit side effects. */
public class DramezaPlugin extends JavaPlugin implements Listener {

    /**
     * One UTC clock is shared by the ledger, the poller and the webhook's timestamps, so all of
     * them compare times on the same base.
     */
    private final Clock clock = Clock.systemUTC();

    /**
     * Created once and shared by every DramezaApi built on reload, so a reload adds no new threads.
     */
    private ExecutorService http;
    private Shop shop;
    private Poller poller;
    private WebhookServer webhook;
    /**
     * Null when the journal could not be opened; every consumer checks for null before using it.
     */
    private Ledger ledger;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // Copied only when missing, so an operator's edited messages.yml is never overwritten.
        if (!new File(getDataFolder(), "messages.yml").exists()) {
            saveResource("messages.yml", false);
        }

        AtomicInteger n = new AtomicInteger();
        // Threads are named Drameza-http-1 and Drameza-http-2, and they are daemons so they cannot
        // keep the JVM running.
        http = Executors.newFixedThreadPool(2, r -> {
            Thread t = new Thread(r, "Drameza-http-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        });

        // The ledger is opened before anything reloads: reload can forget the API key, not the
        // purchases. If the files do not open, the plugin keeps enabling with the store off.
        String serverId;
        Path data = getDataFolder().toPath().resolve("data");
        try {
            ledger = new Ledger(new Journal(data.resolve("purchases.jsonl")), clock, getLogger());
            // Read after the ledger, inside the same try, so a failure in either one leaves the
            // store off.
            serverId = serverId(data.resolve("server-id"));
        } catch (IOException e) {
            getLogger().log(Level.SEVERE, "Could not open " + data.resolve("purchases.jsonl")
                    + ": the store is off until it is fixed", e);
            ledger = null;
            serverId = "00000000-0000-0000-0000-000000000000";
        }

        // Built before reload, because reload calls shop.configure and passes shop::onSnapshot to
        // the poller and the webhook.
        shop = new Shop(this, ledger, serverId, clock);
        reload();

        PluginCommand buy = getCommand("buy");
        if (buy != null) {
            // The tab completer lists the ids of packages that have no permission or whose
            // permission the sender holds.
            var cmd = new BuyCommand(shop::menu, shop::buy,
                    sender -> shop.messages().send(sender, "error-players-only"),
                    sender -> shop.settings().packages().values().stream()
                            .filter(p -> p.permission() == null || sender.hasPermission(p.permission()))
                            .map(PackageDef::id)
                            .toList());
            buy.setExecutor(cmd);
            buy.setTabCompleter(cmd);
        }

        PluginCommand purchases = getCommand("purchases");
        if (purchases != null) {
            purchases.setExecutor((sender, command, label, args) -> {
                if (sender instanceof Player player) {
                    shop.history(player);
                } else {
                    shop.messages().send(sender, "error-players-only");
                }
                return true;
            });
        }

        PluginCommand admin = getCommand("drameza");
        if (admin != null) {
            AdminCommand cmd = new AdminCommand(this);
            admin.setExecutor(cmd);
            admin.setTabCompleter(cmd);
        }

        // Registers onJoin below; the plugin itself is the listener.
        getServer().getPluginManager().registerEvents(this, this);

        // Deliveries left pending from before the restart get their try now.
        shop.deliverPending();
    }

    /** Rebuild settings, messages and workers from the two yml files. Called at boot and by {@code /drameza reload}. */
    void reload() {
        // The old workers stop first: the previous poller must not keep using a key that is
        // about to be replaced.
        stopWorkers();

        // Environment variables are passed as a lookup, so Settings can read values from the
        // process environment.
        Settings settings = Settings.read(
                YamlConfiguration.loadConfiguration(new File(getDataFolder(), "config.yml")),
                System::getenv);
        for (String problem : settings.problems()) {
            getLogger().warning("config.yml: " + problem);
        }

        YamlConfiguration owner = YamlConfiguration.loadConfiguration(
                new File(getDataFolder(), "messages.yml"));
        // Stays empty when the jar has no messages.yml, so Messages is always given a non-null
        // bundled config.
        YamlConfiguration bundled = new YamlConfiguration();
        try (var in = getResource("messages.yml")) {
            if (in != null) {
                bundled = YamlConfiguration.loadConfiguration(
                        new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            getLogger().log(Level.WARNING, "Could not read the bundled messages.yml", e);
        }
        Messages messages = new Messages(owner, bundled, settings.language());

        DramezaApi api = null;
        Poller poller = null;
        // The API client and the poller exist only for a configured store, and the poller also
        // needs an open ledger; otherwise the shop is configured with nulls.
        if (settings.configured()) {
            // The user agent carries the plugin version and the server software name.
            api = new DramezaApi(settings.apiUrl(), settings.apiKey(),
                    "Drameza-Minecraft/" + getPluginMeta().getVersion()
                            + " (" + getServer().getName() + ")", http);
            if (ledger != null) {
                poller = new Poller(ledger, api,
                        new PollSchedule(settings.pollInterval(), settings.pollMaxInterval()),
                        shop::onSnapshot, getLogger(), clock);
            }
            getLogger().info("Drameza " + (settings.testMode() ? "TEST mode (test networks, no real money)"
                    : "live mode") + ", " + settings.packages().size() + " packages");
        }

        shop.configure(settings, messages, api, poller);
        // Kept so that the next stopWorkers can stop this poller.
        this.poller = poller;

        if (poller != null) {
            // Started only after shop.configure, so the first snapshots reach a shop that already
            // has the new settings.
            poller.start();
        }

        // The receiver needs an api-key and a ledger. Its failure is not fatal: polling is already
        // running and delivers, so it logs and lets the reload finish.
        if (settings.configured() && settings.webhook().enabled() && ledger != null) {
            var w = settings.webhook();
            try {
                webhook = new WebhookServer(w.bind(), w.port(), w.path(), w.secret(), settings.mode(),
                        shop::onSnapshot, () -> clock.millis() / 1000, getLogger());
                webhook.start();
                // Logs webhook.port(), the port the server reports after starting, which can
                // differ from the configured one.
                getLogger().info("Webhook receiver listening on " + w.bind() + ":" + webhook.port()
                        + w.path() + " (polling stays on)");
            } catch (IOException | RuntimeException e) {
                // Cleared so that webhookPort returns -1 and stopWorkers skips it.
                webhook = null;
                getLogger().log(Level.SEVERE, "Could not start the webhook receiver on "
                        + w.bind() + ":" + w.port() + " (polling still delivers)", e);
            }
        }
    }

    Shop shop() {
        return shop;
    }

    /** Port the receiver is listening on right now, or -1 if it is not. */
    public int webhookPort() {
        return webhook == null ? -1 : webhook.port();
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        shop.joined(event.getPlayer());
    }

    /**
     * Fields are nulled after stopping, so a second call does nothing.
     */
    private void stopWorkers() {
        if (poller != null) {
            poller.stop();
        }
        poller = null;
        if (webhook != null) {
            webhook.stop();
        }
        webhook = null;
    }

    @Override
    public void onDisable() {
        stopWorkers();
        if (http != null) {
            // Runs after stopWorkers; shutdownNow interrupts any request still in progress.
            http.shutdownNow();
        }
        if (ledger != null) {
            try {
                // Closed last, after nothing can still be polling or receiving.
                ledger.close();
            } catch (IOException e) {
                getLogger().log(Level.WARNING, "Could not close the purchases journal", e);
            }
        }
    }

    /** A random UUID kept in the {@code server-id} file, created on first boot. */
    private static String serverId(Path file) throws IOException {
        // Reuses the stored id only if the trimmed file holds exactly 36 lowercase hex digits and
        // dashes; a missing or malformed file gets a new random UUID written over it.
        if (Files.exists(file)) {
            String id = Files.readString(file, StandardCharsets.UTF_8).trim();
            if (id.matches("^[0-9a-f-]{36}$")) {
                return id;
            }
        }
        String id = UUID.randomUUID().toString();
        // Creates the data folder on first boot, before the file is written.
        Files.createDirectories(file.getParent());
        Files.writeString(file, id + "\n", StandardCharsets.UTF_8);
        return id;
    }
}
