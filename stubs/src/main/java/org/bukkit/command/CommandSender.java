/* Stand-in for the game server's command sender: only what this plugin calls. */
package org.bukkit.command;

import net.kyori.adventure.text.Component;

public interface CommandSender {
    String getName();

    boolean hasPermission(String node);

    void sendMessage(Component message);
}
