package re.yunikon.bungeewhitelist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInProxy;

/**
 * Runs the built plug-in jar in the stand-in proxy, as a proxy would load it from its plugins
 * folder, and drives it with the stand-in's input lines.
 */
class BungeeWhitelistIT {
    /**
     * JUnit gives each test method its own empty folder, so whitelists and configs never carry
     * over between tests.
     */
    @TempDir
    Path plugins;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    private StandInProxy start(String... servers) throws IOException {
        // REPLACE_EXISTING lets start run twice on one folder, as the first test does to simulate
        // a restart with more servers; without it Files.copy would throw because the jar is
        // already there.
        Files.copy(Path.of(System.getProperty("plugin.jar")), plugins.resolve("BungeeWhitelist.jar"), StandardCopyOption.REPLACE_EXISTING);
        // Autoflush makes each println land in the buffer at once. The constructor detects, loads
        // and enables the plug-in, and tests read config.yml right after start returns.
        return new StandInProxy(plugins.toFile(), new PrintStream(out, true), servers);
    }

    /** Feeds the lines to the proxy and returns what they printed. */
    private String run(StandInProxy proxy, String... lines) {
        // Clearing first makes the result hold only this batch's output, not the setup lines run
        // earlier.
        out.reset();
        for (String line : lines) {
            proxy.handle(line);
        }
        return out.toString();
    }

    private Configuration config() throws IOException {
        // Loads the file again on every call, so each assertion sees what the plug-in last saved.
        return ConfigurationProvider.getProvider(YamlConfiguration.class).load(plugins.resolve("BungeeWhitelist/config.yml").toFile());
    }

    @Test
    void enableWritesDefaultsAndFillsInNewServers() throws IOException {
        StandInProxy proxy = start("lobby", "survival");
        Configuration config = config();
        // The placeholders are stored unfilled; the connecting test sees them replaced by the
        // player and server names.
        assertEquals("&4%player% you are not whitelisted on %serverName% server!", config.getString("config.kick-message"));
        for (String list : new String[]{"global", "lobby", "survival"}) {
            // With a default of true, a missing key would fail this check, so it proves false was
            // actually written.
            assertFalse(config.getBoolean("whitelist." + list + ".enabled", true), list);
            // get is used rather than getStringList, which would also give an empty list for a
            // missing key; this proves an empty list was stored.
            assertEquals(List.of(), config.get("whitelist." + list + ".whitelisted"), list);
        }

        // Switching lobby on before the restart lets the restart be checked to keep existing
        // values.
        run(proxy, "bw enabled lobby true");
        // A second proxy over the same folder finds the existing config.yml, and only the new
        // creative server should gain entries.
        start("lobby", "survival", "creative");
        config = config();
        assertTrue(config.getBoolean("whitelist.lobby.enabled"));
        assertFalse(config.getBoolean("whitelist.creative.enabled", true));
        assertEquals(List.of(), config.get("whitelist.creative.whitelisted"));
    }

    @Test
    void helpNeedsPermissionAndWrongArgumentsGetUsage() throws IOException {
        StandInProxy proxy = start("lobby");
        assertTrue(run(proxy, "bw help").contains("/bw add serverName playerName"));
        // A player joined with no permissions is refused, and the refusal is printed under the
        // player's name.
        assertEquals("[Alex] You do not have access to this command.\n", run(proxy, "join Alex", "as Alex bw help"));
        assertTrue(run(proxy, "join Mod bungee.whitelist.utils", "as Mod bw help").startsWith("[Mod] /////BungeeWhitelist/////"));
        // Too few arguments for add gives the usage line.
        assertEquals("[CONSOLE] bw argument is /bw [add, remove, enabled, list, help]\n", run(proxy, "bw add lobby"));
    }

    @Test
    void addPutsPlayerOnServerAndGlobalLists() throws IOException {
        StandInProxy proxy = start("lobby");
        // global is accepted as a list name even though no server is called that.
        assertEquals("[CONSOLE] Player Steve is added to the lobby server whitelist.\n"
                + "[CONSOLE] Player Steve is added to the global server whitelist.\n", run(proxy, "bw add lobby Steve", "bw add global Steve"));
        // A repeated add and an unknown server are both refused; the file checks below show Steve
        // stored once per list.
        assertEquals("[CONSOLE] Player Steve already whitelisted in this server.\n"
                + "[CONSOLE] Server nether not exist.\n", run(proxy, "bw add lobby Steve", "bw add nether Steve"));
        assertEquals(List.of("Steve"), config().getStringList("whitelist.lobby.whitelisted"));
        assertEquals(List.of("Steve"), config().getStringList("whitelist.global.whitelisted"));
    }

