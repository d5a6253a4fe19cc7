/* Stand-in for the game server's plugin manager: it keeps the listeners the host calls. */
package org.bukkit.plugin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.event.Listener;

public final class PluginManager {
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public void registerEvents(Listener listener, Plugin plugin) {
        listeners.add(listener);
    }

    /** For the host: every listener registered so far. */
    public List<Listener> listeners() {
        return listeners;
    }
}
