/* Stand-in for a scheduled task handle; this plugin only receives it. */
package org.bukkit.scheduler;

public final class ScheduledTask {
}