    @Test
    void removeTakesPlayerOff() throws IOException {
        StandInProxy proxy = start("lobby");
        run(proxy, "bw add lobby Steve", "bw add lobby Alex");
        // The first remove takes Steve off, the second reports him absent, and Alex is untouched.
        assertEquals("[CONSOLE] Player Steve is removed to the lobby server whitelist.\n"
                + "[CONSOLE] Player Steve are not whitelisted in this server\n", run(proxy, "bw remove lobby Steve", "bw remove lobby Steve"));
        assertEquals(List.of("Alex"), config().getStringList("whitelist.lobby.whitelisted"));
    }

    @Test
    void enabledSwitchesListOnAndOff() throws IOException {
        StandInProxy proxy = start("lobby");
        // TRUE counts as true, since the second line reports the list as already enabled; "yes"
        // below is rejected.
        assertEquals("[CONSOLE] lobby server whitelist is enabled.\n"
                + "[CONSOLE] lobby server whitelist is already enabled.\n", run(proxy, "bw enabled lobby true", "bw enabled lobby TRUE"));
        assertTrue(config().getBoolean("whitelist.lobby.enabled"));
        assertEquals("[CONSOLE] lobby server whitelist is disabled.\n"
                + "[CONSOLE] lobby server whitelist is already disabled.\n"
                + "[CONSOLE] The boolean argument can only be true or false.\n", run(proxy, "bw enabled lobby false", "bw enabled lobby false", "bw enabled lobby yes"));
        assertFalse(config().getBoolean("whitelist.lobby.enabled", true));
    }

    @Test
    void listShowsServerAndGlobalLists() throws IOException {
        StandInProxy proxy = start("lobby");
        run(proxy, "bw add lobby Steve", "bw add global Alex");
        // Each list comes as one message holding the header, a newline, and the names in List
        // form, which is why the second line has no sender prefix.
        assertEquals("[CONSOLE] -----lobby-----\n[Steve]\n"
                + "[CONSOLE] -----global-----\n[Alex]\n"
                + "[CONSOLE] Server nether not exist.\n", run(proxy, "bw list lobby", "bw list global", "bw list nether"));
    }

    @Test
    void tabCompletesSubcommandsServersPlayersAndValues() throws IOException {
        StandInProxy proxy = start("lobby", "survival");
        assertEquals("[add, enabled, help, list, remove]\n[enabled]\n", run(proxy, "tab bw ", "tab bw E"));
        assertEquals("[global, lobby, survival]\n[lobby]\n", run(proxy, "tab bw add ", "tab bw list l"));
        run(proxy, "join Steve", "join Alex", "bw add lobby Steve");
        // For add, online players not yet on the list are offered; for remove, those on it; an
        // unknown server gives none.
        assertEquals("[Alex]\n[Steve]\n[]\n", run(proxy, "tab bw add lobby ", "tab bw remove lobby ", "tab bw remove nether "));
        // The value offered is the opposite of the list's current setting.
        assertEquals("[true]\n", run(proxy, "tab bw enabled lobby "));
        run(proxy, "bw enabled lobby true");
        assertEquals("[false]\n", run(proxy, "tab bw enabled lobby "));
    }

    @Test
    void connectingFollowsServerAndGlobalLists() throws IOException {
        StandInProxy proxy = start("lobby", "survival");
        // Admin holds bungee.whitelist.admin and passes the enabled lobby list without being on
        // it, as the next assertion shows.
        run(proxy, "join Steve", "join Alex", "join Admin bungee.whitelist.admin", "bw add lobby Steve", "bw enabled lobby true");
        assertEquals("Steve -> lobby: connected\n"
                + "[Alex] disconnected: Alex you are not whitelisted on lobby server!\n"
                + "Alex -> lobby: cancelled\n"
                + "Admin -> lobby: connected\n"
                + "Alex -> survival: connected\n", run(proxy, "connect Steve lobby", "connect Alex lobby", "connect Admin lobby", "connect Alex survival"));

        // With global enabled, Alex passes lobby through the global list alone. Steve, on lobby's
        // list only, is refused on survival, whose own list is off.
        run(proxy, "bw add global Alex", "bw enabled global true");
        assertEquals("Alex -> lobby: connected\n"
                + "[Steve] disconnected: Steve you are not whitelisted on survival server!\n"
                + "Steve -> survival: cancelled\n", run(proxy, "connect Alex lobby", "connect Steve survival"));

        run(proxy, "bw enabled global false", "bw enabled lobby false");
        assertEquals("Alex -> lobby: connected\n", run(proxy, "connect Alex lobby"));

        // Unterminated YAML while both lists are disabled shows the file is read again at
        // connection time; a parse failure refuses the player.
        Files.writeString(plugins.resolve("BungeeWhitelist/config.yml"), "whitelist: [\n");
        assertEquals("[Alex] disconnected: The whitelist could not be read.\n"
                + "Alex -> lobby: cancelled\n", run(proxy, "connect Alex lobby"));
    }
}
