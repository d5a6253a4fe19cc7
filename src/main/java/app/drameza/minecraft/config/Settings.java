/*
 * Turns the root config.yml section into one immutable Settings record, checking each value and
 * substituting a default wherever one is unusable. Each substitution or omission adds a readable
 * message to problems. read walks the keys in a fixed order: the API key and its derived mode, the
 * URL, the store identity, currency and language, the coin and network lists, the payment window,
 * polling and limits, each package through pkg, and finally the webhook block. pkg, duration and
 * tokens all append to the same problems list, so messages appear in the order the checks run.
 */
package app.drameza.minecraft.config;

import app.drameza.minecraft.core.Durations;
import app.drameza.minecraft.core.Money;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.bukkit.configuration.ConfigurationSection;

/**
 * The whole of config.yml, read once into an immutable record by
 * {@link #read(ConfigurationSection, Function)}.
 *
 * @param apiKey             the account's API key (cpr_test_… or cpr_live_…)
 * @param apiUrl             the API base URL, no trailing slash
 * @param mode               "test", "live", or null when no usable key is set
 * @param serverName         the server's name, at most 100 characters
 * @param contact            where purchase questions reach the seller: an email address or a web page
 * @param currency           the default currency code for packages that do not name one
 * @param language           the language setting: "auto" or a lowercased language id
 * @param acceptedCoins      the accepted coin ids, uppercased
 * @param acceptedNetworks   the accepted network ids, lowercased
 * @param paymentWindowMinutes how long the checkout accepts payment, in minutes
 * @param pollInterval       the base poll period, at least 5 seconds
 * @param pollMaxInterval    the longest poll period, never below the base one
 * @param maxOpenPerPlayer   pending purchases one player may hold at a time
 * @param buyCooldown        how long a player waits between two payments
 * @param packages           the packages for sale, by id
 * @param webhook            the optional webhook receiver
 * @param problems           every value that could not be used, described for the console
 */
