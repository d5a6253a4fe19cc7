/*
 * Checks Messages against two small YAML catalogues built from strings: the order in which raw
 * looks a key up, and the language that languageOf gives the console for a fixed, unknown or
 * automatic setting.
 */
package app.drameza.minecraft.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class MessagesTest {

    private static YamlConfiguration yaml(String text) {
        return YamlConfiguration.loadConfiguration(new StringReader(text));
    }

    private static final CommandSender CONSOLE = new CommandSender() {
        public String getName() {
            return "CONSOLE";
        }

        public boolean hasPermission(String node) {
            return true;
        }

        public void sendMessage(Component message) {
        }
    };

    private final YamlConfiguration owner = yaml("en:\n  a: owner-en-a\nfr:\n  b: owner-fr-b\n");
    private final YamlConfiguration bundled = yaml("en:\n  a: bundled-en-a\n  b: bundled-en-b\n  c: bundled-en-c\n"
            + "de:\n  a: bundled-de-a\n  c: bundled-de-c\n");

    @Test
    void rawFallsBackThroughOwnerThenBundledThenTheKey() {
        Messages m = new Messages(owner, bundled, "auto");
        assertEquals("owner-fr-b", m.raw("fr", "b"));
        // The owner file has no de, yet its English a is chosen over the bundled de a, so the
        // owner file, English included, is searched before the bundled one.
        assertEquals("owner-en-a", m.raw("de", "a"));
        assertEquals("bundled-de-c", m.raw("de", "c"));
        // b misses owner de, owner en and bundled de before bundled en holds it.
        assertEquals("bundled-en-b", m.raw("de", "b"));
        assertEquals("missing-key", m.raw("de", "missing-key"));
    }

    @Test
    void languageIsFixedOnlyWhenACatalogueHasItAndTheConsoleReadsEnglish() {
        assertEquals("de", new Messages(owner, bundled, "de").languageOf(CONSOLE));
        // No catalogue has xx, so the setting is dropped and the console reads English, as with
        // auto.
        assertEquals("en", new Messages(owner, bundled, "xx").languageOf(CONSOLE));
        assertEquals("en", new Messages(owner, bundled, "auto").languageOf(CONSOLE));
    }
}
