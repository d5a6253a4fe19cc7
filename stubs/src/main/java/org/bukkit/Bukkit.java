/*
 * Stand-in for the game server's static entry point, written for this plugin's calls only: it
 * hands every call to the one Server that the console program started.
 */
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.GlobalRegionScheduler;

public final class Bukkit {
    private static volatile Server server;

    private Bukkit() {}

    /** Set by the Server when it starts. */
    static void setServer(Server s) {
        server = s;
    }

    public static GlobalRegionScheduler getGlobalRegionScheduler() {
        return server.getGlobalRegionScheduler();
    }

    public static Collection<Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    public static Player getPlayer(UUID id) {
        return server.getPlayer(id);
    }

    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        return server.dispatchCommand(sender, commandLine);
    }

    public static CommandSender getConsoleSender() {
        return server.getConsoleSender();
    }
}