public record Settings(
        String apiKey,
        String apiUrl,
        String mode,
        String serverName,
        String contact,
        String currency,
        String language,
        List<String> acceptedCoins,
        List<String> acceptedNetworks,
        int paymentWindowMinutes,
        Duration pollInterval,
        Duration pollMaxInterval,
        int maxOpenPerPlayer,
        Duration buyCooldown,
        Map<String, PackageDef> packages,
        Webhook webhook,
        List<String> problems) {

    /** The API endpoint used when config.yml names none or an invalid one. */
    public static final String DEFAULT_API_URL = "https://api.drameza.app";

    public static final Duration LATE_WINDOW = Duration.ofHours(25);

    /** The shape of a Drameza API key. */
    private static final Pattern KEY = Pattern.compile("^cpr_(test|live)_[A-Za-z0-9_-]{8,200}$");

    /** Package ids: lowercase, up to 32 characters. */
    private static final Pattern PACKAGE_ID = Pattern.compile("^[a-z0-9][a-z0-9_-]{0,31}$");

    /**
     * Exactly three uppercase ASCII letters; read and pkg uppercase the input before matching, so
     * "eur" passes as EUR.
     */
    private static final Pattern CURRENCY = Pattern.compile("^[A-Z]{3}$");

    /**
     * Coin and network ids: 1 to 32 letters, digits, '.', '_' or '-'.
     */
    private static final Pattern TOKEN = Pattern.compile("^[A-Za-z0-9._-]{1,32}$");

    /**
     * @param enabled whether to run the HTTP listener
     * @param bind    the address to bind; default 0.0.0.0
     * @param port    the port to bind
     * @param path    the request path it answers
     * @param secret  the endpoint's whsec_… signing secret
     */
    public record Webhook(boolean enabled, String bind, int port, String path, String secret) {}

    /**
     * The copies make the record immutable: List.copyOf rejects null elements, and the
     * LinkedHashMap copy keeps packages in config order behind an unmodifiable view.
     */
    public Settings {
        acceptedCoins = List.copyOf(acceptedCoins);
        acceptedNetworks = List.copyOf(acceptedNetworks);
        packages = Collections.unmodifiableMap(new LinkedHashMap<>(packages));
        problems = List.copyOf(problems);
    }

    /** True once a usable API key is set. */
    public boolean configured() {
        // mode is set only when the key matched KEY, so a non-null mode means a well-formed key,
        // not one the API has accepted.
        return mode != null;
    }

    /** True while the key is a test key. */
    public boolean testMode() {
        return "test".equals(mode);
    }

    /**
     * Reads the root section of config.yml. Falls back to DRAMEZA_API_KEY and
     * DRAMEZA_WEBHOOK_SECRET from the injected environment reader; every value that cannot be
     * used falls back to its default and is reported in {@link #problems}.
     *
     * @param c   the root configuration section
     * @param env reads an environment variable, returning null when it is unset
     */
    public static Settings read(ConfigurationSection c, Function<String, String> env) {
        List<String> problems = new ArrayList<>();

        String apiKey = c.getString("api-key", "").trim();
        // The environment is consulted only when the config value is blank; a variable that is set
        // but blank still leaves the key empty.
        if (apiKey.isEmpty() && env.apply("DRAMEZA_API_KEY") != null) {
            apiKey = env.apply("DRAMEZA_API_KEY").trim();
        }
        // A key of the right shape takes its mode from its prefix; KEY allows only test or live,
        // so the other branch means live.
        String mode = null;
        if (apiKey.isEmpty()) {
            problems.add("api-key is empty: paste a Drameza API key (cpr_test_… or cpr_live_…)"
                    + " and run /drameza reload");
        } else if (!KEY.matcher(apiKey).matches()) {
            problems.add("api-key is not a Drameza API key (it starts with cpr_test_ or cpr_live_)");
        } else {
            mode = apiKey.startsWith("cpr_test_") ? "test" : "live";
        }

        // Trailing slashes are dropped before validation; an unusable URL falls back to the
        // default rather than leaving the client without an endpoint.
        String apiUrl = c.getString("api-url", DEFAULT_API_URL).trim().replaceAll("/+$", "");
        if (!validUrl(apiUrl)) {
            problems.add("api-url must be an http(s) URL; using " + DEFAULT_API_URL);
            apiUrl = DEFAULT_API_URL;
        }

        // A blank name falls back to a generic one; names longer than 100 characters are cut, not
        // rejected.
        String serverName = c.getString("server-name", "").trim();
        if (serverName.isEmpty()) {
            serverName = "Minecraft server";
        }
        if (serverName.length() > 100) {
            serverName = serverName.substring(0, 100);
        }

        // The contact is cut to 200 characters before the empty check; an empty contact is only
        // reported and stays empty.
        String contact = c.getString("store-contact", "").trim();
        if (contact.length() > 200) {
            contact = contact.substring(0, 200);
        }
        if (contact.isEmpty()) {
            problems.add("store-contact is empty: Mojang's usage guidelines ask a server that"
                    + " sells to tell players whom to contact about a purchase (an email address"
                    + " or a web page; a chat or forum link is not enough)");
        }

        // Case is normalized first, so " eur " becomes EUR; anything else falls back to USD, which
        // then also serves as the default for every package that names no currency.
        String currency = c.getString("currency", "USD").trim().toUpperCase(Locale.ROOT);
        if (!CURRENCY.matcher(currency).matches()) {
            problems.add("currency must be a three-letter code such as USD or EUR; using USD");
            currency = "USD";
        }
        // A blank language reads as auto; any other value is only lowercased, not checked.
        String language = c.getString("language", "auto").trim().toLowerCase(Locale.ROOT);
        if (language.isEmpty()) {
            language = "auto";
        }

        // Coins are uppercased and networks lowercased; a missing or empty list yields an empty
        // list with no problem recorded.
        List<String> coins = tokens(c.getStringList("accepted-coins"), "accepted-coins", problems, true);
        List<String> networks = tokens(c.getStringList("accepted-networks"),
                "accepted-networks", problems, false);

        // An out-of-range window resets to 30, not to the nearer bound: 3000 gives 30, not 2880.
        int window = c.getInt("payment-window-minutes", 30);
        if (window < 5 || window > 2880) {
            problems.add("payment-window-minutes must be between 5 and 2880; using 30");
            window = 30;
        }

        // A value that fails to parse already falls back to 10s inside duration; a parsed value
        // under 5s is raised to 5s, so 2s becomes 5s.
        Duration interval = duration(c, "polling.interval", "10s", problems);
        if (interval.compareTo(Duration.ofSeconds(5)) < 0) {
            problems.add("polling.interval is at least 5s; using 5s");
            interval = Duration.ofSeconds(5);
        }
        // A maximum below the base interval is raised to it without a message: interval 30s with
        // max 10s yields a max of 30s.
        Duration maxInterval = duration(c, "polling.max-interval", "15m", problems);
        if (maxInterval.compareTo(interval) < 0) {
            maxInterval = interval;
        }

        // Values below 1 become 1 without a message; there is no upper bound.
        int maxOpen = c.getInt("limits.open-payments-per-player", 3);
        if (maxOpen < 1) {
            maxOpen = 1;
        }
        // Only the duration syntax is checked here; any parsed value is kept.
        Duration buyCooldown = duration(c, "limits.seconds-between-payments", "5s", problems);

        Map<String, PackageDef> packages = new LinkedHashMap<>();
        ConfigurationSection pk = c.getConfigurationSection("packages");
        // A missing or empty packages section is reported once, and read still returns, with an
        // empty map.
        if (pk == null || pk.getKeys(false).isEmpty()) {
            problems.add("no packages: add some under packages: in config.yml");
        }
        if (pk != null) {
            for (String id : pk.getKeys(false)) {
                ConfigurationSection s = pk.getConfigurationSection(id);
                // pkg runs only for real sections; a scalar under packages is reported here, while
                // pkg records its own rejections.
                PackageDef def = s == null ? null : pkg(id, s, currency, problems);
                if (s == null) {
                    problems.add("packages." + id + " is not a section");
                }
                if (def != null) {
                    // Entries are keyed by the lowercased id, so two config keys differing only in
                    // case, such as Gold and gold, collapse into one entry, and the later one in
                    // getKeys order wins.
                    packages.put(def.id(), def);
                }
            }
        }

        boolean hookOn = c.getBoolean("webhook.enabled", false);
        String bind = c.getString("webhook.bind", "0.0.0.0").trim();
        int port = c.getInt("webhook.port", 8155);
        String path = c.getString("webhook.path", "/drameza/webhook").trim();
        // A path written without its leading slash, such as drameza/webhook, is accepted as
        // /drameza/webhook.
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        String secret = c.getString("webhook.secret", "").trim();
        // Same fallback rule as the API key: the environment is read only when the config value is
        // blank.
        if (secret.isEmpty() && env.apply("DRAMEZA_WEBHOOK_SECRET") != null) {
            secret = env.apply("DRAMEZA_WEBHOOK_SECRET").trim();
        }
        // The port and secret checks run only while the receiver is enabled, so a disabled webhook
        // with bad values records nothing; either failure turns the receiver off but keeps the
        // other values in the record.
        if (hookOn && (port < 1 || port > 65535)) {
            problems.add("webhook.port must be between 1 and 65535: the webhook receiver stays off");
            hookOn = false;
        }
        // Only the prefix is checked; a value starting with whsec_ is accepted as it stands.
        if (hookOn && !secret.startsWith("whsec_")) {
            problems.add("webhook.secret must be the endpoint's whsec_… secret: the webhook"
                    + " receiver stays off (polling still delivers)");
            hookOn = false;
        }

        // Every path returns a Settings; problems is the only record of what was replaced or left
        // out.
        return new Settings(apiKey, apiUrl, mode, serverName, contact, currency, language,
                coins, networks, window, interval, maxInterval, maxOpen, buyCooldown, packages,
                new Webhook(hookOn, bind, port, path, secret), problems);
    }

    /** One package, or null when it cannot be sold (the problem is recorded in problems). */
    private static PackageDef pkg(String rawId, ConfigurationSection s, String defaultCurrency,
                                  List<String> problems) {
        // Ids are lowercased before the pattern check, so "VIP" is stored as vip, while problem
        // messages quote the raw key.
        String id = rawId.toLowerCase(Locale.ROOT);
        String where = "packages." + rawId;
        if (!PACKAGE_ID.matcher(id).matches()) {
            problems.add(where + ": the id may use a-z, 0-9, - and _ (up to 32): left out");
            return null;
        }
        // A null from Money.normalize marks an unusable price; the normalized form it returns is
        // what the record stores.
        String price = Money.normalize(s.getString("price", ""));
        if (price == null) {
            problems.add(where + ".price must be a positive decimal such as \"4.99\": left out");
            return null;
        }
        // An absent currency falls back to the already-checked global one, but a value the package
        // names itself is checked again, and a bad one drops the package rather than falling back.
        String currency = s.getString("currency", defaultCurrency)
                .trim().toUpperCase(Locale.ROOT);
        if (!CURRENCY.matcher(currency).matches()) {
            problems.add(where + ".currency must be a three-letter code: left out");
            return null;
        }
        List<String> commands = new ArrayList<>();
        // Each command is trimmed and loses one leading slash, so "/say hi" is stored as "say hi";
        // blank entries are dropped.
        for (String cmd : s.getStringList("commands")) {
            String t = cmd.trim();
            if (t.startsWith("/")) {
                t = t.substring(1);
            }
            if (!t.isEmpty()) {
                commands.add(t);
            }
        }
        // A package left with no command could deliver nothing, so it is rejected.
        if (commands.isEmpty()) {
            problems.add(where + ".commands is empty (the console commands that deliver it):"
                    + " left out");
            return null;
        }
        // A missing or blank name falls back to the id.
        String name = s.getString("name", id);
        String permission = s.getString("permission", "").trim();
        // The cooldown falls back to "0" when unreadable; unlike a bad price or currency, a bad
        // cooldown keeps the package.
        Duration cooldown = duration(s, "cooldown", "0", problems);
        // A blank permission becomes null, meaning anyone may buy; require-online defaults to
        // true.
        return new PackageDef(id, name == null || name.isBlank() ? id : name,
                s.getString("description", ""), price, currency,
                permission.isEmpty() ? null : permission, cooldown,
                s.getBoolean("require-online", true), commands);
    }

    /** A duration key; bad values fall back to the default and are reported. */
    private static Duration duration(ConfigurationSection c, String path, String fallback,
                                     List<String> problems) {
        // The raw object is stringified so that a bare YAML number such as 30 reaches
        // Durations.parse as "30".
        Object raw = c.get(path);
        String text = raw == null ? fallback : String.valueOf(raw);
        Duration d = Durations.parse(text);
        if (d == null) {
            // The message is prefixed with the section's own path, so a package cooldown reads as
            // packages.vip.cooldown while root keys get no prefix.
            problems.add(c.getCurrentPath() + (c.getCurrentPath().isEmpty() ? "" : ".")
                    + path + " is not a duration such as 30s, 15m, 12h or 7d; using " + fallback);
            // The fallback is parsed again here, so each fallback passed in must itself be a valid
            // duration or d ends up null.
            d = Durations.parse(fallback);
        }
        return d;
    }

    /** Coin / network ids: trimmed, kept only when they look like tokens at all. */
    private static List<String> tokens(List<String> raw, String name, List<String> problems,
                                      boolean upper) {
        List<String> out = new ArrayList<>();
        // Entries are handled in order and duplicates are kept; blank ones are skipped without a
        // message.
        for (String r : raw) {
            String t = r.trim();
            if (t.isEmpty()) {
                continue;
            }
            if (!TOKEN.matcher(t).matches()) {
                problems.add(name + ": \"" + t + "\" is not a coin or network id; ignored");
                continue;
            }
            out.add(upper ? t.toUpperCase(Locale.ROOT) : t.toLowerCase(Locale.ROOT));
        }
        return out;
    }

    private static boolean validUrl(String url) {
        try {
            // URI.create throws IllegalArgumentException on malformed text, and text with no
            // scheme or host, such as a bare host name, fails the check.
            URI u = URI.create(url);
            return ("https".equals(u.getScheme()) || "http".equals(u.getScheme()))
                    && u.getHost() != null;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
