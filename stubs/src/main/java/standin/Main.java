// Stand-in for the Paper server's main program: loads the plug-in jar named on the command line,
// runs the tick loop at 20 ticks a second and the console's commands on the tick thread.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public final class Main {

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%n");
        Server server = new Server();
        Bukkit.setServer(server);
        JavaPlugin plugin = server.loadPlugin(new File(args[0]), new File("."));

        Queue<String> lines = new ConcurrentLinkedQueue<>();
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(System.in)).lines().forEach(lines::add));
        reader.setDaemon(true);
        reader.start();
        CommandSender console = new CommandSender() {
            @Override
            public boolean hasPermission(String name) {
                return true;
            }

            @Override
            public void sendMessage(String message) {
                System.out.println(message);
            }
        };

        long nextTick = System.nanoTime();
        while (true) {
            for (String line = lines.poll(); line != null; line = lines.poll()) {
                if (line.isBlank()) {
                    continue;
                }
                // Only an exact stop line ends the run, calling onDisable and exiting; unlike
                // Paper, no worlds or other plug-ins are saved or shut down.
                if (line.trim().equals("stop")) {
                    plugin.onDisable();
                    System.exit(0);
                }
                server.dispatchCommand(console, line);
            }
            server.tick();
            nextTick += 50_000_000L;
            Thread.sleep(Math.max(0, (nextTick - System.nanoTime()) / 1_000_000));
        }
    }
}
