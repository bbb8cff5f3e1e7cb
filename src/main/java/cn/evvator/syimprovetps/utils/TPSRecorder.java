/*
 * Keeps a bounded in-memory queue of timestamped TPS and online-player samples, writes the current
 * day's samples to a per-day CSV file in a data folder, and works out daily statistics from them.
 * The constructor reads today's file back into the queue first. A later saveData rewrites the
 * whole file, so rows recorded before a restart are kept. record adds samples and saveData
 * persists them. The getters filter the shared queue by local calendar day through isToday and
 * getDayStart, then average, minimise, maximise or count.
 */
package cn.evvator.syimprovetps.utils;

import cn.evvator.syimprovetps.SyImproveTPS;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Collectors;

/**
 * TPS 历史记录器
 * 负责记录、保存和展示 TPS 数据
 */
public class TPSRecorder {
    
    private final SyImproveTPS plugin;
    /**
     * Thread-safe FIFO queue shared by every method; the head is always the oldest sample, which
     * record drops first.
     */
    private final Queue<TPSRecord> records;
    /**
     * Applied to the current date, this names the CSV file that both saveData and loadTodayData
     * use.
     */
    private final SimpleDateFormat dateFormat;
    /**
     * Formats the readable CSV time column and the times returned by getMinTPSTime and
     * getPeakPlayersTime.
     */
    private final SimpleDateFormat timeFormat;
    private final File dataDir;
    
    /**
     * TPS 记录
     */
    public static class TPSRecord {
        public final long timestamp;
        public final double tps;
        public final int onlinePlayers;
        
        public TPSRecord(long timestamp, double tps, int onlinePlayers) {
            this.timestamp = timestamp;
            this.tps = tps;
            this.onlinePlayers = onlinePlayers;
        }
    }
    
    public TPSRecorder(SyImproveTPS plugin) {
        this.plugin = plugin;
        this.records = new ConcurrentLinkedQueue<>();
        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        this.timeFormat = new SimpleDateFormat("HH:mm:ss");
        this.dataDir = new File(plugin.getDataFolder(), "data");
        
        // 创建数据目录
        if (!dataDir.exists()) {
            // Created up front so that FileWriter in saveData has an existing parent directory.
            dataDir.mkdirs();
        }
        
        // 启动时加载今天的数据
        loadTodayData();
    }
    
    /**
     * 记录一条 TPS 数据
     * @param tps 当前 TPS
     * @param onlinePlayers 在线玩家数
     */
    public void record(double tps, int onlinePlayers) {
        TPSRecord record = new TPSRecord(System.currentTimeMillis(), tps, onlinePlayers);
        records.offer(record);
        
        // 限制内存中的记录数（最多保存 10000 条）
        if (records.size() > 10000) {
            // Each call adds one element, so removing one head element restores the limit: at
            // 10000 entries a new offer makes 10001, and poll discards the oldest, leaving 10000.
            records.poll();
        }
    }
    
    /**
     * 保存数据到文件
     */
    public void saveData() {
        // The name is rebuilt from today's date on each call, so the first save after midnight
        // starts a new file while the previous day's file keeps its last contents.
        String fileName = dateFormat.format(new Date()) + ".csv";
        File file = new File(dataDir, fileName);
        
        // FileWriter without append truncates the file, so each save rewrites the header and every
        // current-day sample still in the queue.
        try (PrintWriter writer = new PrintWriter(new FileWriter(file))) {
            // 写入表头
            writer.println("timestamp,time,tps,onlinePlayers");
            
            // 写入数据（只保存今天的数据）
            for (TPSRecord record : records) {
                // Older samples stay in memory for getYesterdayRecords but are left out here, so
                // each file holds only one day.
                if (isToday(record.timestamp)) {
                    // Rows are millis, HH:mm:ss, TPS to two decimals, players. loadTodayData
                    // parses back columns 0, 2 and 3; the time column is only for readers.
                    writer.printf(Locale.ROOT, "%d,%s,%.2f,%d%n",
                        record.timestamp,
                        timeFormat.format(new Date(record.timestamp)),
                        record.tps,
                        record.onlinePlayers);
                }
            }
        } catch (IOException e) {
            plugin.getLogger().warning("保存 TPS 数据失败: " + e.getMessage());
        }
    }
    
