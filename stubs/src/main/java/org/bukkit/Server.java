// Stand-in for the Paper server: one world, the online players, the tick loop's scheduled tasks and
// its measured tick rate, and the loading of one plug-in with the commands its plugin.yml names.
package org.bukkit;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {

    private final List<World> worlds = List.of(new World());
    private final List<Player> players = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private final Deque<Long> tickTimes = new ArrayDeque<>();
    /** Each label typed (command name or alias) to the command's plugin.yml name. */
    private final Map<String, String> commands = new HashMap<>();
    private JavaPlugin plugin;
    private long currentTick;

    private static final class Task {
        final Runnable runnable;
        final long period;
        long nextTick;

        Task(Runnable runnable, long nextTick, long period) {
            this.runnable = runnable;
            this.nextTick = nextTick;
            this.period = period;
        }
    }

    /** Loads the plug-in jar (or classes folder) by plugin.yml's main, gives it plugins/name/ and enables it. */
    @SuppressWarnings("unchecked")
    public JavaPlugin loadPlugin(File jar, File workDir) throws Exception {
        ClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(new File(workDir, "plugins/" + name), name);
        ((Map<String, Map<String, Object>>) description.get("commands")).forEach((command, properties) -> {
            commands.put(command.toLowerCase(), command);
            for (Object alias : (List<Object>) properties.getOrDefault("aliases", List.of())) {
                commands.put(alias.toString().toLowerCase(), command);
            }
        });
        plugin.onEnable();
        return plugin;
    }

    /** Runs a typed command line, a leading / allowed, as the plug-in's command or answers "Unknown command". */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().replaceFirst("^/", "").split("\\s+");
        String command = commands.get(words[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command");
            return false;
        }
        return plugin.onCommand(sender, new Command(command), words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public void schedule(Runnable runnable, long delay, long period) {
        tasks.add(new Task(runnable, currentTick + Math.max(1, delay), period));
    }

    /** One tick: runs every task that is due, then notes the time the tick ended. */
    public void tick() {
        currentTick++;
        for (Task task : new ArrayList<>(tasks)) {
            if (task.nextTick <= currentTick) {
                task.nextTick = currentTick + Math.max(1, task.period);
                task.runnable.run();
            }
        }
        tickTimes.addLast(System.nanoTime());
        if (tickTimes.size() > 21) {
            tickTimes.removeFirst();
        }
    }

    /** Index 0 is the rate the last 20 ticks really reached, at most 20.0. */
    public double[] getTPS() {
        double tps = 20.0;
        if (tickTimes.size() > 1) {
            double seconds = (tickTimes.getLast() - tickTimes.getFirst()) / 1e9;
            tps = Math.min(20.0, (tickTimes.size() - 1) / seconds);
        }
        return new double[] {tps};
    }

    public List<Player> getOnlinePlayers() {
        return players;
    }

    public List<World> getWorlds() {
        return worlds;
    }

    /** Prints the message on the console and sends it to every online player. */
    public int broadcastMessage(String message) {
        System.out.println(message);
        players.forEach(player -> player.sendMessage(message));
        return players.size();
    }
}
