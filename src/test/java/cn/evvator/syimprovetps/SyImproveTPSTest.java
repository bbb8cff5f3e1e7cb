/*
 * Runs the compiled plug-in from target/classes on the Server from the stubs folder, inside a
 * temporary folder, and checks its jobs end to end: sampling and warnings, load shedding, daily
 * reports, cleanup, memory checks, commands and the CSV store. Each test first seeds config.yml or
 * today's CSV, then calls start, then advances the server with ticks, whose per-tick sleep sets
 * the measured TPS. Results are read from player messages, the captured log or files under the
 * plug-in folder. ticks, type and received use the server and player that start makes, so start
 * must come first.
 */
package cn.evvator.syimprovetps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts the plug-in through the stand-in server's loader and drives it tick by tick. */
class SyImproveTPSTest {

    /**
     * Written as report-template.html so that a generated report holds only these figures,
     * separated by spaces, and can be compared whole.
     */
    private static final String FIGURES = "{{AVG_TPS}} {{MIN_TPS}} {{MIN_TPS_TIME}} {{LOW_TPS_COUNT}} {{PEAK_PLAYERS}} "
            + "{{PEAK_PLAYERS_TIME}} {{TPS_CHANGE}} {{TPS_CHANGE_CLASS}} {{LOW_TPS_CHANGE}} {{LOW_TPS_CHANGE_CLASS}}";
    /**
     * Local midnight at the start of today; rows are placed relative to it so they fall just
     * inside or just outside a day.
     */
    private static final LocalDateTime TODAY = LocalDate.now().atStartOfDay();

    @TempDir
    File dir;
    /**
     * This is the logger name the loader gives the plug-in, so the handler below sees the
     * plug-in's log messages.
     */
    private final Logger logger = Logger.getLogger("SyImproveTPS");
    private final Locale locale = Locale.getDefault();
    private final List<String> log = new ArrayList<>();
    private final Handler handler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            log.add(record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };
    private Server server;
    private JavaPlugin plugin;
    private Player player;
    /**
     * The task from start reads this on every tick, so changing it between ticks changes the
     * measured TPS.
     */
    private long slowMillis;

    @BeforeEach
    void captureLog() {
        logger.addHandler(handler);
    }

    @AfterEach
    void releaseLog() {
        logger.removeHandler(handler);
        Locale.setDefault(locale);
    }

    private File folder(String path) {
        return new File(dir, "plugins/SyImproveTPS/" + path);
    }

    private void write(String path, String text) throws IOException {
        folder(path).getParentFile().mkdirs();
        Files.writeString(folder(path).toPath(), text);
    }

