/*
 * Gates each BungeeCord server switch: it rereads the whitelist YAML from the plugin's config
 * file, lets holders of the admin permission through, and otherwise checks the player against one
 * list. When that check fails, it cancels the switch and disconnects the player. The loaded
 * configuration sits in a field that the kick-message lookup also reads, which is why the handler
 * is synchronized.
 */
package re.yunikon.bungeewhitelist.events;

import java.io.File;
import java.io.IOException;
import java.util.List;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;
import net.md_5.bungee.event.EventHandler;
import org.yaml.snakeyaml.error.YAMLException;

import re.yunikon.bungeewhitelist.BungeeWhitelist;

public class PlayerServerConnection implements Listener {

    /**
     * Replaced on every non-admin connect, then read by searchPlayerInWhitelist for the kick
     * message.
     */
    private Configuration configuration;

    @EventHandler
    public synchronized void onConnectingToServer(ServerConnectEvent event){
        if(event.getPlayer().hasPermission("bungee.whitelist.admin")) return;
        final File file = BungeeWhitelist.getInstance().getConfigFile();
        try {
            // Reloaded on each connect, so edits to the file apply to the next connection attempt.
            configuration = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
        } catch (IOException | YAMLException e) {
            e.printStackTrace();
            // Without the lists nobody can be checked, so the connection is refused.
            event.setCancelled(true);
            event.getPlayer().disconnect(new TextComponent(ChatColor.RED + "The whitelist could not be read."));
            return;
        }

        // A server with no whitelist section reads as disabled.
        boolean serverWhitelistEnabled = configuration.getBoolean("whitelist." + event.getTarget().getName() + ".enabled");
        boolean globalWhitelistEnabled = configuration.getBoolean("whitelist.global.enabled");

        // The global list takes precedence, so per-server lists are ignored while it is on; with
        // neither enabled, the connection proceeds.
        if(globalWhitelistEnabled){ //Global whitelist mode enabled
            List<String> globalWhitelist = configuration.getStringList("whitelist.global.whitelisted");

            searchPlayerInWhitelist(event, globalWhitelist);

        } else if(serverWhitelistEnabled){
            List<String> serverWhitelist = configuration.getStringList("whitelist." + event.getTarget().getName() + ".whitelisted");

            searchPlayerInWhitelist(event, serverWhitelist);
        }
    }

    private void searchPlayerInWhitelist(ServerConnectEvent event, List<String> whitelist) {
        for(String player : whitelist){
            // Names must match exactly, including case.
            if(player.equals(event.getPlayer().getName())){
                return;
            }
        }
        event.setCancelled(true);
        // For example, "&cBye %player%" for player Steve becomes a red "Bye Steve".
        event.getPlayer().disconnect(new TextComponent(ChatColor.translateAlternateColorCodes('&', configuration.getString("config.kick-message").replace("%player%", event.getPlayer().getName()).replace("%serverName%", event.getTarget().getName()))));

    }

}