    /**
     * 加载今天的数据
     */
    private void loadTodayData() {
        String fileName = dateFormat.format(new Date()) + ".csv";
        File file = new File(dataDir, fileName);
        
        if (!file.exists()) {
            return;
        }
        
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            boolean firstLine = true;
            
            while ((line = reader.readLine()) != null) {
                if (firstLine) {
                    firstLine = false;
                    continue; // 跳过表头
                }
                
                String[] parts = line.split(",");
                // Lines with fewer than four fields are skipped quietly. A bad number throws
                // NumberFormatException instead, which ends the whole load at that line but keeps
                // the rows already added.
                if (parts.length >= 4) {
                    long timestamp = Long.parseLong(parts[0]);
                    double tps = Double.parseDouble(parts[2]);
                    int onlinePlayers = Integer.parseInt(parts[3]);
                    
                    records.offer(new TPSRecord(timestamp, tps, onlinePlayers));
                }
            }
        } catch (IOException | NumberFormatException e) {
            plugin.getLogger().warning("加载 TPS 数据失败: " + e.getMessage());
        }
    }
    
    /**
     * 获取今天的记录
     */
    public List<TPSRecord> getTodayRecords() {
        // Scans the whole queue on every call, so each daily getter below is linear in the queue
        // size.
        return records.stream()
            .filter(r -> isToday(r.timestamp))
            .collect(Collectors.toList());
    }
    
    /**
     * 获取昨天的记录
     */
    public List<TPSRecord> getYesterdayRecords() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, -1);
        // Steps back one calendar day from now and cuts it to midnight; the window is then
        // [midnight, midnight + 86400000 ms).
        long yesterdayStart = getDayStart(cal.getTimeInMillis());
        long yesterdayEnd = yesterdayStart + 86400000; // 24小时
        
        return records.stream()
            .filter(r -> r.timestamp >= yesterdayStart && r.timestamp < yesterdayEnd)
            .collect(Collectors.toList());
    }
    
    /**
     * 计算今天平均 TPS
     */
    public double getAverageTPS() {
        List<TPSRecord> todayRecords = getTodayRecords();
        if (todayRecords.isEmpty()) {
            // An empty day reports 20.0 instead of an undefined average, so the orElse below is
            // only a formal fallback.
            return 20.0;
        }
        return todayRecords.stream()
            .mapToDouble(r -> r.tps)
            .average()
            .orElse(20.0);
    }
    
    /**
     * 计算昨天平均 TPS
     */
    public double getYesterdayAverageTPS() {
        List<TPSRecord> yesterdayRecords = getYesterdayRecords();
        if (yesterdayRecords.isEmpty()) {
            return 20.0;
        }
        return yesterdayRecords.stream()
            .mapToDouble(r -> r.tps)
            .average()
            .orElse(20.0);
    }
    
    /**
     * 获取今天的最低 TPS
     */
    public double getMinTPS() {
        List<TPSRecord> todayRecords = getTodayRecords();
        if (todayRecords.isEmpty()) {
            return 20.0;
        }
        return todayRecords.stream()
            .mapToDouble(r -> r.tps)
            .min()
            .orElse(20.0);
    }
    
    /**
     * 获取最低 TPS 的时间
     */
    public String getMinTPSTime() {
        List<TPSRecord> todayRecords = getTodayRecords();
        if (todayRecords.isEmpty()) {
            return "N/A";
        }
        // Only the time of day is formatted, since every candidate is known to be from today; the
        // same holds for getPeakPlayersTime.
        TPSRecord minRecord = todayRecords.stream()
            .min(Comparator.comparingDouble(r -> r.tps))
            .orElse(null);
        return minRecord != null ? timeFormat.format(new Date(minRecord.timestamp)) : "N/A";
    }
    
    /**
     * 获取今日 TPS 低于阈值的次数
     */
    public int getTodayLowTPSCount() {
        // The threshold is read on every call, so a changed setting applies at once. Only samples
        // strictly below it count: with 18.0, a sample of 17.99 counts and 18.0 does not.
        double threshold = plugin.getConfigManager().getDouble("tps-monitor.low-threshold", 18.0);
        return (int) getTodayRecords().stream()
            .filter(r -> r.tps < threshold)
            .count();
    }
    
    /**
     * 获取昨日 TPS 低于阈值的次数
     */
    public int getYesterdayLowTPSCount() {
        double threshold = plugin.getConfigManager().getDouble("tps-monitor.low-threshold", 18.0);
        return (int) getYesterdayRecords().stream()
            .filter(r -> r.tps < threshold)
            .count();
    }
    
    /**
     * 获取今日记录数量
     */
    public int getTodayRecordCount() {
        return getTodayRecords().size();
    }
    
    /**
     * 获取今日峰值玩家数
     */
    public int getPeakPlayers() {
        List<TPSRecord> todayRecords = getTodayRecords();
        if (todayRecords.isEmpty()) {
            return 0;
        }
        return todayRecords.stream()
            .mapToInt(r -> r.onlinePlayers)
            .max()
            .orElse(0);
    }
    
    /**
     * 获取峰值玩家数的时间
     */
    public String getPeakPlayersTime() {
        List<TPSRecord> todayRecords = getTodayRecords();
        if (todayRecords.isEmpty()) {
            return "N/A";
        }
        TPSRecord peakRecord = todayRecords.stream()
            .max(Comparator.comparingInt(r -> r.onlinePlayers))
            .orElse(null);
        return peakRecord != null ? timeFormat.format(new Date(peakRecord.timestamp)) : "N/A";
    }
    
    /**
     * 获取所有记录
     */
    public List<TPSRecord> getAllRecords() {
        // Returns a snapshot copy, so callers can keep or change the list without touching the
        // queue.
        return new ArrayList<>(records);
    }
    
    /**
     * 判断时间戳是否是今天
     */
    private boolean isToday(long timestamp) {
        // Compares midnights rather than raw times, so 09:00 and 23:59 of the same local day both
        // match.
        return getDayStart(timestamp) == getDayStart(System.currentTimeMillis());
    }
    
    /**
     * 获取指定时间戳当天的开始时间
     */
    private long getDayStart(long timestamp) {
        // Calendar.getInstance uses the default time zone, so 14:30:15.250 local time becomes
        // 00:00:00.000 local time of that day.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }
}
