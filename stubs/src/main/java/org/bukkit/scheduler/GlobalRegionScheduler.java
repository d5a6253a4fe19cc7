/* Stand-in for the global region scheduler: runs on the server's one main thread, next tick. */
package org.bukkit.scheduler;

import java.util.function.BiConsumer;

import org.bukkit.plugin.Plugin;

public final class GlobalRegionScheduler {
    /** Takes (delay in ticks, task) and queues it on the main thread. */
    private final BiConsumer<Long, Runnable> later;

    public GlobalRegionScheduler(BiConsumer<Long, Runnable> later) {
        this.later = later;
    }

    public void execute(Plugin plugin, Runnable task) {
        later.accept(1L, task);
    }
}
