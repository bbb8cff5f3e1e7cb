/*
 * Bukkit plugin that wires configuration, a TPS recorder and two scheduled tasks together, and
 * handles the syimprovetps/sit command. onEnable builds the config manager and recorder first,
 * because the monitor and report tasks read both through this plugin when they are constructed. It
 * then schedules the TPS sampler, the daily HTML report, and optional item-cleanup and memory
 * timers. The recorder is the shared state: the monitor writes samples into it, while the status
 * command and the report read from it, and its data is saved on disable.
 */
package cn.evvator.syimprovetps;

import cn.evvator.syimprovetps.tasks.DailyReportTask;
import cn.evvator.syimprovetps.tasks.TPSMonitorTask;
import cn.evvator.syimprovetps.utils.ConfigManager;
import cn.evvator.syimprovetps.utils.TPSRecorder;

import java.io.File;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class SyImproveTPS extends JavaPlugin {

    /**
     * Null until onEnable runs, so getInstance returns null before then.
     */
    private static SyImproveTPS instance;
    private ConfigManager configManager;
    private TPSRecorder tpsRecorder;
    private TPSMonitorTask tpsMonitorTask;
    private DailyReportTask dailyReportTask;

    @Override
    public void onEnable() {
        instance = this;

        // 保存默认配置
        saveDefaultConfig();
        // Reads the config from disk after the default copy has been written, so a first run picks
        // up the bundled defaults.
        reloadConfig();

        // 初始化配置管理器
        configManager = new ConfigManager(this);

        // 初始化 TPS 记录器
        tpsRecorder = new TPSRecorder(this);

        // 创建报告目录
        File reportsDir = new File(getDataFolder(), configManager.getString("daily-report.output-dir", "reports"));
        // DailyReportTask.saveReport also creates this directory, in case it is removed after
        // enabling.
        if (!reportsDir.exists()) {
            reportsDir.mkdirs();
        }

        // 启动 TPS 监控任务
        startTPSMonitor();

        // 启动每日报告任务
        startDailyReport();

        // 应用 TPS 优化措施
        applyOptimizations();

        getLogger().info("SyImproveTPS v2.0.1 已启用！");
        getLogger().info("作者: Example Team");
    }

    @Override
    public void onDisable() {
        // The null check covers an enable that failed before the recorder was created.
        if (tpsRecorder != null) {
            tpsRecorder.saveData();
        }
        getLogger().info("SyImproveTPS v2.0.1 已禁用！");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Any other command name returns false, which makes Bukkit print the command's usage.
        if (!command.getName().equalsIgnoreCase("syimprovetps") && !command.getName().equalsIgnoreCase("sit")) {
            return false;
        }

        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        // Subcommands match case-insensitively; an unknown one shows the help text with no
        // permission check.
        switch (args[0].toLowerCase()) {
            case "reload":
                if (!sender.hasPermission("syimprovetps.admin")) {
                    sender.sendMessage(ChatColor.RED + "你没有权限执行此命令！");
                    return true;
                }
                // This only re-reads settings: the running timers keep their periods, and
                // TPSMonitorTask keeps the thresholds it read in its constructor, so those changes
                // take effect only when the plugin is enabled again.
                reloadConfig();
                configManager.reload();
                sender.sendMessage(ChatColor.GREEN + "[SyImproveTPS] 配置已重载！");
                break;

            case "report":
                if (!sender.hasPermission("syimprovetps.use")) {
                    sender.sendMessage(ChatColor.RED + "你没有权限执行此命令！");
                    return true;
                }
                // dailyReportTask stays null when daily-report.enabled is false, and then this
                // subcommand sends no reply.
                if (dailyReportTask != null) {
                    dailyReportTask.generateReport();
                    sender.sendMessage(ChatColor.GREEN + "[SyImproveTPS] 报告已生成！");
                }
                break;

            case "status":
                if (!sender.hasPermission("syimprovetps.use")) {
                    sender.sendMessage(ChatColor.RED + "你没有权限执行此命令！");
                    return true;
                }
                // Reads the first entry of the server's TPS averages, the same value
                // TPSMonitorTask records.
                double currentTps = Bukkit.getServer().getTPS()[0];
                sender.sendMessage(ChatColor.GOLD + "========== SyImproveTPS 状态 ==========");
                sender.sendMessage(ChatColor.YELLOW + "当前 TPS: " + ChatColor.WHITE + String.format("%.2f", currentTps));
                sender.sendMessage(ChatColor.YELLOW + "今日记录数: " + ChatColor.WHITE + tpsRecorder.getTodayRecordCount());
                sender.sendMessage(ChatColor.YELLOW + "今日 TPS 过低次数: " + ChatColor.WHITE + tpsRecorder.getTodayLowTPSCount());
                sender.sendMessage(ChatColor.GOLD + "=====================================");
                break;

            default:
                sendHelp(sender);
                break;
        }

        return true;
    }

    private void sendHelp(CommandSender sender) {
        sender.sendMessage(ChatColor.GOLD + "========== SyImproveTPS v2.0 ==========");
        sender.sendMessage(ChatColor.YELLOW + "/syimprovetps reload " + ChatColor.GRAY + "- 重载配置文件");
        sender.sendMessage(ChatColor.YELLOW + "/syimprovetps report  " + ChatColor.GRAY + "- 生成今日 TPS 报告");
        sender.sendMessage(ChatColor.YELLOW + "/syimprovetps status  " + ChatColor.GRAY + "- 查看插件状态");
        sender.sendMessage(ChatColor.GOLD + "======================================");
    }

    private void startTPSMonitor() {
        // The interval is in seconds, converted at 20 ticks per second: the default 60 gives 1200
        // ticks. The first sample comes one interval after enabling, not immediately.
        int interval = configManager.getInt("tps-monitor.interval", 60);
        tpsMonitorTask = new TPSMonitorTask(this, tpsRecorder);
        tpsMonitorTask.runTaskTimer(this, 20L * interval, 20L * interval);
    }

    private void startDailyReport() {
        if (!configManager.getBoolean("daily-report.enabled", true)) {
            return;
        }

        dailyReportTask = new DailyReportTask(this, tpsRecorder);

        // 计算到下一次生成时间的延迟
        String timeStr = configManager.getString("daily-report.generate-time", "23:59");
        // The time must match HH:mm; otherwise parse throws and the exception propagates out of
        // onEnable.
        LocalTime targetTime = LocalTime.parse(timeStr, DateTimeFormatter.ofPattern("HH:mm"));
        long ticksUntilTarget = calculateTicksUntil(targetTime);

        // 每 24 小时（1728000 ticks）执行一次
        dailyReportTask.runTaskTimer(this, ticksUntilTarget, 20L * 60 * 60 * 24);
    }

    /**
     * Converts wall-clock seconds to ticks at 20 per second, which assumes a full-speed server.
     * Example: at 10:00:00 with target 23:59, the gap is 50,340 seconds, or 1,006,800 ticks.
     */
    private long calculateTicksUntil(LocalTime targetTime) {
        LocalDateTime now = LocalDateTime.now();
        // with(LocalTime) also zeroes the seconds, so at 23:59:30 the target 23:59:00 is already
        // past.
        LocalDateTime target = now.with(targetTime);

        // A target at or before now moves to tomorrow, so the delay never points into the past and
        // is at most one day.
        if (target.isBefore(now) || target.isEqual(now)) {
            target = target.plusDays(1);
        }

        long seconds = Duration.between(now, target).getSeconds();
        return seconds * 20L;
    }

    private void applyOptimizations() {
        // 区块加载优化
        if (configManager.getBoolean("tps-improvements.chunk-optimization.enabled", true)) {
            int viewDistance = configManager.getInt("tps-improvements.chunk-optimization.view-distance", 8);
            int simulationDistance = configManager.getInt("tps-improvements.chunk-optimization.simulation-distance", 6);

            // Only worlds loaded at this point are changed. TPSMonitorTask's emergency step can
            // later overwrite these values with 6 and 4.
            Bukkit.getWorlds().forEach(world -> {
                world.setViewDistance(viewDistance);
                world.setSimulationDistance(simulationDistance);
            });

            getLogger().info("已应用区块加载优化: 视距=" + viewDistance + ", 模拟距离=" + simulationDistance);
        }

        // 定时清理
        if (configManager.getBoolean("tps-improvements.scheduled-cleanup.enabled", true)) {
            // This interval is in minutes, unlike the monitor's seconds: the default 60 gives
            // 72,000 ticks between sweeps.
            int interval = configManager.getInt("tps-improvements.scheduled-cleanup.interval", 60);
            String message = configManager.getString("tps-improvements.scheduled-cleanup.message", "&a[SyImproveTPS] &f正在清理服务器垃圾以优化性能...");
            String completeMessage = configManager.getString("tps-improvements.scheduled-cleanup.complete-message", "&a[SyImproveTPS] &f清理完成！");

            new BukkitRunnable() {
                @Override
                public void run() {
                    Bukkit.broadcastMessage(ChatColor.translateAlternateColorCodes('&', message));

                    // Removes every dropped item entity in every loaded world, whatever its age.
                    // runTaskTimer runs this on the main server thread.
                    Bukkit.getWorlds().forEach(world -> {
                        world.getEntities().stream()
                                .filter(entity -> entity instanceof Item)
                                .forEach(Entity::remove);
                    });

                    Bukkit.broadcastMessage(ChatColor.translateAlternateColorCodes('&', completeMessage));
                }
            }.runTaskTimer(this, 20L * 60 * interval, 20L * 60 * interval);
        }

        // 内存优化
        if (configManager.getBoolean("tps-improvements.memory-optimization.enabled", true)) {
            int gcThreshold = configManager.getInt("tps-improvements.memory-optimization.gc-threshold", 80);

            new BukkitRunnable() {
                @Override
                public void run() {
                    Runtime runtime = Runtime.getRuntime();
                    long maxMemory = runtime.maxMemory();
                    long usedMemory = runtime.totalMemory() - runtime.freeMemory();
                    // Usage is measured against the maximum heap, not the currently allocated one.
                    // Example: 3 GB used of a 4 GB max gives 75, below the default threshold of
                    // 80.
                    int usagePercent = (int) (usedMemory * 100 / maxMemory);

                    if (usagePercent >= gcThreshold) {
                        getLogger().info("内存使用率达到 " + usagePercent + "%，触发垃圾回收...");
                        // System.gc is only a request, and it is requested again every 5 minutes
                        // while usage stays at or above the threshold.
                        System.gc();
                    }
                }
            }.runTaskTimer(this, 20L * 60 * 5, 20L * 60 * 5); // 每 5 分钟检查一次
        }
    }

    public static SyImproveTPS getInstance() {
        return instance;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public TPSRecorder getTpsRecorder() {
        return tpsRecorder;
    }
}
