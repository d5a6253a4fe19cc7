/*
 * Feeds Settings.read YAML parsed from text plus an environment lookup from a map, then checks the
 * value each setting ends with. In the first test every bad value falls back to a default and
 * leaves one message in problems; in the second a blank key and secret are taken from the
 * environment with no problems.
 */
package app.drameza.minecraft.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class SettingsTest {
    /**
     * env::get returns null for an absent name, so a Map.of() environment acts as one with nothing
     * set.
     */
    static Settings read(String yaml, Map<String, String> env) {
        return Settings.read(YamlConfiguration.loadConfiguration(new StringReader(yaml)), env::get);
    }

    @Test
    void badValuesFallBackAndAreReported() {
        Settings s = read("""
                api-key: "nope"
                api-url: "ftp://x"
                currency: "euro"
                accepted-coins: [usdc, "bad coin"]
                payment-window-minutes: 3000
                polling: {interval: 2s, max-interval: 1s}
                limits: {open-payments-per-player: 0, seconds-between-payments: soon}
                webhook: {enabled: true, port: 8155, secret: "plain"}
                packages:
                  Gold: {price: "0", commands: [x]}
                  "bad id!": {price: "1", commands: [x]}
                  vip: {price: "5", currency: "ab", commands: [x]}
                  empty: {price: "5", commands: [" "]}
                  ok: {price: "5", cooldown: "forever", commands: ["/say {player}"]}
                  scalar: 3
                """, Map.of());
        // The key nope is refused, so the store counts as not configured.
        assertFalse(s.configured());
        assertEquals(Settings.DEFAULT_API_URL, s.apiUrl());
        assertEquals("USD", s.currency());
        assertEquals(List.of("USDC"), s.acceptedCoins());
        // 3000 lies outside the range allowed, so the default 30 is used.
        assertEquals(30, s.paymentWindowMinutes());
        assertEquals(Duration.ofSeconds(5), s.pollInterval());
        // Both end at 5s: the 2s interval falls back to 5s, and a maximum below the interval does
        // not stand.
        assertEquals(Duration.ofSeconds(5), s.pollMaxInterval());
        // Zero open payments per player is raised to one, and soon, not a duration, falls back to
        // 5s.
        assertEquals(1, s.maxOpenPerPlayer());
        assertEquals(Duration.ofSeconds(5), s.buyCooldown());
        // Switched off even though enabled is true, as the secret plain is not accepted.
        assertFalse(s.webhook().enabled());
        // Of the six package entries only ok survives; each of the others adds a problem.
        assertEquals(List.of("ok"), List.copyOf(s.packages().keySet()));
        PackageDef ok = s.packages().get("ok");
        assertEquals("5.00", ok.price());
        // The leading slash is stripped, and the placeholder is kept for filling at delivery.
        assertEquals(List.of("say {player}"), ok.commands());
        assertEquals(Duration.ZERO, ok.cooldown());
        assertNull(ok.permission());
        assertTrue(ok.requireOnline());
        // Passing the joined list as the message shows every problem when the count is wrong.
        assertEquals(15, s.problems().size(), String.join("\n", s.problems()));
        assertTrue(s.problems().contains("packages.ok.cooldown is not a duration such as 30s, 15m, 12h or 7d; using 0"));
        assertTrue(s.problems().contains("packages.scalar is not a section"));
    }

    @Test
    void keyAndSecretComeFromTheEnvironmentWhenBlank() {
        Settings s = read("""
                store-contact: me@example.com
                webhook: {enabled: true, path: drameza/hook}
                packages: {vip: {price: "4.99", commands: [x]}}
                """, Map.of("DRAMEZA_API_KEY", " cpr_live_abcdefgh ", "DRAMEZA_WEBHOOK_SECRET", "whsec_x"));
        // The padded key from the environment is accepted and gives live mode, with no mode set in
        // the YAML.
        assertEquals("live", s.mode());
        assertFalse(s.testMode());
        assertTrue(s.webhook().enabled());
        // A leading slash is added to a path written without one.
        assertEquals("/drameza/hook", s.webhook().path());
        assertEquals(List.of(), s.problems());
    }
}
