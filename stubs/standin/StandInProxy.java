/*
 * Stand-in for the BungeeCord proxy, which no registry serves. It does the proxy's part for this
 * plug-in and no more: its servers are the names given to it, it loads the jars in a plugins
 * folder through the API's own PluginManager, and it reads standard input line by line:
 *   <command line>                     a console command, e.g. "bw add lobby Steve"
 *   join <player> [permission...]      brings a player online with those permissions
 *   as <player> <command line>         runs a command as that player
 *   connect <player> <server>          fires a ServerConnectEvent and prints its outcome
 *   tab <command line>                 prints the console's completions
 * Text sent to a sender, and a disconnect reason, is printed as plain text after its name.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class StandInProxy extends ProxyServer {
    private final File pluginsFolder;
    private final PrintStream out;
    private final Logger logger = Logger.getLogger("StandInProxy");
    private final Map<String, ServerInfo> servers = new LinkedHashMap<>();
    private final Map<String, ProxiedPlayer> players = new LinkedHashMap<>();
    private final CommandSender console = make(CommandSender.class, "CONSOLE", null);
    private final ProxyConfig config = make(ProxyConfig.class, "config", null);
    private final PluginManager pluginManager;

    public StandInProxy(File pluginsFolder, PrintStream out, String... serverNames) {
        this.pluginsFolder = pluginsFolder;
        this.out = out;
        for (String name : serverNames) {
            servers.put(name, make(ServerInfo.class, name, null));
        }
        // The API takes one instance per JVM; tests start several stand-ins in one.
        if (ProxyServer.getInstance() == null) {
            ProxyServer.setInstance(this);
        }
        pluginManager = new PluginManager(this);
        pluginManager.detectPlugins(pluginsFolder);
        pluginManager.loadPlugins();
        pluginManager.enablePlugins();
    }

    /** Arguments: the plugins folder, then the server names. */
    public static void main(String[] args) throws Exception {
        StandInProxy proxy = new StandInProxy(new File(args[0]), System.out, Arrays.copyOfRange(args, 1, args.length));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            proxy.handle(line);
        }
    }

    public void handle(String line) {
        String[] words = line.trim().split(" +");
        switch (words[0]) {
            case "join":
                players.put(words[1], make(ProxiedPlayer.class, words[1], Set.of(Arrays.copyOfRange(words, 2, words.length))));
                break;
            case "as":
                pluginManager.dispatchCommand(getPlayer(words[1]), line.trim().split(" +", 3)[2]);
                break;
            case "connect":
                // Only fires the event and prints its outcome, where BungeeCord would go on to
                // connect the player unless the event is cancelled.
                ServerConnectEvent event = pluginManager.callEvent(new ServerConnectEvent(getPlayer(words[1]), getServerInfo(words[2]), ServerConnectEvent.Reason.COMMAND));
                out.println(words[1] + " -> " + event.getTarget().getName() + ": " + (event.isCancelled() ? "cancelled" : "connected"));
                break;
            case "tab":
                List<String> completions = new ArrayList<>();
                pluginManager.dispatchCommand(console, line.substring(line.indexOf("tab ") + 4), completions);
                Collections.sort(completions);
                out.println(completions);
                break;
            default:
                if (!line.isBlank() && !pluginManager.dispatchCommand(console, line.trim())) {
                    out.println("Unknown command: " + line.trim());
                }
        }
    }

    /** A sender, player, server or config answering only what the proxy and the plug-in call; null permissions hold all. */
    private <T> T make(Class<T> type, String name, Set<String> permissions) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (self, method, args) -> {
            switch (method.getName()) {
                case "getName":
                case "toString":
                    return name;
                case "hasPermission":
                    return permissions == null || permissions.contains(args[0]);
                case "equals":
                    return self == args[0];
                case "hashCode":
                    return System.identityHashCode(self);
                case "isLogCommands":
                    return false;
                case "sendMessage":
                case "disconnect":
                    Object message = args[0];
                    String text = message instanceof BaseComponent[] ? BaseComponent.toPlainText((BaseComponent[]) message)
                            : message instanceof BaseComponent ? ((BaseComponent) message).toPlainText() : String.valueOf(message);
                    out.println("[" + name + "] " + (method.getName().equals("disconnect") ? "disconnected: " : "") + ChatColor.stripColor(text));
                    return null;
                default:
                    // Any other method, such as a player's getUniqueId or a server's getAddress,
                    // throws here, where the real objects answer.
                    throw new UnsupportedOperationException(method.getName());
            }
        }));
    }

    @Override
    public String getName() {
        return "StandInProxy";
    }

    @Override
    public String getTranslation(String name, Object... args) {
        // Gives the key followed by the arguments as a list, where BungeeCord looks the key up in
        // its message bundle and formats the arguments into it.
        return name + " " + Arrays.toString(args);
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Collection<ProxiedPlayer> getPlayers() {
        return players.values();
    }

    @Override
    public ProxiedPlayer getPlayer(String name) {
        return players.get(name);
    }

    @Override
    public Map<String, ServerInfo> getServers() {
        return servers;
    }

    @Override
    public ServerInfo getServerInfo(String name) {
        return servers.get(name);
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public CommandSender getConsole() {
        return console;
    }

    @Override
    public File getPluginsFolder() {
        return pluginsFolder;
    }

    @Override
    public Collection<String> getDisabledCommands() {
        // No command is ever disabled here, whereas BungeeCord takes the disabled commands from
        // its configuration.
        return Collections.emptyList();
    }

    @Override
    public ProxyConfig getConfig() {
        return config;
    }

    // Nothing calls the members below.

    @Override
    public String getVersion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ProxiedPlayer getPlayer(UUID uuid) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ConfigurationAdapter getConfigurationAdapter() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setConfigurationAdapter(ConfigurationAdapter adapter) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ReconnectHandler getReconnectHandler() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setReconnectHandler(ReconnectHandler handler) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void stop() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void stop(String reason) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void registerChannel(String channel) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void unregisterChannel(String channel) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<String> getChannels() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getGameVersion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getProtocolVersion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) {
        throw new UnsupportedOperationException();
    }

    @Override
    public TaskScheduler getScheduler() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getOnlineCount() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(String message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(BaseComponent... message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(BaseComponent message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<ProxiedPlayer> matchPlayer(String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Title createTitle() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Unsafe unsafe() {
        throw new UnsupportedOperationException();
    }
}
