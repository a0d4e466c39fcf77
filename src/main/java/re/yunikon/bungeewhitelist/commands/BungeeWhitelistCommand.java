/*
 * Implements the /bw proxy command and its tab completion for per-server and global whitelists
 * stored in config.yml. execute checks the permission and answers help first. It then loads the
 * file into the shared configuration field and dispatches on the first argument and the exact
 * argument count to add, remove, enabled or list. Those methods edit the in-memory Configuration,
 * and execute saves it afterwards. A target is either a server name known to the proxy or the
 * literal "global". onTabComplete also reloads the same field for third-argument suggestions,
 * which is why both entry points are synchronized.
 */
package re.yunikon.bungeewhitelist.commands;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.TabExecutor;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

import re.yunikon.bungeewhitelist.BungeeWhitelist;

/**
 * Handles /bw. Every subcommand except the permission reply reads config.yml from disk first and
 * writes it back afterwards, unless it could not be read.
 */
public class BungeeWhitelistCommand extends Command implements TabExecutor {
    /**
     * Captured once at construction, so BungeeWhitelist.setInstance must already have run or this
     * stays null.
     */
    private final BungeeWhitelist plugin = BungeeWhitelist.getInstance();
    /**
     * Overwritten by every execute call and by third-argument completion; add, remove, enabled and
     * list all read this field, so it must be loaded before they run.
     */
    private Configuration configuration;

    public BungeeWhitelistCommand() {
        super("bw");
    }

