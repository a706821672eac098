// Stand-in for Bukkit's JavaPlugin: the base class a plugin's main class extends.
package org.bukkit.plugin.java;

import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private String name;
    private Logger logger;

    /** Called once by the server that loaded the plugin, with the name from plugin.yml. */
    public final void init(String pluginName) {
        name = pluginName;
        logger = Logger.getLogger(pluginName);
        if (logger.getHandlers().length == 0) {
            // One readable line per message, e.g. "[MelriVio] INFO: ...", on stderr.
            ConsoleHandler handler = new ConsoleHandler();
            handler.setFormatter(new Formatter() {
                @Override
                public String format(LogRecord record) {
                    return "[" + pluginName + "] " + record.getLevel() + ": " + formatMessage(record) + System.lineSeparator();
                }
            });
            logger.addHandler(handler);
            logger.setUseParentHandlers(false);
        }
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public String getName() {
        return name;
    }

    public Logger getLogger() {
        return logger;
    }
}
