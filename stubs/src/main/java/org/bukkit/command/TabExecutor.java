/* Stand-in for the game server's executor that also completes. */
package org.bukkit.command;

public interface TabExecutor extends CommandExecutor, TabCompleter {
}
