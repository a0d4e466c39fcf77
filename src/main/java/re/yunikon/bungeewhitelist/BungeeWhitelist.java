/*
 * Bootstraps the whitelist plugin on the BungeeCord proxy. When enabled, it stores itself in a
 * static slot and makes sure config.yml exists and holds every expected key. It then registers the
 * /bw command and a server-connection listener. The command class reads the static instance when
 * it is constructed, so setInstance must run before that object is created. The loaded
 * Configuration and the file handle are exposed to other classes, but the command reloads the file
 * from disk itself instead of reusing this object.
 */
package re.yunikon.bungeewhitelist;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

import re.yunikon.bungeewhitelist.commands.BungeeWhitelistCommand;
import re.yunikon.bungeewhitelist.events.PlayerServerConnection;

public final class BungeeWhitelist extends Plugin {
    private static BungeeWhitelist instance;
    private Configuration configuration;
    /**
     * Resolved when the plugin object is built; setConfiguration and the command class both use
     * this same path.
     */
    private final File configFile = new File(getDataFolder(), "config.yml");

    @Override
    public void onEnable() {

        // Must come before the command is constructed on the next line, because that class's field
        // initializer calls getInstance.
        setInstance(this);
        setConfiguration();
        getProxy().getPluginManager().registerCommand(this, new BungeeWhitelistCommand());

        getProxy().getPluginManager().registerListener(this, new PlayerServerConnection());
    }

    @Override
    public void onDisable() {
        //empty on purpose
    }

    public void setConfiguration() {
        if (!getDataFolder().exists()) {
            getDataFolder().mkdir();
        }

        File file = getConfigFile();

        try {
            List<String> list = Collections.emptyList();
            // First run writes the full default layout: with proxy servers lobby and survival it
            // adds whitelist.lobby.enabled=false and whitelist.lobby.whitelisted=[], the same for
            // survival, next to the kick message and the global entries.
            if (!file.exists()) {
                file.createNewFile();

                configuration = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);

                configuration.set("config.kick-message", "&4%player% you are not whitelisted on %serverName% server!");
                configuration.set("whitelist.global.enabled", false);
                configuration.set("whitelist.global.whitelisted", list);

                for (ServerInfo server : getProxy().getServers().values()) {
                    configuration.set("whitelist." + server.getName() + ".enabled", false);
                    configuration.set("whitelist." + server.getName() + ".whitelisted", list);
                }

                ConfigurationProvider.getProvider(YamlConfiguration.class).save(configuration, file);
            } else {
                // With an existing file only absent keys are filled in, so edited values are kept
                // and servers newly known to the proxy get disabled, empty entries.
                configuration = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);

                if (!configuration.contains("config.kick-message")) {
                    configuration.set("config.kick-message", "&4%player% you are not whitelisted on %serverName% server!");
                }

                for (ServerInfo server : getProxy().getServers().values()) {
                    if (!configuration.contains("whitelist." + server.getName() + ".enabled")) {
                        configuration.set("whitelist." + server.getName() + ".enabled", false);
                    }
                    if (!configuration.contains("whitelist." + server.getName() + ".whitelisted")) {
                        configuration.set("whitelist." + server.getName() + ".whitelisted", list);
                    }
                }

                if (!configuration.contains("whitelist.global.enabled")) {
                    configuration.set("whitelist.global.enabled", false);
                }
                if (!configuration.contains("whitelist.global.whitelisted")) {
                    configuration.set("whitelist.global.whitelisted", list);
                }
            }
            // Runs after both branches, so on a first run the file is written twice with the same
            // content.
            ConfigurationProvider.getProvider(YamlConfiguration.class).save(configuration, file);
        } catch (IOException e) {
            // A read or write failure is only logged, and enabling carries on.
            e.printStackTrace();
        }

    }

    public static BungeeWhitelist getInstance() {
        return instance;
    }

    private static void setInstance(BungeeWhitelist instance) {
        BungeeWhitelist.instance = instance;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public File getConfigFile() {
        return configFile;
    }
}