    /** Enables the plug-in with the given config.yml (null: the bundled one) and a task that can slow the ticks. */
    private World start(String config) throws Exception {
        // Written before loading so that the plug-in reads it on enable instead of the bundled
        // file.
        if (config != null) {
            write("config.yml", config);
        }
        server = new Server();
        // This must come before new Player, which adds itself to the current server's online
        // players.
        Bukkit.setServer(server);
        // It holds both the use and the admin permission, and as the only online player it
        // receives every broadcast.
        player = new Player("syimprovetps.use", "syimprovetps.admin");
        plugin = server.loadPlugin(new File("target/classes"), dir);
        // This task is added after onEnable, so each tick runs it after the plug-in's own tasks.
        // At 57 ms per tick, 20 intervals give about 20 / 1.14 s = 17.5 TPS; at 80 ms they give
        // about 12.5 TPS.
        server.schedule(() -> {
            try {
                Thread.sleep(slowMillis);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }, 1, 1);
        return server.getWorlds().get(0);
    }

    private void ticks(int count, long millisEach) {
        slowMillis = millisEach;
        // Twenty ticks refill the 21-entry tick-time window, so after them the TPS reflects only
        // the new speed.
        for (int i = 0; i < count; i++) {
            server.tick();
        }
    }

    private List<String> type(String line) {
        // The list is cleared first so that the result holds only the replies to this line.
        player.getMessages().clear();
        server.dispatchCommand(player, line);
        return new ArrayList<>(player.getMessages());
    }

    private long received(String text) {
        return player.getMessages().stream().filter(message -> message.contains(text)).count();
    }

    private static String row(LocalDateTime at, String tps, int players) {
        // Each row holds the epoch millis of a local time, a dash in the time column, the TPS text
        // and the player count.
        return at.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() + ",-," + tps + "," + players + "\n";
    }

    private void writeTodayData(String... rows) throws IOException {
        // Every row goes into today's file, including rows dated yesterday; the plug-in sorts them
        // by timestamp.
        write("data/" + LocalDate.now() + ".csv", "timestamp,time,tps,onlinePlayers\n" + String.join("", rows));
    }

    private String todayReport() throws IOException {
        return Files.readString(folder("reports/tps-report-" + LocalDate.now() + ".html").toPath());
    }

    // The jobs

    @Test
    void enableSavesConfigMakesFoldersAndSetsDistances() throws Exception {
        World world = start(null);
        assertTrue(folder("config.yml").isFile());
        assertTrue(folder("data").isDirectory());
        assertTrue(folder("reports").isDirectory());
        // The world starts at 10 and 10, so enable set these to 8 and 6.
        assertEquals(8, world.getViewDistance());
        assertEquals(6, world.getSimulationDistance());
        assertTrue(log.contains("SyImproveTPS v2.0.1 已启用！"));
    }

    @Test
    void monitorWarnsShedsLoadAndAnnouncesRecovery() throws Exception {
        World world = start("tps-monitor:\n  interval: 1\n");
        for (int i = 0; i < 60; i++) {
            new Item(world);
        }
        new Arrow(world);

        // About 17.5 TPS brings one yellow warning and cuts the 61 entities to 11. The same speed
        // again sends no second warning.
        ticks(20, 57);
        assertEquals(1, received(ChatColor.YELLOW + "[SyImproveTPS] "));
        assertEquals(11, world.getEntities().size());
        ticks(20, 57);
        assertEquals(1, received(ChatColor.YELLOW + "[SyImproveTPS] "));

        // About 12.5 TPS brings one red alert, removes every entity including the arrow, and
        // lowers both distances by 2.
        ticks(20, 80);
        assertEquals(1, received(ChatColor.RED + "[SyImproveTPS] "));
        assertTrue(world.getEntities().isEmpty());
        assertEquals(6, world.getViewDistance());
        assertEquals(4, world.getSimulationDistance());

        ticks(20, 0);
        assertEquals(1, received("服务器 TPS 已恢复正常"));
    }

    @Test
    void dailyReportIsWrittenAtGenerateTime() throws Exception {
        String at = LocalTime.now().plusMinutes(1).format(DateTimeFormatter.ofPattern("HH:mm"));
        writeTodayData(row(TODAY.plusHours(1), "16.00", 3));
        start("daily-report:\n  generate-time: \"" + at + "\"\n");
        ticks(1201, 0);
        String html = todayReport();
        // Every placeholder must be filled. The single 16.00 row at 01:00 is both the minimum with
        // its time and the whole sample list.
        assertFalse(html.contains("{{"));
        assertTrue(html.contains("16.00 (01:00:00)") && html.contains("[16.00]"));
    }

    @Test
    void unknownOrMissingSubCommandShowsHelp() throws Exception {
        start(null);
        // sit is an alias from plugin.yml. With no sub-command it gives the 5-line help, the same
        // as an unknown sub-command does.
        assertEquals(5, type("sit").size());
        assertEquals(type("sit"), type("syimprovetps nosuch"));
        assertTrue(type("sit").get(0).contains("SyImproveTPS v2.0"));
    }

    @Test
    void reloadNeedsAdminAndTakesTheNewConfig() throws Exception {
        writeTodayData(row(TODAY.plusHours(1), "15.00", 1));
        start(null);
        // This is written after enable, so it takes effect only through sit reload.
        write("config.yml", "tps-monitor:\n  low-threshold: 10\n");
        Player guest = new Player("syimprovetps.use");
        server.dispatchCommand(guest, "sit reload");
        assertEquals(List.of(ChatColor.RED + "你没有权限执行此命令！"), guest.getMessages());
        // The bundled threshold counts the 15.00 row as low. After reload the threshold is 10, so
        // the count is recomputed as 0.
        assertTrue(type("sit status").contains(ChatColor.YELLOW + "今日 TPS 过低次数: " + ChatColor.WHITE + "1"));

        assertEquals(List.of(ChatColor.GREEN + "[SyImproveTPS] 配置已重载！"), type("sit reload"));
        assertTrue(type("sit status").contains(ChatColor.YELLOW + "今日 TPS 过低次数: " + ChatColor.WHITE + "0"));
    }

    @Test
    void reportCommandWritesTheReportAtOnce() throws Exception {
        // Under German defaults decimals would print with a comma, so the dotted 16.50 and 17.25
        // show the report does not follow the default locale.
        Locale.setDefault(Locale.GERMANY);
        writeTodayData(row(TODAY.plusHours(1), "16.50", 3), row(TODAY.plusHours(2), "17.25", 3));
        start(null);
        assertEquals(List.of(ChatColor.GREEN + "[SyImproveTPS] 报告已生成！"), type("/sit report"));
        String html = todayReport();
        assertTrue(html.contains(LocalDate.now().toString()) && html.contains("[16.50, 17.25]"));
    }

    @Test
    void statusShowsTpsAndTodaysCounts() throws Exception {
        start("tps-monitor:\n  interval: 1\n");
        // With interval 1, a sample is taken every 20 ticks here, so 40 ticks give 2 samples. Full
        // speed reads 20.00 because getTPS caps at 20.
        ticks(40, 0);
        List<String> status = type("sit status");
        assertEquals(ChatColor.YELLOW + "当前 TPS: " + ChatColor.WHITE + "20.00", status.get(1));
        assertEquals(ChatColor.YELLOW + "今日记录数: " + ChatColor.WHITE + "2", status.get(2));
        assertEquals(ChatColor.YELLOW + "今日 TPS 过低次数: " + ChatColor.WHITE + "0", status.get(3));
    }

    @Test
    void scheduledCleanupRemovesDroppedItems() throws Exception {
        World world = start("tps-improvements:\n  scheduled-cleanup:\n    interval: 1\n");
        new Item(world);
        new Item(world);
        Arrow arrow = new Arrow(world);
        // Interval 1 means 1200 ticks here: all three entities remain after 1199 ticks, and on the
        // 1200th tick the items go while the arrow stays.
        ticks(1199, 0);
        assertEquals(3, world.getEntities().size());
        ticks(1, 0);
        assertEquals(List.of(arrow), world.getEntities());
        assertEquals(List.of("§a[SyImproveTPS] §f正在清理服务器垃圾以优化性能...", "§a[SyImproveTPS] §f清理完成！"),
                player.getMessages());
    }

    @Test
    void memoryCheckCollectsAtTheThreshold() throws Exception {
        // A threshold of 0 means any memory use reaches it.
        start("tps-improvements:\n  memory-optimization:\n    gc-threshold: 0\n");
        ticks(6000, 0);
        assertTrue(log.stream().anyMatch(line -> line.startsWith("内存使用率达到 ")));
    }

    @Test
    void disableSavesSamplesThatTheNextEnableReadsBack() throws Exception {
        Locale.setDefault(Locale.GERMANY);
        start("tps-monitor:\n  interval: 1\n");
        ticks(60, 0);
        plugin.onDisable();
        List<String> lines = Files.readAllLines(folder("data/" + LocalDate.now() + ".csv").toPath());
        // 60 ticks give 3 samples, and onDisable writes them after the header. Despite the German
        // locale the TPS prints with a dot, and the player count is 1.
        assertEquals(4, lines.size());
        assertTrue(lines.get(1).endsWith(",20.00,1"));

        // config.yml is already on disk, so start(null) keeps interval 1, and the new plug-in
        // reads the 3 saved samples back.
        start(null);
        assertTrue(type("sit status").contains(ChatColor.YELLOW + "今日记录数: " + ChatColor.WHITE + "3"));
    }

    // The rules the jobs rest on

    @Test
    void reportFiguresWindowsSignsAndClasses() throws Exception {
        write("report-template.html", FIGURES);
        // Today's window starts at midnight inclusive; yesterday's runs from yesterday's midnight
        // up to today's. The 1.00 row with 50 players falls in neither.
        writeTodayData(
                row(TODAY.minusDays(1).minusSeconds(1), "1.00", 50),
                row(TODAY.minusDays(1), "19.00", 1),
                row(TODAY.minusSeconds(1), "10.00", 1),
                row(TODAY, "18.00", 2),
                row(TODAY.plusHours(2), "17.99", 7),
                row(TODAY.plusHours(3), "12.50", 4),
                row(TODAY.plusHours(4), "20.00", 3));
        start(null);
        type("sit report");
        // Today: (18.00 + 17.99 + 12.50 + 20.00) / 4 = 17.12, with 17.99 and 12.50 low but not
        // 18.00, and a peak of 7 at 02:00. Yesterday: (19.00 + 10.00) / 2 = 14.50 with one low
        // row. So +2.62 is positive, while one more low row, +1, is negative.
        assertEquals("17.12 12.50 03:00:00 2 7 02:00:00 +2.62 positive +1 negative\n", todayReport());

        writeTodayData(
                row(TODAY.minusHours(12), "19.00", 1),
                row(TODAY.minusHours(6), "17.00", 1),
                row(TODAY.minusHours(3), "16.00", 1),
                row(TODAY.plusHours(1), "16.00", 1));
        start(null);
        type("sit report");
        // Yesterday averages (19 + 17 + 16) / 3 = 17.33 with two low rows, against today's single
        // low 16.00.
        assertEquals("16.00 16.00 01:00:00 1 1 01:00:00 -1.33 negative -1 positive\n", todayReport());
    }

    @Test
    void csvLoadSkipsShortLinesAndStopsAtABadNumber() throws Exception {
        writeTodayData(
                row(TODAY.plusHours(1), "15.00", 1),
                "1,2\n",
                row(TODAY.plusHours(2), "17.00", 1),
                "x,-,18.00,1\n",
                row(TODAY.plusHours(3), "19.00", 1));
        start(null);
        assertTrue(type("sit status").contains(ChatColor.YELLOW + "今日记录数: " + ChatColor.WHITE + "2"));
        assertTrue(log.stream().anyMatch(line -> line.startsWith("加载 TPS 数据失败")));
    }

    @Test
    void reportDeletesReportsOlderThanKeepDaysByModificationTime() throws Exception {
        long day = 24L * 60 * 60 * 1000;
        // Only names starting with tps-report- are aged, and by modification time: this file is
        // new on disk and stays, while the 8-day-old one goes. The 6-day-old one and the 8-day-old
        // other.html stay.
        write("reports/tps-report-2000-01-01.html", "");
        write("reports/tps-report-old.html", "");
        folder("reports/tps-report-old.html").setLastModified(System.currentTimeMillis() - 8 * day);
        write("reports/tps-report-recent.html", "");
        folder("reports/tps-report-recent.html").setLastModified(System.currentTimeMillis() - 6 * day);
        write("reports/other.html", "");
        folder("reports/other.html").setLastModified(System.currentTimeMillis() - 8 * day);
        start(null);
        type("sit report");
        assertEquals(Set.of("tps-report-2000-01-01.html", "tps-report-recent.html", "other.html",
                "tps-report-" + LocalDate.now() + ".html"), Set.of(folder("reports").list()));
    }

    @Test
    void eachPartCanBeSwitchedOff() throws Exception {
        World world = start("tps-monitor:\n  interval: 1\n"
                + "daily-report:\n  enabled: false\n"
                + "tps-improvements:\n"
                + "  chunk-optimization:\n    enabled: false\n"
                + "  entity-optimization:\n    enabled: false\n"
                + "  scheduled-cleanup:\n    enabled: false\n    interval: 1\n"
                + "  memory-optimization:\n    enabled: false\n    gc-threshold: 0\n");
        new Item(world);
        new Arrow(world);
        ticks(6000, 0);
        assertEquals(0, received("正在清理"));
        assertTrue(log.stream().noneMatch(line -> line.startsWith("内存使用率达到 ")));

        // Monitoring is still on, so the red alert comes, but both entities stay and both
        // distances stay at 10.
        ticks(20, 80);
        assertEquals(1, received(ChatColor.RED + "[SyImproveTPS] "));
        assertEquals(2, world.getEntities().size());
        assertEquals(10, world.getViewDistance());
        assertEquals(10, world.getSimulationDistance());

        // With daily reports off, sit report gives no reply and writes no file.
        assertTrue(type("sit report").isEmpty());
        assertEquals(0, folder("reports").list().length);
    }
}
