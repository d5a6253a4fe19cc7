/*
 * Renders player-facing text for each recipient. languageOf picks the catalogue language, raw
 * looks the key up through four fallbacks, and render parses the result as MiniMessage with the
 * caller's resolvers. send puts the separately rendered "prefix" message in front, while line
 * leaves it off. Both catalogues are read on every call, so edits to the sections show up at once.
 */
package app.drameza.minecraft.i18n;

import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * Player-facing text, rendered from the owner's catalogue where present and the
 * bundled catalogue otherwise. Templates are MiniMessage.
 */
public final class Messages {
    private static final MiniMessage MM = MiniMessage.miniMessage();

    private final ConfigurationSection owner;
    private final ConfigurationSection bundled;
    /**
     * Either "auto", which means the player's locale, or a fixed language code.
     */
    private final String language;

    public Messages(ConfigurationSection owner, ConfigurationSection bundled, String language) {
        this.owner = owner;
        this.bundled = bundled;
        this.language = language;
    }

    /** The catalogue this recipient sees; anything unknown falls back to English. */
    public String languageOf(CommandSender to) {
        // A fixed language is used only when one of the two catalogues has a section for it;
        // otherwise every recipient gets English.
        if (!"auto".equals(language)) {
            return has(language) ? language : "en";
        }
        // Only the language part of the locale counts, lowercased, so a player on de_DE gets "de";
        // the console and other non-player senders always get English.
        if (to instanceof Player p && p.locale() != null) {
            String lang = p.locale().getLanguage().toLowerCase(Locale.ROOT);
            if (has(lang)) {
                return lang;
            }
        }
        return "en";
    }

    private boolean has(String lang) {
        // A language counts as known when either catalogue has it, even if the owner's lacks it
        // and only the bundled one has it.
        return owner.isConfigurationSection(lang) || bundled.isConfigurationSection(lang);
    }

    /**
     * The raw MiniMessage for a key: the owner's catalogue first (language, then
     * English), then the bundled one likewise, else the key itself.
     */
    public String raw(String lang, String key) {
        // Keys are dotted paths under the language section. The owner's English wins over the
        // bundled catalogue's own language, so an owner entry en.x beats a bundled de.x for a
        // German player.
        String value = owner.getString(lang + "." + key);
        if (value == null) {
            value = owner.getString("en." + key);
        }
        if (value == null) {
            value = bundled.getString(lang + "." + key);
        }
        if (value == null) {
            value = bundled.getString("en." + key);
        }
        // A missing key returns the key itself, which is then parsed as MiniMessage and shown as
        // plain text.
        return value != null ? value : key;
    }

    public Component render(CommandSender to, String key, TagResolver... resolvers) {
        return MM.deserialize(raw(languageOf(to), key), TagResolver.resolver(resolvers));
    }

    public void send(CommandSender to, String key, TagResolver... resolvers) {
        // The prefix is rendered without the caller's resolvers, so placeholders inside the prefix
        // are not filled.
        to.sendMessage(render(to, "prefix").append(render(to, key, resolvers)));
    }

    /** The same message without the prefix. */
    public void line(CommandSender to, String key, TagResolver... resolvers) {
        to.sendMessage(render(to, key, resolvers));
    }

    /** Strips a MiniMessage string to plain text. */
    public static String plain(String miniMessage) {
        // Null is treated as an empty string and yields "".
        return PlainTextComponentSerializer.plainText()
                .serialize(MM.deserialize(miniMessage == null ? "" : miniMessage));
    }
}
