/*
 * Starts a mocked Bukkit server and loads the built plug-in jar from a temporary folder through a
 * real SimplePluginManager and JavaPluginLoader. The tests then dispatch commands and fire chat
 * events, and check the messages and sounds that reach the mocked players and the console. The
 * server, command map, plug-in and both player mocks are static and never reset, so Mockito call
 * counts build up across tests. Every test assumes the plug-in was enabled in @BeforeAll.
 */
package ru.lorlafen.SiHelper.global;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;

import java.nio.file.*;
import java.util.*;
import java.util.logging.Logger;
import org.bukkit.*;
import org.bukkit.command.*;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/** Loads target/SiHelper.jar through Bukkit's own plug-in manager, as the server does. */
class mainCoreTest {
    /** Spigot's Server holds two getOnlinePlayers(); this keeps the Collection one mockable. */
    static abstract class TestServer implements Server {
        public abstract Collection<? extends Player> getOnlinePlayers();
    }

    @TempDir static Path dir;
    /**
     * RETURNS_MOCKS gives every unstubbed Server call a mock or an empty value instead of null.
     */
    static Server server = mock(TestServer.class, RETURNS_MOCKS);
    static ConsoleCommandSender console = mock(ConsoleCommandSender.class);
    static SimpleCommandMap commands;
    static SimplePluginManager plugins;
    static Plugin plugin;
    /**
     * hasPermission is stubbed for any string, so op passes every permission check and guest fails
     * every one.
     */
    static Player op = player(true), guest = player(false);

    static Player player(boolean perms) {
        Player p = mock(Player.class);
        when(p.getName()).thenReturn(perms ? "Op" : "Guest");
        when(p.hasPermission(anyString())).thenReturn(perms);
        return p;
    }

    @BeforeAll static void enable() throws Exception {
        // Stubbed first so that anything logging through the server during setup gets a real
        // Logger, not a mock.
        when(server.getLogger()).thenReturn(Logger.getLogger("test"));
        Bukkit.setServer(server);
        commands = new SimpleCommandMap(server);
        plugins = new SimplePluginManager(server, commands);
        when(server.getPluginManager()).thenReturn(plugins);
        when(server.getConsoleSender()).thenReturn(console);
        // doReturn is needed because the wildcard return type Collection<? extends Player> does
        // not accept a List<Player> through when(...).thenReturn.
        doReturn(Arrays.asList(op, guest)).when(server).getOnlinePlayers();
        // Without a registered loader, loadPlugin has nothing that handles .jar files.
        plugins.registerInterface(JavaPluginLoader.class);
        // Copying the jar makes the plug-in's data folder, and so config.yml, land under the
        // temporary directory, where the tests read it.
        plugin = plugins.loadPlugin(Files.copy(Paths.get("target/SiHelper.jar"), dir.resolve("SiHelper.jar")).toFile());
        plugins.enablePlugin(plugin);
    }

    @Test void enableWritesDefaultsAndDisableSaysSo() {
        verify(console).sendMessage(contains("Enabled SiHelper"));
        YamlConfiguration c = YamlConfiguration.loadConfiguration(dir.resolve("SiHelper/config.yml").toFile());
        // The file keeps & colour codes; the chat test expects § codes, so they are translated
        // only when a message is sent.
        assertEquals("&8[&eSiHelper&8] &8[&2%player%&8] &e»&b", c.getString("Settings.Chat.Message"));
        assertEquals("$", c.getString("Settings.Chat.Symbol"));
        assertTrue(c.getBoolean("Settings.Chat.SoundEnabled"));
        assertEquals("FIREWORK_BLAST2", c.getString("Settings.Chat.Sound"));
        plugins.disablePlugin(plugin);
        verify(console).sendMessage(contains("Disabled SiHelper"));
        // Re-enabling leaves the shared plug-in in the state the other tests expect.
        plugins.enablePlugin(plugin);
    }

    @Test void helpUnderBothNames() {
        commands.dispatch(op, "sihelper");
        commands.dispatch(op, "si");
        verify(op, times(2)).sendMessage(contains("/si reload §b» Use for config reloading."));
    }

    @Test void reloadRereadsConfig() throws Exception {
        // The appended key is not among the defaults, so reading 7 back shows that reload reads
        // the file on disk.
        Files.write(dir.resolve("SiHelper/config.yml"), "Reloaded: 7\n".getBytes(), StandardOpenOption.APPEND);
        commands.dispatch(op, "si reload");
        verify(op).sendMessage("§2§lYeah! §7Configuration reload success!!!");
        verify(op).playSound(any(), eq(Sound.FIREWORK_TWINKLE2), eq(0.7F), eq(1F));
        assertEquals(7, plugin.getConfig().getInt("Reloaded"));
        // An unstubbed mock returns false, so the console needs this to pass the permission check.
        when(console.hasPermission(anyString())).thenReturn(true);
        commands.dispatch(console, "si reload");
        verify(console).sendMessage("§2§lYeah! §7Configuration reload success!!!");
    }

    @Test void commandsWithoutPermission() {
        commands.dispatch(guest, "sihelper");
        commands.dispatch(guest, "si reload");
        verify(guest, times(2)).sendMessage("§4§lOuch! §7You don't have permissions for this!");
        verify(guest, times(2)).playSound(any(), eq(Sound.NOTE_BASS_DRUM), eq(0.6F), eq(0.6F));
        verify(guest, never()).sendMessage(contains("success"));
    }

    static AsyncPlayerChatEvent chat(String message) {
        // The first argument marks the event as asynchronous, and both players are recipients.
        AsyncPlayerChatEvent e = new AsyncPlayerChatEvent(true, guest, message, new HashSet<Player>(Arrays.asList(op, guest)));
        plugins.callEvent(e);
        return e;
    }

    @Test void helperChat() {
        assertTrue(chat("$need help").isCancelled());
        // Worked example: %player% becomes Guest, & becomes §, and the text after the "$" symbol
        // is appended after a space.
        verify(op).sendMessage("§8[§eSiHelper§8] §8[§2Guest§8] §e»§b need help");
        verify(op).playSound(any(), eq(Sound.FIREWORK_BLAST2), eq(0.3F), eq(0.3F));
        verify(guest, never()).sendMessage(contains("need help"));
        assertTrue(chat("$a$b").isCancelled());
        // A bare symbol, or the symbol with only a space, passes through uncancelled and
        // unchanged.
        for (String s : new String[] {"hello", "$", "$ "}) {
            AsyncPlayerChatEvent e = chat(s);
            assertFalse(e.isCancelled());
            assertEquals(s, e.getMessage());
        }
        // The flag is changed only in memory, with no save or reload, so the listener reads it on
        // each event.
        plugin.getConfig().set("Settings.Chat.SoundEnabled", false);
        chat("$quiet");
        plugin.getConfig().set("Settings.Chat.SoundEnabled", true);
        verify(op, times(2)).sendMessage(startsWith("§8[§eSiHelper"));
        // Only one blast sound in total is expected, so "$quiet", sent with sound off, must play
        // none.
        verify(op).playSound(any(), eq(Sound.FIREWORK_BLAST2), anyFloat(), anyFloat());
    }
}