    @Override
    public synchronized void execute(CommandSender sender, String[] args) {

        // Checked before everything else, so without the permission even help is refused.
        if (!sender.hasPermission("bungee.whitelist.utils")) {
            sender.sendMessage(new TextComponent(ChatColor.RED + "You do not have access to this command."));
            return;
        }

        // Help matches case-sensitively with exactly one argument; "/bw HELP" goes on to load the
        // file and gets the usage message.
        if (args.length == 1 && args[0].equals("help")) {
            sender.sendMessage(new TextComponent(ChatColor.DARK_BLUE + "/////BungeeWhitelist/////\n" +
                    "\n" + ChatColor.BLUE + "/bw add serverName playerName" +
                    "\n" +
                    "\n" + ChatColor.BLUE + "/bw remove serverName playerName" +
                    "\n" +
                    "\n" + ChatColor.BLUE + "/bw enabled serverName boolean" +
                    "\n" +
                    "\n" + ChatColor.BLUE + "/bw list serverName"));
            return;
        }

        File file = BungeeWhitelist.getInstance().getConfigFile();
        try {
            configuration = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
        } catch (IOException e) {
            e.printStackTrace();
            sender.sendMessage(new TextComponent(ChatColor.RED + "The whitelist could not be read."));
            return;
        }

        // Each subcommand needs an exact count: "/bw add lobby" has two arguments and falls to the
        // usage message.
        if (args.length == 3 && args[0].equalsIgnoreCase("add")) {
            add(sender, args);
        } else if (args.length == 3 && args[0].equalsIgnoreCase("remove")) {
            remove(sender, args);
        } else if (args.length == 3 && args[0].equalsIgnoreCase("enabled")) {
            enabled(sender, args);
        } else if (args.length == 2 && args[0].equalsIgnoreCase("list")) {
            list(sender, args);
        } else {
            sender.sendMessage(new TextComponent(ChatColor.RED + "bw argument is /bw [add, remove, enabled, list, help]"));
        }
        try {
            // Runs after every branch, including usage errors and list, so the file is rewritten
            // on each call that read it.
            ConfigurationProvider.getProvider(YamlConfiguration.class).save(configuration, file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares exactly and case-sensitively against the proxy's server names: "Lobby" does not
     * match a server named "lobby". "global" is not a server, so callers test it separately.
     */
    public boolean isServerName(String serverName) {
        for (ServerInfo server : this.plugin.getProxy().getServers().values()) {
            if (serverName.equals(server.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Prints the list through its toString, e.g. "-----lobby-----" followed by a line such as
     * "[PlayerOne, PlayerTwo]"; an absent key prints "[]".
     */
    public void list(CommandSender sender, String[] args) {
        if (isServerName(args[1])) {
            List<String> whitelist = configuration.getStringList("whitelist." + args[1] + ".whitelisted");
            sender.sendMessage(new TextComponent("-----" + args[1] + "-----" + "\n" + whitelist));
        } else if (args[1].equals("global")) {
            List<String> whitelist = configuration.getStringList("whitelist.global.whitelisted");
            sender.sendMessage(new TextComponent("-----" + args[1] + "-----" + "\n" + whitelist));
        } else {
            sender.sendMessage(new TextComponent(ChatColor.DARK_RED + "Server " + args[1] + " not exist."));
        }
    }

    /**
     * The duplicate check is exact and case-sensitive, so "steve" can be added when "Steve" is
     * already listed.
     */
    public void add(CommandSender sender, String[] args) {
        if (isServerName(args[1]) || args[1].equals("global")) {
            List<String> whitelist = configuration.getStringList("whitelist." + args[1] + ".whitelisted");
            for (String player : whitelist) {
                if (player.equals(args[2])) {
                    sender.sendMessage(new TextComponent(ChatColor.RED + "Player " + args[2] + " already whitelisted in this server."));
                    return;
                }
            }
            whitelist.add(args[2]);
            // Stores the edited list back under the key, so the change reaches the saved file no
            // matter how getStringList returned it.
            configuration.set("whitelist." + args[1] + ".whitelisted", whitelist);
            sender.sendMessage(new TextComponent(ChatColor.GREEN + "Player " + args[2] + " is added to the " + args[1] + " server whitelist."));

        } else {
            sender.sendMessage(new TextComponent(ChatColor.DARK_RED + "Server " + args[1] + " not exist."));
        }
    }

    /**
     * Removes on an exact, case-sensitive match only.
     */
    public void remove(CommandSender sender, String[] args) {
        if (isServerName(args[1]) || args[1].equals("global")) {
            List<String> whitelist = configuration.getStringList("whitelist." + args[1] + ".whitelisted");
            for (String player : whitelist) {
                if (player.equals(args[2])) {
                    // The return right after removal ends the for-each loop, which would otherwise
                    // continue over a list it has just changed and fail with
                    // ConcurrentModificationException.
                    whitelist.remove(args[2]);
                    configuration.set("whitelist." + args[1] + ".whitelisted", whitelist);
                    sender.sendMessage(new TextComponent(ChatColor.GREEN + "Player " + args[2] + " is removed to the " + args[1] + " server whitelist."));
                    return;
                }
            }
            sender.sendMessage(new TextComponent(ChatColor.RED + "Player " + args[2] + " are not whitelisted in this server"));
        } else {
            sender.sendMessage(new TextComponent(ChatColor.DARK_RED + "Server " + args[1] + " not exist."));
        }
    }

    public void enabled(CommandSender sender, String[] args) {
        // The value is validated before the target, so "/bw enabled nowhere maybe" reports the
        // boolean error, not the unknown server.
        if (args[2].equalsIgnoreCase("true") || args[2].equalsIgnoreCase("false")) {
            if (isServerName(args[1]) || args[1].equals("global")) {
                boolean whitelistEnabled = configuration.getBoolean("whitelist." + args[1] + ".enabled");

                // The four branches cover every pair of current state and requested value. Only
                // the two that change the state write the key; e.g. asking for true on an enabled
                // server sends the "already enabled" message and writes nothing.
                if (whitelistEnabled && args[2].equalsIgnoreCase("true")) {
                    sender.sendMessage(new TextComponent(ChatColor.RED + args[1] + " server whitelist is already enabled."));
                } else if (!whitelistEnabled && args[2].equalsIgnoreCase("false")) {
                    sender.sendMessage(new TextComponent(ChatColor.RED + args[1] + " server whitelist is already disabled."));
                } else if (whitelistEnabled && args[2].equalsIgnoreCase("false")) {
                    configuration.set("whitelist." + args[1] + ".enabled", false);
                    sender.sendMessage(new TextComponent(ChatColor.GREEN + args[1] + " server whitelist is disabled."));
                } else if (!whitelistEnabled && args[2].equalsIgnoreCase("true")) {
                    configuration.set("whitelist." + args[1] + ".enabled", true);
                    sender.sendMessage(new TextComponent(ChatColor.GREEN + args[1] + " server whitelist is enabled."));
                }
            } else {
                sender.sendMessage(new TextComponent(ChatColor.DARK_RED + "Server " + args[1] + " not exist."));
            }
        } else {
            sender.sendMessage(new TextComponent(ChatColor.DARK_RED + "The boolean argument can only be true or false."));
        }
    }

    @Override
    public synchronized Iterable<String> onTabComplete(CommandSender sender, String[] args) {
        // A HashSet collapses duplicates and leaves suggestion order unspecified.
        Set<String> matches = new HashSet<>();
        if (args.length == 1) {
            // Prefix match on the lowercased input; an empty argument matches all five
            // subcommands.
            String search = args[0].toLowerCase();
            if ("add".startsWith(search)) matches.add("add");
            if ("remove".startsWith(search)) matches.add("remove");
            if ("enabled".startsWith(search)) matches.add("enabled");
            if ("help".startsWith(search)) matches.add("help");
            if ("list".startsWith(search)) matches.add("list");
            return matches;
        } else if (args.length == 2) {
            String search = args[1].toLowerCase();
            for (ServerInfo server : plugin.getProxy().getServers().values()) {
                // Server names are matched case-insensitively but returned in their own case, so a
                // picked suggestion passes the case-sensitive isServerName check.
                if (server.getName().toLowerCase().startsWith(search)) {
                    matches.add(server.getName());
                }
            }
            if ("global".startsWith(search)) matches.add("global");
            return matches;
        } else if (args.length == 3) {
            // Reloads from disk so suggestions reflect the current file; nothing is saved here,
            // and a read failure just yields no suggestions.
            File file = BungeeWhitelist.getInstance().getConfigFile();
            try {
                configuration = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
            } catch (IOException e) {
                e.printStackTrace();
                return matches;
            }
            String search = args[2].toLowerCase();
            if (isServerName(args[1]) || args[1].equals("global")) {
                // Suggests online players whose names start with the typed prefix and who are not
                // already on that whitelist, using the same exact comparison as add.
                if (args[0].equalsIgnoreCase("add")) {
                    List<String> whitelist = configuration.getStringList("whitelist." + args[1] + ".whitelisted");
                    for (ProxiedPlayer player : plugin.getProxy().getPlayers()) {
                        if (player.getName().toLowerCase().startsWith(search)) {
                            boolean playerIsInWhitelist = false;
                            for (String playerInWhitelist : whitelist) {
                                if (playerInWhitelist.equals(player.getName())) {
                                    playerIsInWhitelist = true;
                                }
                            }
                            if (!playerIsInWhitelist) {
                                matches.add(player.getName());
                            }
                        }
                    }
                    return matches;
                } else if (args[0].equalsIgnoreCase("remove")) {
                    List<String> whitelist = configuration.getStringList("whitelist." + args[1] + ".whitelisted");
                    for (String playerInWhitelist : whitelist) {
                        // Offers only names currently on the list, so suggestions are always valid
                        // targets for remove.
                        if (playerInWhitelist.toLowerCase().startsWith(search)) {
                            matches.add(playerInWhitelist);
                        }
                    }
                    return matches;
                } else if (args[0].equalsIgnoreCase("enabled")) {
                    boolean serverUseWhitelist = configuration.getBoolean("whitelist." + args[1] + ".enabled");
                    // Suggests only the value that would change the state: false for an enabled
                    // whitelist and true for a disabled one.
                    if (serverUseWhitelist) {
                        if ("false".startsWith(search)) {
                            matches.add("false");
                        }
                    } else {
                        if ("true".startsWith(search)) {
                            matches.add("true");
                        }
                    }
                    return matches;
                }
            }
        }
        // Reached with no arguments, more than three, an unknown target, or an unrecognised
        // subcommand in a three-argument call; the set is then empty.
        return matches;
    }
}
