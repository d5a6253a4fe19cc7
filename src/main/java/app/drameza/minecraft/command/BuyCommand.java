/*
 * Serves the player's /buy command and its tab completion. The command holds no shop state of its
 * own: the composition root hands it the four callbacks it runs. A player with no argument gets
 * the menu, a player with an argument buys that package, and every other sender is turned away
 * through the players-only callback.
 */
package app.drameza.minecraft.command;

import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

/** {@code /buy [package]} — the catalog, or opening a payment for one package. */
public final class BuyCommand implements TabExecutor {

    private final Consumer<Player> menu;
    private final BiConsumer<Player, String> buy;
    private final Consumer<CommandSender> playersOnly;
    /** The package ids this sender may buy, in config order. */
    private final Function<CommandSender, List<String>> buyable;

    public BuyCommand(Consumer<Player> menu, BiConsumer<Player, String> buy,
            Consumer<CommandSender> playersOnly, Function<CommandSender, List<String>> buyable) {
        this.menu = menu;
        this.buy = buy;
        this.playersOnly = playersOnly;
        this.buyable = buyable;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            playersOnly.accept(sender);
        } else if (args.length == 0) {
            menu.accept(player);
        } else {
            // Only the first argument names the package; any after it are ignored.
            buy.accept(player, args[0]);
        }
        // Always true: every branch answers the sender itself.
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length != 1) {
            return List.of();
        }
        // Ids are lowercase, so the typed start is lowercased before it is matched.
        String typed = args[0].toLowerCase(Locale.ROOT);
        return buyable.apply(sender).stream().filter(id -> id.startsWith(typed)).toList();
    }
}
