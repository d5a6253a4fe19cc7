/*
 * Stand-in for a player's own scheduler: a task runs on the main thread after its delay while the
 * player is online, else its retired callback runs instead.
 */
package org.bukkit.scheduler;

import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

public final class EntityScheduler {
    private final BiConsumer<Long, Runnable> later;
    private final BooleanSupplier present;

    public EntityScheduler(BiConsumer<Long, Runnable> later, BooleanSupplier present) {
        this.later = later;
        this.present = present;
    }

    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
        return runDelayed(plugin, task, retired, 1L);
    }

    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired,
            long delayTicks) {
        ScheduledTask handle = new ScheduledTask();
        later.accept(Math.max(1L, delayTicks), () -> {
            if (present.getAsBoolean()) {
                task.accept(handle);
            } else if (retired != null) {
                retired.run();
            }
        });
        return handle;
    }
}
