// Stand-in for Bukkit's Plugin: a loaded plugin, known by its name.
package org.bukkit.plugin;

public interface Plugin {
    String getName();
}
