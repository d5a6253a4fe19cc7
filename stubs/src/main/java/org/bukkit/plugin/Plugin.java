/* Stand-in for the game server's plugin type: what other classes of this plugin ask of it. */
package org.bukkit.plugin;

import java.util.logging.Logger;

public interface Plugin {
    Logger getLogger();

    PluginMeta getPluginMeta();
}
