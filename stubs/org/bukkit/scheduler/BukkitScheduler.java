// Stand-in for Bukkit's BukkitScheduler: tasks queued now run on the next server tick.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

public final class BukkitScheduler {
    private final List<Runnable> queued = new ArrayList<>();

    public void runTask(Plugin plugin, Runnable task) {
        queued.add(task);
    }

    /** Runs what was queued before this tick began; tasks queued meanwhile wait for the next one. */
    public void tick() {
        List<Runnable> due = new ArrayList<>(queued);
        queued.clear();
        due.forEach(Runnable::run);
    }
}
