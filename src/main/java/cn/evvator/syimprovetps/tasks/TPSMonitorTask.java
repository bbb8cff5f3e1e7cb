/*
 * Periodic sampler that records the current TPS and online player count in the shared TPSRecorder
 * and reacts when TPS falls. Below the critical threshold it broadcasts a warning on every run and
 * applies emergency cleanup. Below the low threshold it announces once on entry and removes some
 * dropped items on each run. wasLow makes the recovery message appear once when TPS climbs back,
 * and the thresholds are read only when the task is built.
 */
package cn.evvator.syimprovetps.tasks;

import cn.evvator.syimprovetps.SyImproveTPS;
import cn.evvator.syimprovetps.utils.TPSRecorder;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.scheduler.BukkitRunnable;

public class TPSMonitorTask extends BukkitRunnable {

    private final SyImproveTPS plugin;
    private final TPSRecorder tpsRecorder;
    private final double lowThreshold;
    private final double criticalThreshold;
    /**
     * Set by either low branch and cleared only by the recovery branch. After a critical run, a
     * following merely-low run sends no new message because the flag is already set.
     */
    private boolean wasLow = false;

    public TPSMonitorTask(SyImproveTPS plugin, TPSRecorder tpsRecorder) {
        this.plugin = plugin;
        this.tpsRecorder = tpsRecorder;
        // Critical is checked first, so with the defaults 18.0 and 15.0, a TPS of 16.0 falls in
        // the low tier and 14.0 in the critical tier.
        this.lowThreshold = plugin.getConfigManager().getDouble("tps-monitor.low-threshold", 18.0);
        this.criticalThreshold = plugin.getConfigManager().getDouble("tps-monitor.critical-threshold", 15.0);
    }

    @Override
    public void run() {
        // Recording happens before the checks, so each sample is stored whichever branch follows.
        double currentTps = Bukkit.getServer().getTPS()[0];
        int onlinePlayers = Bukkit.getOnlinePlayers().size();

        // 记录 TPS
        tpsRecorder.record(currentTps, onlinePlayers);

        // 检查 TPS 状态
        if (currentTps < criticalThreshold) {
            // 严重过低警告
            Bukkit.broadcastMessage(ChatColor.RED + "[SyImproveTPS] " + ChatColor.WHITE + "警告！服务器 TPS 严重过低: " + String.format("%.2f", currentTps));

            // 触发额外的优化措施
            applyEmergencyMeasures();
            wasLow = true;
        } else if (currentTps < lowThreshold) {
            // 轻度过低提示
            if (!wasLow) {
                Bukkit.broadcastMessage(ChatColor.YELLOW + "[SyImproveTPS] " + ChatColor.WHITE + "服务器 TPS 过低: " + String.format("%.2f", currentTps));
                wasLow = true;
            }

            // 尝试清理部分实体
            applyLightMeasures();
        } else if (wasLow) {
            // TPS 恢复正常
            Bukkit.broadcastMessage(ChatColor.GREEN + "[SyImproveTPS] " + ChatColor.WHITE + "服务器 TPS 已恢复正常: " + String.format("%.2f", currentTps));
            wasLow = false;
        }
    }

    private void applyLightMeasures() {
        // 轻度优化措施：清理部分掉落物
        if (plugin.getConfigManager().getBoolean("tps-improvements.entity-optimization.enabled", true)) {
            Bukkit.getWorlds().forEach(world -> {
                // limit(50) caps removal at 50 items per world per run, taken in the order the
                // world lists its entities.
                world.getEntities().stream()
                        .filter(entity -> entity instanceof Item)
                        .limit(50)
                        .forEach(Entity::remove);
            });
        }
    }

    private void applyEmergencyMeasures() {
        // 紧急优化措施：清理所有掉落物和箭矢
        if (plugin.getConfigManager().getBoolean("tps-improvements.entity-optimization.enabled", true)) {
            Bukkit.getWorlds().forEach(world -> {
                world.getEntities().stream()
                        .filter(entity -> entity instanceof Item || entity instanceof Arrow)
                        .forEach(Entity::remove);
            });
        }

        // 降低区块加载范围
        if (plugin.getConfigManager().getBoolean("tps-improvements.chunk-optimization.enabled", true)) {
            Bukkit.getWorlds().forEach(world -> {
                // Fixed values 6 and 4, not the configured distances, applied to every loaded
                // world.
                world.setViewDistance(6);
                world.setSimulationDistance(4);
            });
        }

        // 触发垃圾回收
        System.gc();
    }
}
