/*
 * Stand-in for a connected player, made by the console program on "join": a name, a UUID derived
 * from it, a locale, the permissions the console gave, and messages printed with the name.
 */
package org.bukkit.entity;

import java.util.Locale;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.scheduler.EntityScheduler;

public class Player implements CommandSender {
    private final String name;
    private final UUID id;
    private final Locale locale;
    private final Predicate<String> permissions;
    private final BiConsumer<String, Component> out;
    private final EntityScheduler scheduler;
    private volatile boolean online = true;

    public Player(String name, Locale locale, Predicate<String> permissions,
            BiConsumer<String, Component> out, BiConsumer<Long, Runnable> later) {
        this.name = name;
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        this.locale = locale;
        this.permissions = permissions;
        this.out = out;
        this.scheduler = new EntityScheduler(later, this::isOnline);
    }

    public UUID getUniqueId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public boolean isOnline() {
        return online;
    }

    /** The host calls this when the player leaves. */
    public void quit() {
        online = false;
    }

    @Override
    public boolean hasPermission(String node) {
        return permissions.test(node);
    }

    public Locale locale() {
        return locale;
    }

    public EntityScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public void sendMessage(Component message) {
        out.accept(name, message);
    }
}
