/* Stand-in for a plugin's metadata, read from its plugin.yml by the host. */
package org.bukkit.plugin;

public record PluginMeta(String getName, String getVersion) {
}
