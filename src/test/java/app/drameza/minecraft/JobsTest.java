/*
 * Runs every job end to end: a Server built here loads the compiled plugin from target/classes,
 * console lines go in through handle, and everything the server prints lands in one shared buffer
 * that the tests search. A PaymentApi on a free port answers the plugin's API calls, and tests
 * post signed webhooks to a port reserved at start. start must run first: it boots once on
 * defaults, rewrites config.yml and messages.yml, then restarts. Server, buffer and mark are
 * static and shared by all tests, so each test uses its own player names and reads only output
 * printed after its own mark.
 */
package app.drameza.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.drameza.minecraft.core.SignatureTest;

import org.bukkit.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.PaymentApi;

/** Every job, through the plugin as the server stand-in loads it, with the payment stand-in behind it. */
class JobsTest {
    /**
     * Written into config.yml as the webhook secret and also used by sign, so the plugin and the
     * tests key the HMAC with the same string.
     */
    static final String SECRET = "whsec_testsecret";
    /**
     * Static, so one directory serves the whole class as the server's data folder; the plugin's
     * files sit under its Drameza folder.
     */
    @TempDir
    static Path dir;
    static PaymentApi payments;
    static Server server;
    /**
     * Grows for the whole run and is never cleared, so an offset saved in mark stays valid across
     * restarts.
     */
    static final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * Found by binding a ServerSocket to port 0 and closing it, then written into config.yml for
     * the plugin's webhook listener.
     */
    static int hookPort;
    /**
     * Start offset for await; say sets it, and the crash test sets it by hand before each boot,
     * since boot does not go through say.
     */
    static int mark;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the API pick a free port, read back later with port(); the key in the list
        // is the same one written as api-key below.
        payments = new PaymentApi(0, List.of("cpr_test_standin123"));
        try (ServerSocket s = new ServerSocket(0)) {
            hookPort = s.getLocalPort();
        }
        // mark is still 0 here, so the first awaits search everything printed since the start.
        boot();
        // Job 1: the first start writes the defaults and reports what is missing.
        Path data = dir.resolve("Drameza");
        assertTrue(Files.exists(data.resolve("messages.yml")));
        assertTrue(Files.exists(data.resolve("data/server-id")));
        assertTrue(Files.exists(data.resolve("data/purchases.jsonl")));
        assertTrue(output().contains("config.yml: api-key is empty"));
        say("join Zed");
        say("Zed: /buy vip");
        await("The store is not set up yet.");
        // Each replace must match the default config text exactly; if a default changes, replace
        // leaves the text as it was and the later awaits time out instead of failing here.
        String config = Files.readString(data.resolve("config.yml"))
                .replace("api-key: \"\"", "api-key: \"cpr_test_standin123\"")
                .replace("api-url: \"https://api.drameza.app\"", "api-url: \"http://127.0.0.1:" + payments.port() + "\"")
                .replace("store-contact: \"\"", "store-contact: \"store@example.com\"")
                .replace("enabled: false", "enabled: true").replace("port: 8155", "port: " + hookPort)
                .replace("secret: \"\"", "secret: \"" + SECRET + "\"").replace("interval: 10s", "interval: 5s");
        Files.writeString(data.resolve("config.yml"), config);
        // Adds a de section holding only menu-header, which the locale test uses to see the
        // owner's text next to the English fallback.
        Files.writeString(data.resolve("messages.yml"), "de:\n  menu-header: \"Laden <server>\"\n", StandardCharsets.UTF_8,
                java.nio.file.StandardOpenOption.APPEND);
        // The new config takes effect only on a fresh load; the banner confirms test mode and both
        // packages, vip and coins.
        restart();
        await("TEST mode (test networks, no real money), 2 packages");
    }

    @AfterAll
    static void end() {
        server.stop();
        payments.stop();
    }

    /**
     * Each boot makes a new Server writing into the same buffer and data folder, so files written
     * by earlier boots are read again.
     */
    static void boot() throws Exception {
        server = new Server(new PrintStream(out, true, StandardCharsets.UTF_8), dir.toFile());
        server.load(new File("target/classes"));
    }

    static void restart() throws Exception {
        server.stop();
        boot();
    }

    static synchronized String output() {
        return out.toString(StandardCharsets.UTF_8);
    }

    /** Runs a console line; later awaits read only what came after it. */
    static void say(String line) {
        // Mark is taken before handle, so output that handle prints straight away still counts as
        // after the mark.
        mark = output().length();
        server.handle(line);
    }

    /**
     * Polls 300 times with 50 ms sleeps, about 15 s in all; fail always throws, and its generic
     * return type only lets the line compile.
     */
    static String await(String text) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            // With mark at 1000, only characters from 1000 on are searched, so a matching line
            // printed by an earlier test cannot satisfy this wait.
            String seen = output().substring(mark);
            if (seen.contains(text)) {
                return seen;
            }
            Thread.sleep(50);
        }
        return fail("no \"" + text + "\" in:\n" + output().substring(mark));
    }

    /** Joins a player and opens a payment for vip; returns its id. */
    static String open(String player) throws InterruptedException {
        say("join " + player);
        say(player + ": /buy vip");
        // The text returned by await starts at the /buy line, so the Opened line must appear in it
        // for find to succeed.
        Matcher m = Pattern.compile("Opened payment (pay_\\w+) for " + player).matcher(await("Pay 4.99 USD for VIP"));
        assertTrue(m.find());
        return m.group(1);
    }

    static int post(String path, String method, String body, String signature, long ts) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + hookPort + path))
                .method(method, HttpRequest.BodyPublishers.ofString(body));
        // With a null signature no headers are sent at all, which is how the missing-header case
        // is built.
        if (signature != null) {
            b.header("X-CryptoPay-Signature", signature).header("X-CryptoPay-Timestamp", String.valueOf(ts));
        }
        return HttpClient.newHttpClient().send(b.build(), HttpResponse.BodyHandlers.ofString()).statusCode();
    }

    static String sign(String body, long ts) throws Exception {
        // Uses the same code as the signature unit test, so both tests follow one definition of
        // the scheme.
        return SignatureTest.sign(SECRET, ts, body.getBytes(StandardCharsets.UTF_8));
    }

    /** A signed payment.confirmed event, as only a test can send (the stand-in never pays). */
    static int confirm(String id, String amount, String currency) throws Exception {
        // The id, amount and currency go into the JSON unescaped, so they must hold no quotes or
        // backslashes.
        String body = "{\"type\":\"payment.confirmed\",\"mode\":\"test\",\"data\":{\"payment_intent\":{\"id\":\"" + id
                + "\",\"status\":\"confirmed\",\"mode\":\"test\",\"amount\":\"" + amount + "\",\"currency\":\"" + currency + "\"}}}";
        // Signed at the current second, well inside the five-minute window Signature.verify
        // allows.
        long now = System.currentTimeMillis() / 1000;
        return post("/drameza/webhook", "POST", body, sign(body, now), now);
    }

    @Test
    void catalogShowsVisiblePackagesWithClickToBuy() throws Exception {
        say("join Alice");
        say("Alice: /buy");
        String seen = await("Questions about a purchase: store@example.com");
        assertTrue(seen.contains("TEST mode"));
        // The coins package needs the drameza.buy.coins permission, which this player lacks.
        assertTrue(seen.contains("[Alice] [buy] VIP - 4.99 USD (/buy vip)  <run_command /buy vip>"));
        assertFalse(seen.contains("1000 coins"), "a package behind a permission is hidden");
    }

    @Test
    void openingAPaymentAndItsRefusals() throws Exception {
        String id = open("Bob");
        assertTrue(output().contains("<open_url http://127.0.0.1:" + payments.port() + "/checkout/" + id));
        assertTrue(Files.readString(dir.resolve("Drameza/data/purchases.jsonl")).contains(id));
        say("Bob: /buy vip");
        // The second /buy must print the payment line again without an Opening line, which shows
        // the open payment was reused.
        assertFalse(await("Pay 4.99 USD for VIP").contains("Opening"), "the open payment is reused");
        say("Bob: /buy nope");
        await("There is no package called nope.");
        say("Bob: /buy coins");
        await("You may not buy 1000 coins.");
        // A console line without a player prefix reaches the command as a non-player sender.
        say("buy");
        await("[console] [Store] Only players can use this command.");
    }

    @Test
    void buyTabCompletionListsWhatThePlayerMayBuy() throws Exception {
        say("join Carl");
        say("tab Carl /buy ");
        // The trailing newline makes the match exact, so a list of vip and coins would not pass.
        await("[tab] vip\n");
        // Granting the permission adds coins to what this player may buy, and the typed c filters
        // out vip.
        say("perm Carl drameza.buy.coins");
        say("tab Carl /buy c");
        await("[tab] coins\n");
    }

    @Test
    void historyListsPurchases() throws Exception {
        say("join Dan");
        say("Dan: /purchases");
        await("You have no purchases yet.");
        open("Dan");
        say("Dan: /purchases");
        assertTrue(await("(1) ---").contains("VIP 4.99 USD awaiting payment [link]"));
        say("purchases");
        await("Only players can use this command.");
    }

    @Test
    void pollingBringsTheUnderpaidNotice() throws Exception {
        String id = open("Eve");
        // Moves the payment to underpaid in the API; nothing is sent to the plugin, so the notice
        // can only come from polling, set to 5s above.
        payments.move(new String[]{id, "underpaid", "1000000"});
        await("Your payment for VIP is 20% complete: 3.99 USD is missing.");
    }

    @Test
    void paidPaymentIsDeliveredWithPlaceholdersFilled() throws Exception {
        String id = open("Fay");
        assertEquals(200, confirm(id, "4.99", "USD"));
        String seen = await("[Fay] [Store] Thank you! VIP has been delivered.");
        assertTrue(seen.contains("[server] CONSOLE ran: lp user Fay parent addtemp vip 30d"));
        assertTrue(seen.contains("ran: say Fay bought vip for 4.99 USD (" + id + ")"));
    }

    @Test
    void deliveryWaitsForTheBuyerAndOwedNoticesComeOnJoin() throws Exception {
        String id = open("Gus");
        String other = open("Hal");
        say("quit Gus");
        say("quit Hal");
        assertEquals(200, confirm(id, "4.99", "USD"));
        payments.move(new String[]{other, "failed"});
        // Gives the plugin time to act on both events while both buyers are away, so the assertion
        // below shows delivery waited rather than not yet started.
        Thread.sleep(1500);
        assertFalse(output().substring(mark).contains("lp user Gus"), "require-online waits for the join");
        say("join Gus");
        await("[Gus] [Store] Thank you! VIP has been delivered.");
        say("join Hal");
        await("[Hal] [Store] Your payment for VIP failed.");
    }

    @Test
    void amountMismatchIsAProblemNotADelivery() throws Exception {
        String id = open("Ivy");
        // Only an operator is shown the problem message awaited below.
        say("op Ivy");
        assertEquals(200, confirm(id, "1.00", "USD"));
        await("[Ivy] [Drameza] Drameza reports 1.00 USD paid, but the purchase was for 4.99 USD: not delivered");
        // Searches the whole output, not just since mark, so no delivery for this player ran at
        // any time.
        assertFalse(output().contains("lp user Ivy"));
        say("drameza pending");
        assertTrue(await("Payments watched:").contains("Problems:"));
    }

    @Test
    void webhookRefusesWhatIsNotASignedPost() throws Exception {
        String body = "{\"type\":\"payment.confirmed\"}";
        long now = System.currentTimeMillis() / 1000;
        // A body with only a type still passes the signature check and is answered 200.
        assertEquals(200, post("/drameza/webhook", "POST", body, sign(body, now), now));
        // The edited digest stays 64 lowercase hex characters, so it fails at the HMAC comparison
        // rather than at the format check.
        assertEquals(400, post("/drameza/webhook", "POST", body, sign(body, now).replace('a', 'b').replace('1', '2'), now));
        // 400 seconds old, past the 300-second tolerance, though correctly signed for that
        // timestamp.
        assertEquals(400, post("/drameza/webhook", "POST", body, sign(body, now - 400), now - 400));
        assertEquals(400, post("/drameza/webhook", "POST", body, null, 0));
        assertEquals(404, post("/drameza/other", "POST", body, sign(body, now), now));
        assertEquals(405, post("/drameza/webhook", "GET", "", null, 0));
        // One byte over 256 KiB, refused before any signature check since no headers are sent.
        assertEquals(413, post("/drameza/webhook", "POST", "x".repeat(256 * 1024 + 1), null, 0));
    }

    @Test
    void adminStatusReloadAndTabCompletion() throws Exception {
        String id = open("Jan");
        say("drameza status");
        await("Store: test mode, ");
        say("drameza status " + id);
        await("asking Drameza about " + id);
        await(id + " Jan VIP 4.99 USD open (pending)");
        say("drameza status Jan");
        await(id + " Jan VIP");
        say("drameza status Nobody");
        await("No purchase found for Nobody.");
        say("drameza reload");
        await("Reloaded: 2 packages, test mode.");
        say("tab console /drameza re");
        // Exactly reload and resolve: the other subcommands do not start with re.
        await("[tab] reload, resolve\n");
        say("tab console /drameza resolve " + id + " r");
        await("[tab] redeliver\n");
        // Resolve without an action answers with usage text, which ends with the line awaited
        // here.
        say("drameza resolve " + id);
        await("/drameza reload | status");
    }

    @Test
    void playerLocaleWithOwnerTextAndEnglishFallback() throws Exception {
        say("join Hans de_DE");
        say("Hans: /buy");
        String seen = await("Click a package");
        // The header comes from the de section with the server name filled in, while the awaited
        // Click a package line falls back to English.
        assertTrue(seen.contains("[Hans] Laden My Minecraft server"));
    }

    @Test
    void crashRecoveryInterruptsTornAndCorruptJournals() throws Exception {
        String id = open("Kim");
        server.stop();
        Path journal = dir.resolve("Drameza/data/purchases.jsonl");
        String clean = Files.readString(journal);
        // Appends a copy of the purchase's last line with its state changed to DELIVERING, then a
        // partial line with no newline, as a crash mid-write would leave.
        Files.writeString(journal, clean + clean.lines().filter(l -> l.contains(id)).reduce((a, b) -> b).orElseThrow()
                .replace("\"state\":\"OPEN\"", "\"state\":\"DELIVERING\"") + "\n{\"payment_id\":\"pay_torn");
        mark = output().length();
        boot();
        // The torn tail is dropped and the DELIVERING record comes back as an interrupted
        // delivery, offered to resolve.
        await("dropped an incomplete last line");
        await("Purchase " + id + " (Kim, vip) was being delivered");
        say("tab console /drameza resolve ");
        await(id);
        say("drameza resolve " + id + " done");
        await(id + " resolved: now delivered.");
        // Resolving twice is refused, since the purchase is no longer interrupted.
        say("drameza resolve " + id + " done");
        await(id + " is not an interrupted delivery.");
        server.stop();
        String kept = Files.readString(journal);
        // A bad line at the start is not a torn tail, so the plugin keeps the store off instead of
        // dropping it.
        Files.writeString(journal, "not json\n" + kept);
        mark = output().length();
        boot();
        await("the store is off until it is fixed");
        say("drameza pending");
        await("The store is unavailable right now.");
        server.stop();
        // Starts again from the file as it was before the bad first line, then adds a partial
        // record.
        byte[] torn = (kept + "{\"payment_id\":\"pay_torn\",\"player_name\":\"Zoë").getBytes(StandardCharsets.UTF_8);
        // ë takes two bytes in UTF-8, so dropping the last byte leaves an incomplete character,
        // which still counts as a torn last line.
        Files.write(journal, java.util.Arrays.copyOf(torn, torn.length - 1)); // cut inside the ë
        mark = output().length();
        boot();
        await("dropped an incomplete last line");
    }
}
