/*
 * Stand-in for the game server's YAML file configuration, parsed with SnakeYAML. A missing or
 * unreadable file gives an empty configuration, as the plugin expects.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends ConfigurationSection {

    public YamlConfiguration() {
        this(Map.of());
    }

    private YamlConfiguration(Map<?, ?> values) {
        super(values, "");
    }

    public static YamlConfiguration loadConfiguration(File file) {
        if (!file.isFile()) {
            return new YamlConfiguration();
        }
        try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return loadConfiguration(in);
        } catch (IOException e) {
            System.err.println("[server] could not read " + file + ": " + e);
            return new YamlConfiguration();
        }
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        try {
            Object root = new Yaml().load(reader);
            // A list or a plain value at the top level gives an empty configuration here with no
            // message, while Bukkit logs it as a configuration it cannot load.
            return new YamlConfiguration(root instanceof Map<?, ?> m ? m : Map.of());
        } catch (YAMLException e) {
            System.err.println("[server] not valid YAML: " + e.getMessage());
            return new YamlConfiguration();
        }
    }
}
